package jp.co.privonia.sdk.messaging;

import static org.junit.Assert.*;

import android.app.Application;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.privonia.sdk.messaging.PrivoniaMessaging.Configuration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServers;

/**
 * Covers initialize, configuration restore and device registration.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagingRegistrationTest {
    StandInServers server;
    Application app;

    @Before
    public void setUp() throws Exception {
        reset();
        app = RuntimeEnvironment.getApplication();
        server = StandInServers.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Puts every instance field of the messaging singleton back to false or null, keeping the
     * instance itself. A field of another primitive type would make set throw.
     */
    static void reset() throws Exception {
        Field f = MessagingManager.class.getDeclaredField("instance");
        f.setAccessible(true);
        for (Field g : MessagingManager.class.getDeclaredFields()) {
            if (!Modifier.isStatic(g.getModifiers())) {
                g.setAccessible(true);
                g.set(f.get(null), g.getType() == boolean.class ? false : null);
            }
        }
    }

    /**
     * Initializes with a Configuration carrying only the callback.
     */
    static void init(String appId, PrivoniaMessaging.Callback callback) {
        Configuration c = new Configuration();
        c.setCallback(callback);
        PrivoniaMessaging.initialize(RuntimeEnvironment.getApplication(), appId, c);
    }

    /**
     * Waits up to 5 seconds for a request on path and parses the first one's body as JSON.
     */
    static JSONObject await(StandInServers server, String path) throws Exception {
        List<StandInServers.Request> r = server.awaitRequests(path, 1, 5000);
        assertFalse(path, r.isEmpty());
        return new JSONObject(r.get(0).body);
    }

    @Test
    public void initializeKeepsConfigurationAndRestoreRebuildsIt() throws Exception {
        Configuration c = new Configuration().setSandboxModeEnabled(true).setNotificationStyle(
                new Configuration.NotificationStyle().setNotificationTitle("T").setNotificationPopupEnabled(true)
                        .setNotificationOption(Configuration.NotificationOption.STACK).setSummaryForStackedNotifications("%d"));
        PrivoniaMessaging.initialize(app, "m1", c);
        // initialize keeps the caller's Configuration object rather than a copy.
        assertSame(c, MessagingManager.getConfiguration());
        assertEquals("T", Configuration.NotificationStyle.loadStyle(app).getNotificationTitle());

        reset();
        // After reset, the configuration is rebuilt from what initialize stored, including the
        // notification style.
        MessagingManager.restoreConfiguration(app);
        Configuration r = MessagingManager.getConfiguration();
        Configuration.NotificationStyle s = r.getNotificationStyle();
        assertEquals("m1", r.getAppId());
        assertTrue(r.isSandboxModeEnabled() && s.isNotificationPopupEnabled());
        assertEquals("T", s.getNotificationTitle());
        assertEquals("%d", s.getSummaryForStackedNotifications());
        assertEquals(Configuration.NotificationOption.STACK, s.getNotificationOption());

        reset();
        // A stored configuration version of "MA_1.0.4" must still restore the app id.
        new PreferenceStore(app).setSaveConfigurationVersion("MA_1.0.4");
        MessagingManager.restoreConfiguration(app);
        assertEquals("m1", MessagingManager.getConfiguration().getAppId());
    }

    @Test
    public void tokenRefreshRegistersTheDevice() throws Exception {
        UnityPlayer.messages.clear();
        // The cast only succeeds if the test application implements the callback.
        init("m2", (PrivoniaMessaging.Callback) app);
        Robolectric.buildService(FcmNotificationTokenService.class).create().get().onTokenRefresh();
        JSONObject body = await(server, "/native_sdk/m2/register");
        assertEquals(1, body.getInt("os"));
        assertEquals(0, body.getInt("test"));
        assertEquals(1, body.getInt("ad_tracking_enabled"));
        assertEquals("MA_1.0.8", body.getString("sv"));
        assertTrue(body.getString("osv").startsWith("Android_") && body.has("apv"));
        // Waits up to 8 seconds for both callbacks to reach Unity. The expected messages include a
        // trailing space.
        long deadline = System.currentTimeMillis() + 8000;
        while (UnityPlayer.messages.size() < 2 && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertTrue(UnityPlayer.messages.containsAll(Arrays.asList("MAJIN onRegisterUser ", "MAJIN onRegisterPush ")));
        assertEquals(body.getString("tok"), PrivoniaMessaging.getRegistrationId());
        assertFalse(MessagingManager.getDeviceIdentity().getViewerId().isEmpty());
    }

    @Test
    public void registrationWithoutAnswerChangesNothingAndKnownViewerIsNotNew() throws Exception {
        final List<String> calls = new ArrayList<String>();
        init("m2b", new PrivoniaMessaging.Callback() {
            public void onLaunchFromNotification(PrivoniaMessaging.NotificationEvent e) {}
            public void onReceiveNotification(PrivoniaMessaging.NotificationEvent e, boolean f) {}
            public void onRegisterPush() { calls.add("push"); }
            public void onRegisterUser() { calls.add("user"); }
        });
        PreferencesStore ps = MessagingManager.getDeviceIdentity();
        ps.setRegistrationId("tok");
        server.stop();
        // With the server down, registration gets no answer. The viewer id and the exposed
        // registration id stay "", and no callback fires.
        new RegistrationHandler().run();
        assertEquals("", ps.getViewerId());
        assertEquals("", PrivoniaMessaging.getRegistrationId());
        assertTrue(calls.isEmpty());

        server = StandInServers.start();
        ps.setViewerId("v");
        // With the viewer id already known, registration posts under that viewer and calls only
        // onRegisterPush, never onRegisterUser.
        new RegistrationHandler().run();
        assertEquals(1, server.requests("/native_sdk/m2b/v/register").size());
        assertEquals(Arrays.asList("push"), calls);
        assertEquals("tok", PrivoniaMessaging.getRegistrationId());
    }
}
