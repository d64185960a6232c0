package jp.co.privonia.sdk.messaging;

import static jp.co.privonia.sdk.messaging.MessagingRegistrationTest.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Constructor;

import jp.co.privonia.sdk.majin.unityplugin.UnityApplication;
import jp.co.privonia.sdk.majin.unityplugin.UnityPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class UnityPluginTest {

    @Test
    public void pluginCallsReachMessagingAndApplicationReinitializes() throws Exception {
        // Cleared before each initialize so the assertions see only what this run sets.
        MessagingRegistrationTest.reset();
        StandInServers server = StandInServers.start();
        // The test application has to be a UnityApplication, or this cast throws.
        UnityApplication app = (UnityApplication) RuntimeEnvironment.getApplication();
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // The constructor is taken with setAccessible, so this works even when it is not public.
        Constructor<UnityPlugin> constructor = UnityPlugin.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        UnityPlugin plugin = constructor.newInstance();
        plugin.setNotificationTitle("T");
        // The check after onCreate expects STACK, so 3 selects that option.
        plugin.setNotificationOption(3);
        plugin.initialize("m11");
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(app, MessagingManager.getCallback());
        assertEquals("T", MessagingManager.getConfiguration().getNotificationStyle().getNotificationTitle());

        // The viewer id is set by hand. The pageview and attribute requests below are expected
        // under /native_sdk/m11/v11.
        MessagingManager.getDeviceIdentity().setViewerId("v11");
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        // The fire time is in seconds: now plus 60 is one minute ahead.
        plugin.scheduleLocalNotification("hello", System.currentTimeMillis() / 1000 + 60, "n1");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        assertTrue(MessagingManager.getPreferenceStore().getLocalNotificationEnvelop("n1").contains("hello"));
        plugin.cancelLocalNotification("n1");
        CustomAttribute attribute = new CustomAttribute();
        attribute.setBoolean("p_vip", true);
        plugin.sendPageView("menu");
        plugin.sendCustom(attribute);
        plugin.setNotificationsEnabled(false);
        shadowOf(Looper.getMainLooper()).idle();
        // After the cancel and disabling notifications, no alarm remains and the stored envelope
        // reads as "".
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        assertEquals("", MessagingManager.getPreferenceStore().getLocalNotificationEnvelop("n1"));
        assertFalse(plugin.isNotificationsEnabled());
        assertEquals("", plugin.getRegistrationId());
        assertEquals("menu", await(server, "/native_sdk/m11/v11/pageview").getString("screen"));
        assertTrue(await(server, "/native_sdk/m11/v11/attributes").getJSONObject("attributes").has("p_vip"));
        server.stop();

        MessagingRegistrationTest.reset();
        // onCreate alone must restore the app id and option from the earlier initialize, without
        // the plugin being called again.
        app.onCreate();
        assertSame(app, MessagingManager.getCallback());
        assertEquals("m11", MessagingManager.getConfiguration().getAppId());
        assertEquals(PrivoniaMessaging.Configuration.NotificationOption.STACK,
                MessagingManager.getConfiguration().getNotificationStyle().getNotificationOption());
    }
}
