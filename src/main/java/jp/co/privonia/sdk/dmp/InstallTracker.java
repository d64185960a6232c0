/*
 * Records the first-install time and queues the matching install event, optionally opening a
 * conversion page first. track stores the current time before anything else, so isInstallRecorded
 * becomes true at once, and enqueueInstall reads back that same value. The dispatcher obtained
 * from TrackerCore must already exist, so this runs only after TrackerCore.init has created it.
 */
package jp.co.privonia.sdk.dmp;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * SDK install事象をトラッキングします。
 */
class InstallTracker {
    private TrackerPreferences trackerPrefs;

    public InstallTracker() {
        this.trackerPrefs = TrackerCore.getTrackerPrefs();
    }

    /**
     * インストール事象を記録します。
     */
    public void track(ConversionPage conversionPage) {
        // Stored first, so that enqueueInstall below reads this exact time back from preferences.
        trackerPrefs.setInstallTime(System.currentTimeMillis());

        if (hasConversionLocation()) {
            // The page opens on a single-use background thread. shutdown lets the submitted task
            // finish but accepts no more. Sending stays paused here.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    conversionPage.open();
                }
            });
            executor.shutdown();
        } else {
            // 紐付け場所が未設定の場合はリクエストの送信を再開します。
            TrackerCore.getEventDispatcher().resume();
        }
        // Queued in both branches; while the dispatcher is paused, the event is persisted but not
        // sent.
        enqueueInstall();
    }

    /**
     * インストール事象が記録されているかどうかを返します。
     * @return 記録されている場合は <code>true</code>、そうでない場合は <code>false</code>
     */
    public boolean isInstallRecorded() {
        return !trackerPrefs.isInstallTimeMissing();
    }

    /**
     * 紐付け先コンテンツ識別子の設定状態を返します。
     * @return 設定済みの場合は <code>true</code>、そうでない場合は<code>false</code>
     */
    private boolean hasConversionLocation() {
        return TrackerCore.getConfiguration().locationAfterCVTracking != null;
    }

    private void enqueueInstall() {
        Event event = Event.createInstall(trackerPrefs.getInstallTime());
        TrackerCore.getEventDispatcher().enqueue(event);
    }
}
