package jp.co.privonia.sdk.dmp;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

class SegmentManager {
    /**
     * 12 hours, or 43,200,000 ms.
     */
    private static final long CACHE_DURATION_MILLIS = TimeUnit.HOURS.toMillis(12);
    private ConfigFetcher fetcher;
    private volatile SegmentData config;
    private long lastFetchTime;
    private String appId;

    public SegmentManager(String tagId, String appId) {
        fetcher = new ConfigFetcher(tagId, appId);
        this.appId = appId;
    }

    public synchronized SegmentData getConfig() {
        if (config != null) {
            // A stale config is still returned at once while a refresh runs in the background;
            // only the very first call blocks.
            if (lastFetchTime + CACHE_DURATION_MILLIS < System.currentTimeMillis()) {
                fetchAsync();
            }

            return config;
        }

        awaitFetch();
        // Callers always get a non-null object, even if the fetch left nothing.
        return (config != null) ? config : new SegmentData();
    }

    private void awaitFetch() {
        try {
            Future<?> future = fetchAsync();
            future.get();
        } catch (InterruptedException | ExecutionException e) {
            config = new SegmentData();
        }
    }

    private Future<?> fetchAsync() {
        // Set when the fetch starts, not when it finishes, so a slow fetch is not restarted on
        // every call.
        lastFetchTime = System.currentTimeMillis();

        // Each fetch gets its own single-thread executor. shutdown() still lets the submitted task
        // finish.
        ExecutorService e = Executors.newSingleThreadExecutor();
        Future<?> task = e.submit(new Runnable() {
            @Override
            public void run() {
                config = fetcher.fetch();
            }
        });
        e.shutdown();
        return task;
    }


}
