package jp.co.privonia.sdk.messaging;

import static jp.co.privonia.sdk.messaging.RemotePushTest.events;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.util.Date;
import java.util.List;

import jp.co.privonia.sdk.messaging.PrivoniaMessaging.Configuration.NotificationOption;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import standin.StandInServers;

/**
 * Drives remote and local notifications through the shadow notification and alarm managers.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
    Application app = RuntimeEnvironment.getApplication();
    NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    StandInServers server;

    @Before
    public void setUp() {
        server = StandInServers.start();
        // The event list is shared static state, so it is cleared to keep events from an earlier
        // test from matching.
        events.clear();
        RemotePushTest.init(app, NotificationOption.MULTIPLE, false);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Tries up to 300 times, 10 ms apart (about 3 seconds), idling the main looper each round so
     * posted callbacks run. The failure message lists all events seen.
     */
    void awaitEvent(String event) throws InterruptedException {
        for (int i = 0; i < 300 && !events.contains(event); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(events.toString(), events.contains(event));
    }

    /**
     * Idles first so a pending start is recorded. Throws if no activity was started.
     */
    String startedActivity() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void tappingPushLaunchesAppAndSendsLaunchLog() throws Exception {
        // A launcher activity must resolve, because tapping the push opens the app's launcher
        // entry.
        ComponentName launcher = new ComponentName(app, Activity.class);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        MessagingManager.getDeviceIdentity().setViewerId("v1");

        RemotePushTest.push("hi", "schedule_id", "77", "extra", "{\"k\":1}");
        shadowOf(nm).getAllNotifications().get(0).contentIntent.send();
        assertEquals(Activity.class.getName(), startedActivity());
        assertEquals(0, shadowOf(nm).size());
        // The last field is true for a remote push. A tapped local notification reports false.
        awaitEvent("launch m1 hi {\"k\":1} true");
        List<StandInServers.Request> logs = server.awaitRequests("/native_sdk/app1/v1/launch", 1, 5000);
        // The schedule_id of the push is sent as sched in the launch log.
        assertTrue(logs.get(0).body.contains("\"sched\":\"77\""));
    }

    @Test
    public void cancelClearsHistoryAndBadDataStillLaunches() {
        PreferenceStore.NotificationHistoryStore.saveNotification(app, "x");
        new LaunchActionReceiver().onReceive(app, LaunchActionReceiver.newCancelIntent(app));
        assertTrue(PreferenceStore.NotificationHistoryStore.getAllNotifications(app).isEmpty());

        PrivoniaMessaging.Configuration.setNotificationLaunchActivity(app, Activity.class);
        // A malformed message_original must still start the configured launch activity.
        Intent bad = new Intent("jp.co.privonia.sdk.messaging.action.launch_from_push").putExtra("message_original", "{bad");
        new LaunchActionReceiver().onReceive(app, bad);
        assertEquals(Activity.class.getName(), startedActivity());
    }

    @Test
    public void localNotificationScheduledFiredCancelled() throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        PreferenceStore store = MessagingManager.getPreferenceStore();
        Date at = new Date(System.currentTimeMillis() + 60000);
        PrivoniaMessaging.scheduleLocalNotification(app, "hello", at, "g1");
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(at.getTime(), alarm.triggerAtTime);
        // The alarm is exact and fires at the given time. The envelope is stored under the group
        // key, and cancelling empties it to "".
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarm.getWindowLengthMs());
        assertEquals(LocalNotificationReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertTrue(store.getLocalNotificationEnvelop("g1").contains("hello"));
        PrivoniaMessaging.cancelLocalNotification(app, "g1");
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals("", store.getLocalNotificationEnvelop("g1"));

        PrivoniaMessaging.scheduleLocalNotification(app, "hello", at, "g1");
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        // Firing the alarm consumes the stored envelope.
        assertEquals("", store.getLocalNotificationEnvelop("g1"));
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("hello", n.extras.getString(Notification.EXTRA_TEXT));
        PrivoniaMessaging.Configuration.setNotificationLaunchActivity(app, Activity.class);
        n.contentIntent.send();
        // A local notification's schedule id is generated, so it is read back from the saved
        // intent.
        String id = new org.json.JSONObject(shadowOf(n.contentIntent).getSavedIntent().getStringExtra("message_original")).getString("schedule_id");
        awaitEvent("launch " + id + " hello null false");

        // With notifications disabled, scheduling sets no alarm.
        PrivoniaMessaging.setNotificationsEnabled(false);
        PrivoniaMessaging.scheduleLocalNotification(app, "hello", at, "g2");
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
