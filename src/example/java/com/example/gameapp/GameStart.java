package com.example.gameapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.messaging.RemoteMessage;
import com.lanleria.batterymanager.BatteryInfo;
import com.lanleria.openslplugin.OpenSLPlugin;
import com.unity3d.player.UnityPlayer;
import com.unity3d.plugin.downloader.http.DownloaderHttpClient;
import com.unity3d.plugin.downloader.licensing.LicenseCheckManager;
import com.unity3d.plugin.downloader.licensing.LicenseCheckerCallback;

import it.dorlatro.sdk.compress.EventSenderThread;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import jp.co.privonia.sdk.majin.unityplugin.UnityPlugin;
import jp.co.privonia.sdk.majin.unityplugin.UnityTrackerPlugin;
import jp.co.privonia.sdk.messaging.CustomAttribute;
import jp.co.privonia.sdk.messaging.FcmNotificationTokenService;
import jp.co.privonia.sdk.messaging.MaNotificationListenerService;

import lanleria.sbr.ClipboardCopy;
import lanleria.sbr.line.LineAccess;

import org.apache.http.client.methods.HttpGet;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import standin.StandInServers;

/**
 * Starts the game's back end in its hosts and prints what came back. Android (Robolectric) has created
 * UnityApplication; this class plays Unity's scripts, FCM, the user, the alarm, the device and the game.
 * Run it with: mvn -q test -Dtest=GameStart
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart {
    // the game's public licensing key: the private key is not here, so no answer can be signed for it
    static final String LICENSE_KEY = "MFwwDQZMBpFBerwVQRECXLLTMoLyOAXETQKXf851sHK+nRIkJQ0N05TuuQiUWT+vkhO/nsiGyptg47oUV7qm29yFcesytyxT3DOLVZdBuTqMOcyiViJstmIOWwDNLH==";

    /**
     * Every system service, the package manager and the sticky broadcasts below come from this
     * Robolectric application.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * A StringBuffer is synchronized, so the licence callback can append from whichever thread
     * calls it and the test can still read the result afterwards.
     */
    final StringBuffer licence = new StringBuffer();

    @Test
    public void start() throws Exception {
        StandInServers servers = StandInServers.start();
        // ConversionPage reads conversionTracking.cookie.counter from this config. Without a
        // counter it returns before it opens the page or schedules the flush.
        servers.setConfig(app.getPackageName(), "{\"conversionTracking\": {\"cookie\": {\"available\": true,"
                + " \"counter\": \"https://dmp.other.privonia.jp/counter\"}}, \"appCheck\": {\"available\": true, \"interval\": 7}}");

        // the device: a browser for the conversion page, the game's launcher activity, a battery
        addActivity(new ComponentName("com.android.browser", "Browser"), new IntentFilter(Intent.ACTION_VIEW), "https");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        addActivity(new ComponentName(app, Activity.class), launcher, null);
        // BatteryInfo reads this sticky broadcast. Level 80 plugged into USB should come back as
        // 80% with plugged status 2 (see UnityPluginsTest).
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));

        // The plugins reach the activity through UnityPlayer.currentActivity, so it is set before
        // any of them is created.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        UnityPlayer.currentActivity = activity.get();

        // Unity's scripts
        UnityTrackerPlugin tracker = create(UnityTrackerPlugin.class);
        // ConversionPage passes this value as its app-url parameter.
        tracker.setLocationAfterCVTracking("gameapp://home");
        tracker.setInstalledAppsCollectionEnabled(true);
        tracker.initialize("tag-0001");
        tracker.pushEvent("tutorial_done");
        tracker.pushEvent("level_up", new String[] {"level", "2", "stage", "forest"});
        UnityPlugin messaging = create(UnityPlugin.class);
        messaging.setNotificationTitle("Game");
        messaging.setNotificationPopupEnabled(false);
        messaging.initialize("game-app");
        // Work posted to the main looper only runs when the test idles it.
        idle();

        // FCM: a new token, then the registration
        Robolectric.buildService(FcmNotificationTokenService.class).create().get().onTokenRefresh();
        servers.awaitRequests("/native_sdk/game-app/register", 1, 10000);
        // The prefix matches both onRegisterUser and onRegisterPush. RegistrationHandler reports
        // the first for a new viewer id and the second when a token existed before the request.
        await(2, "onRegister");
        System.out.println("registration id: " + messaging.getRegistrationId());

        // the player leaves the game and comes back: usage time and the launch log
        activity.pause().stop();
        // This gives the time in the background a length above zero.
        Thread.sleep(500);
        activity.restart().resume();
        servers.awaitRequests("/native_sdk/game-app/", 2, 10000);

        messaging.sendPageView("title");
        CustomAttribute attribute = new CustomAttribute();
        attribute.setString("p_name", "hero");
        attribute.setInteger("p_level", 2);
        messaging.sendCustom(attribute);
        // The time is in seconds, one hour ahead. The alarm is fired by hand further down, so the
        // test does not wait for it.
        messaging.scheduleLocalNotification("Your stamina is full", System.currentTimeMillis() / 1000 + 3600, "stamina");
        idle();

        // FCM: a push, while the game is in the background
        activity.pause().stop();
        Thread.sleep(500);
        Map<String, String> data = new HashMap<>();
        data.put("message", "A new stage is open");
        data.put("message_id", "m-100");
        data.put("extra", "{\"stage\": 3}");
        // A large icon is expected from this thumbnail; the loop below prints "(thumbnail)" only
        // when one was set.
        data.put("thumbnail", "https://images.push-analytics.example/images/stage3.png");
        Robolectric.buildService(MaNotificationListenerService.class).create().get()
                .onMessageReceived(new RemoteMessage("m-100", data));
        idle();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(notifications).getAllNotifications()) {
            System.out.println("notification: " + n.extras.getString(Notification.EXTRA_TITLE) + " / "
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT) + (n.getLargeIcon() != null ? " (thumbnail)" : ""));
        }
        // the user taps it; later the alarm fires the local notification
        shadowOf(notifications).getAllNotifications().get(0).contentIntent.send();
        idle();
        await(3, "onLaunchFromNotification");
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The next scheduled alarm is the local notification from above. Sending its PendingIntent
        // fires it now instead of an hour later.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        idle();
        for (Notification n : shadowOf(notifications).getAllNotifications()) {
            System.out.println("notification: " + n.extras.getString(Notification.EXTRA_TITLE) + " / "
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }

        // the small Unity plugins
        System.out.println("battery: " + BatteryInfo.GetBatteryRemaining() + "%, plugged " + BatteryInfo.GetPluggedStatus());
        // The copy runs on the UI thread, so the clipboard is read only after idle().
        new ClipboardCopy().CopyToClipboard("INVITE-1234");
        // LINE is not installed here, so Post reports OnLineNotInstalled to Unity and starts no
        // activity.
        new LineAccess().Post("Share", "Come and play");
        idle();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        System.out.println("clipboard: " + clipboard.getPrimaryClip().getItemAt(0).getText());
        new OpenSLPlugin();
        System.out.println("OpenSL: ogg and vorbis loaded");

        // the game: dorlatro events, a download request, the licence check
        run(new EventSenderThread());
        run(new EventSenderThread("stage_clear"));
        // Each thread sends its own POST, so two events mean two requests.
        servers.awaitRequests("/dorlatro/v1/events", 2, 10000);
        DownloaderHttpClient client = new DownloaderHttpClient();
        client.enableLogging("Downloader", Log.INFO);
        client.execute(new HttpGet("http://127.0.0.1:" + Integer.getInteger("standin.port") + "/images/expansion.png"));
        // Only levels that the tag allows are logged: INFO is logged here, DEBUG is not (see
        // DownloaderHttpClientTest).
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Downloader")) {
            System.out.println("log: " + item.tag + " " + item.msg);
        }
        // With only the public key, no answer can verify, so the expected result is "dontAllow".
        new LicenseCheckManager(app, LICENSE_KEY).checkAccess(new LicenseCheckerCallback() {
            public void allow() {
                licence.append("allow");
            }

            public void dontAllow() {
                licence.append("dontAllow");
            }
        });
        idle();
        System.out.println("licence: " + licence);

        // the conversion page and the tapped notification started activities
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            System.out.println("activity started: " + started.getAction() + " "
                    + (started.getData() != null ? started.getDataString() : started.getComponent().getClassName()));
        }
        // the conversion page holds the tracker's events for a minute, then they go out
        servers.awaitRequests("/api/v1/store", 6, 75000);

        for (StandInServers.Request request : servers.requests("/")) {
            System.out.println("server: " + request);
        }
        for (String message : UnityPlayer.messages) {
            System.out.println("to Unity: " + message);
        }
        servers.stop();
    }

    /**
     * An implicit startActivity matches only filters that have CATEGORY_DEFAULT. For that reason
     * the browser's VIEW filter gets it along with its scheme.
     */
    private void addActivity(ComponentName component, IntentFilter filter, String scheme) throws Exception {
        if (scheme != null) {
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataScheme(scheme);
        }
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    /**
     * This works whether or not the plugin's no-argument constructor is public.
     */
    private static <T> T create(Class<T> plugin) throws Exception {
        Constructor<T> constructor = plugin.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The join is limited to 10 s. A thread still running after that is left behind and the test
     * continues.
     */
    private static void run(Thread thread) throws InterruptedException {
        thread.start();
        thread.join(10000);
    }

    // waits for count messages to Unity whose method starts with the prefix (UnityApplication sends them after 3 s)
    private static void await(int count, String prefix) throws InterruptedException {
        // This polls every 100 ms for up to 10 s. On timeout it returns without failing, so later
        // output shows what is missing.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            int n = 0;
            // Other threads add to this list, so it is read under its own lock.
            synchronized (UnityPlayer.messages) {
                for (String message : UnityPlayer.messages) {
                    if (message.startsWith("MAJIN " + prefix)) {
                        n++;
                    }
                }
            }
            if (n >= count) {
                return;
            }
            // Messages posted to the main looper are delivered only while it is idled.
            idle();
        }
    }
}
