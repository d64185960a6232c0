package jp.co.privonia.sdk.dmp;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * This caches the advertising info. The first call blocks for up to a minute; later calls return
 * the cached value and refresh it in the background.
 */
class AdvertisingInfoStore {


    private Context context;
    /**
     * The fetcher thread writes this field and callers read it, so it is volatile.
     */
    private volatile TargetInfo info;
    long lastFetchTime;

    public AdvertisingInfoStore(Context c) {
        context = c;
    }

    public synchronized TargetInfo getAdvertisingInfo() {
        if (info != null) {
            // refresh in the background after 12 hours
            if (lastFetchTime + 43200000L < System.currentTimeMillis()) {
                // The stale info is still returned while the refresh runs.
                fetchAsync();
            }
            return info;
        }

        fetchBlocking();
        // This never returns null: a failed fetch gives an empty TargetInfo.
        return (info != null) ? info : new TargetInfo();
    }

    private void fetchBlocking() {
        try {
            Future<?> future = fetchAsync();
            future.get(1, TimeUnit.MINUTES);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            // After a timeout the task may still finish later and overwrite this empty info.
            info = new TargetInfo();
        }
    }

    private Future<?> fetchAsync() {
        // The time is set at the start of the fetch, so even a fetch that fails is not tried again
        // for 12 hours once info is set.
        lastFetchTime = System.currentTimeMillis();

        ExecutorService e = Executors.newSingleThreadExecutor();
        Future<?> task = e.submit(new AdvertisingIdFetcher());
        // shutdown lets the single worker thread end after its one task finishes.
        e.shutdown();
        return task;
    }


    private class AdvertisingIdFetcher implements Runnable {

        @Override
        public void run() {
            info = fetchInfo();
        }

        private TargetInfo fetchInfo() {
            TargetInfo info = new TargetInfo();
            try {
                AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                if (adInfo != null) {
                    info.id = adInfo.getId();
                    info.limitAdTracking = adInfo.isLimitAdTrackingEnabled();
                }

            } catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {
                // ignore
            }

            return info;
        }
    }


}
