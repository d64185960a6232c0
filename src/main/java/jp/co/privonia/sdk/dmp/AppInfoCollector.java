package jp.co.privonia.sdk.dmp;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * On app activation, reports installed packages split into system and non-system apps, at most
 * once per configured interval.
 */
class AppInfoCollector implements ActivityMonitor.Listener
{
    private long nextCollectionTime;
    private PackageManager packageManager;
    private String ownPackageName;

    public AppInfoCollector(PackageManager packageManager, String ownPackageName)
    {
        this.packageManager = packageManager;
        this.ownPackageName = ownPackageName;
    }

    private boolean shouldCollect()
    {
        // Collection needs both the local setting and the server's appCheck.available flag; a null
        // in either counts as off.
        Boolean enabled = TrackerCore.getConfiguration().installedAppsCollectionEnabled;

        if (enabled == null || !enabled)
        {
            return false;
        }

        enabled = TrackerCore.getSegmentData().appCheck.available;

        if (enabled != null && enabled)
        {
            return true;
        }

        return false;
    }

    private long getNextCollectionTime()
    {
        // Recomputed from the stored last-check time on each call, so the schedule carries across
        // restarts.
        scheduleNext();
        return nextCollectionTime;
    }

    private void scheduleNext()
    {
        SegmentData segmentData = TrackerCore.getSegmentData();
        // The interval is in days, and a missing value or one below 1 becomes 1. Example: last
        // check at T with interval 3 gives T + 259,200,000 ms.
        long days = (segmentData.appCheck.interval != null) ? segmentData.appCheck.interval : 1;
        days = (days >= 1) ? days : 1;
        long lastCollectionTime = TrackerCore.getTrackerPrefs().getLastAppCheckTime();
        nextCollectionTime = lastCollectionTime + TimeUnit.DAYS.toMillis(days);
    }

    private void collectInstalledApps()
    {
        List<String> nonSystemApps = new ArrayList<>();
        List<String> systemApps = new ArrayList<>();

        for (ApplicationInfo app : packageManager.getInstalledApplications(PackageManager.GET_META_DATA))
        {
            String packageName = app.packageName;

            // The host app's own package is left out of both lists.
            if (ownPackageName.equals(packageName))
            {
                continue;
            }

            if ((app.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM)
            {
                systemApps.add(packageName);
            }
            else
            {
                nonSystemApps.add(packageName);
            }
        }

        Event event = Event.createInstalledApps(nonSystemApps, systemApps);
        TrackerCore.getEventDispatcher().enqueue(event);
        // The time is saved after enqueueing, so the next check is counted from this collection.
        TrackerCore.getTrackerPrefs().setLastAppCheckTime(System.currentTimeMillis());
        scheduleNext();
    }

    @Override
    public void onActive()
    {
        if (shouldCollect())
        {
            if (System.currentTimeMillis() >= getNextCollectionTime())
            {
                collectInstalledApps();
            }
        }
    }

    @Override
    public void onInactive()
    {
    }
}
