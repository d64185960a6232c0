package jp.co.privonia.sdk.messaging;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.privonia.sdk.messaging.PrivoniaMessaging.Configuration.NotificationOption;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class RemotePushTest {
    /**
     * Static because the callback built in the static init writes to it. setUp clears it so one
     * test's events never reach another.
     */
    static final List<String> events = new ArrayList<>();
    Application app = RuntimeEnvironment.getApplication();
    NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    StandInServers server;

    @Before
    public void setUp() {
        server = StandInServers.start();
        events.clear();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Can be called more than once in a test to switch style. Each call re-enables notifications
     * and cancels what is shown, so counts start again from zero.
     */
    static void init(Application app, NotificationOption option, boolean popup) {
        PrivoniaMessaging.Configuration c = new PrivoniaMessaging.Configuration();
        c.getNotificationStyle().setNotificationTitle("Title").setNotificationOption(option)
                .setSummaryForStackedNotifications("%d new").setNotificationPopupEnabled(popup);
        c.setCallback(new PrivoniaMessaging.Callback() {
            public void onLaunchFromNotification(PrivoniaMessaging.NotificationEvent e) {
                events.add("launch " + e.getNotificationId() + " " + e.getMessage() + " " + e.getExtra() + " " + e.getRemoteNotification());
            }
            public void onReceiveNotification(PrivoniaMessaging.NotificationEvent e, boolean b) {
                events.add("receive " + e.getNotificationId() + " " + e.getMessage() + " " + e.getExtra() + " " + e.getRemoteNotification());
            }
            public void onRegisterPush() {
            }
            public void onRegisterUser() {
            }
        });
        PrivoniaMessaging.initialize(app, "app1", c);
        PrivoniaMessaging.setNotificationsEnabled(true);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without this, notifications from the previous init in the same test would add to the
        // counts asserted below.
        nm.cancelAll();
    }

    /**
     * keyValues holds key, value pairs and must be of even length, or the loop reads past the end.
     * Every push carries message_id "m1", which the callback then reports as the notification id.
     */
    static void push(String body, String... keyValues) {
        Map<String, String> data = new HashMap<>();
        data.put("message", body);
        data.put("message_id", "m1");
        for (int i = 0; i < keyValues.length; i += 2) data.put(keyValues[i], keyValues[i + 1]);
        Robolectric.setupService(MaNotificationListenerService.class).onMessageReceived(new RemoteMessage("f1", data));
        // Runs main-looper work due within 5 ms, so the notification is posted before the test
        // looks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
    }

    /**
     * String.valueOf turns a missing extra into "null", so the assert fails on a mismatch instead
     * of throwing.
     */
    String text(Notification n, String key) {
        return String.valueOf(n.extras.getCharSequence(key));
    }

    @Test
    public void pushShowsNotificationByStyle() {
        init(app, NotificationOption.MULTIPLE, false);
        push("a", "thumbnail", "https://img.example/images/t.png");
        push("b");
        List<Notification> all = shadowOf(nm).getAllNotifications();
        assertEquals(2, all.size());
        Notification n = all.get(0);
        assertEquals("Title", text(n, Notification.EXTRA_TITLE));
        assertEquals("a", text(n, Notification.EXTRA_TEXT));
        assertEquals(android.R.drawable.sym_def_app_icon, n.getSmallIcon().getResId());
        assertNotNull(n.getLargeIcon());
        assertNull(all.get(1).getLargeIcon());

        init(app, NotificationOption.OVERWRITE, false);
        push("c");
        push("d");
        assertEquals(1, shadowOf(nm).size());
        assertEquals("d", text(shadowOf(nm).getNotification(0), Notification.EXTRA_TEXT));

        // STACK merges pushes into one notification whose text is the summary ("%d new" with 2
        // pushes gives "2 new"), with one line per push.
        init(app, NotificationOption.STACK, false);
        push("e");
        push("f");
        n = shadowOf(nm).getNotification(0);
        assertEquals("2 new", text(n, Notification.EXTRA_TEXT));
        assertEquals(2, n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES).length);
    }

    @Test
    public void noNotificationWhenNoneDisabledOrInFront() {
        init(app, NotificationOption.NONE, false);
        push("a");
        init(app, NotificationOption.MULTIPLE, false);
        PrivoniaMessaging.setNotificationsEnabled(false);
        push("b");
        assertEquals(0, shadowOf(nm).size());
        // Covers both pushes: NONE and disabled notifications give neither a notification nor a
        // callback.
        assertTrue(events.isEmpty());

        PrivoniaMessaging.setNotificationsEnabled(true);
        // With an activity in front no notification is shown, yet onReceiveNotification still
        // fires with the extra and true for getRemoteNotification.
        Robolectric.buildActivity(Activity.class).setup();
        push("c", "extra", "{\"k\":1}");
        assertEquals(0, shadowOf(nm).size());
        assertEquals("[receive m1 c {\"k\":1} true]", events.toString());
    }

    @Test
    public void popupShowsAndBackKeyClosesIt() {
        init(app, NotificationOption.MULTIPLE, true);
        // A "url" key loads that page in the popup's WebView. Without it, the body itself is
        // loaded as data.
        push("a", "url", "https://example.com/p");
        push("<b>b</b>");
        assertEquals(2, shadowOf(nm).size());
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        List<View> views = wm.getViews();
        assertEquals(2, views.size());
        WebView first = (WebView) ((ViewGroup) views.get(0)).getChildAt(0);
        WebView second = (WebView) ((ViewGroup) views.get(1)).getChildAt(0);
        assertEquals("https://example.com/p", shadowOf(first).getLastLoadedUrl());
        assertEquals("<b>b</b>", shadowOf(second).getLastLoadData().data);

        // Both key down and key up are sent. The test expects no popup window left afterwards, the
        // first one included.
        views.get(1).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        views.get(1).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(wm.getViews().isEmpty());
    }

    @Test
    public void overlayPermissionCheckAndRequest() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowSettings.setCanDrawOverlays(true);
        assertTrue(PrivoniaMessaging.hasOverlayPermission(activity));
        // With the permission granted, the request starts no activity.
        PrivoniaMessaging.requestOverlayPermission(activity, true);
        assertNull(shadowOf(activity).getNextStartedActivity());

        ShadowSettings.setCanDrawOverlays(false);
        assertFalse(PrivoniaMessaging.hasOverlayPermission(activity));
        PrivoniaMessaging.requestOverlayPermission(activity, true);
        // Idle the main looper so any posted toast is shown before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Allow this app to show notifications over other apps.", ShadowToast.getTextOfLatestToast());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, intent.getAction());
        assertEquals("package:com.example.gameapp", intent.getDataString());
    }
}
