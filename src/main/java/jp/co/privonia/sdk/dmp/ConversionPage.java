package jp.co.privonia.sdk.dmp;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.Timer;
import java.util.TimerTask;

import jp.co.privonia.sdk.internal.PrivoniaInternalLogger;

/**
 * This opens the counter URL in a browser with the advertising id, then flushes the tracker's
 * events after 60 s.
 */
class ConversionPage {
    private Context context;

    public ConversionPage(Context context) {
        this.context = context;
    }

    public void open() {
        String bundleId = TrackerCore.getDeviceInfo().getPackageName();
        String url = TrackerCore.getConfiguration().locationAfterCVTracking;
        PrivoniaInternalLogger.logDebug("ConversionPage " + bundleId + " " + url);

        AdvertisingIdClient.Info info = null;

        // Any failure of the advertising id lookup ends open() without a page.
        try {
            info = AdvertisingIdClient.getAdvertisingIdInfo(context);
        } catch (Throwable e) {
            PrivoniaInternalLogger.logError(e);
        }

        // Each early return here also skips the 60 s flush timer below.
        if (info == null) {
            PrivoniaInternalLogger.logDebug("ConversionPage info is null");
            return;
        }

        String advertisingId = info.getId();

        if (advertisingId == null) {
            PrivoniaInternalLogger.logDebug("ConversionPage advertisingId is null");
            return;
        }

        // This is "1" when the user has limited ad tracking, otherwise "0".
        String lat = info.isLimitAdTrackingEnabled() ? "1" : "0";
        SegmentData config = TrackerCore.getSegmentData();
        String counter = config.conversionTracking.cookie.counter;

        if (counter == null) {
            PrivoniaInternalLogger.logDebug("ConversionPage counter is null");
            return;
        }

        // The parameters are added in this order: target, os=android, app-id, lat, app-url.
        String counterUrl = new UrlBuilder(counter)
                .addParam("target", advertisingId)
                .addParam("os", "android")
                .addParam("app-id", bundleId)
                .addParam("lat", lat)
                .addParam("app-url", url)
                .toString();

        PrivoniaInternalLogger.logDebug("ConversionPage request " + counterUrl);

        Uri uri = Uri.parse(counterUrl);

        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Starting an activity from a context that is not an Activity requires NEW_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Without a matching activity, startActivity would throw. The page is then skipped, but
        // the flush is still scheduled.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        }

        // Each call starts its own Timer thread. cancel() inside the task ends that thread after
        // the single run.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                TrackerCore.getEventDispatcher().flush();
                timer.cancel();
            }
        }, 60000);
    }


}
