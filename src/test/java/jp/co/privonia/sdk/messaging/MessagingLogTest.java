package jp.co.privonia.sdk.messaging;

import static jp.co.privonia.sdk.messaging.MessagingRegistrationTest.await;
import static jp.co.privonia.sdk.messaging.MessagingRegistrationTest.init;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.List;
import java.util.TimeZone;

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
 * Checks what goes into launch, pageview and attribute logs and when logs wait in the store.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagingLogTest {
    StandInServers server;
    Application app;

    @Before
    public void setUp() throws Exception {
        // Clears the messaging singleton left over from earlier tests.
        MessagingRegistrationTest.reset();
        app = RuntimeEnvironment.getApplication();
        server = StandInServers.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void start(String appId, String viewerId) {
        init(appId, null);
        MessagingManager.getDeviceIdentity().setViewerId(viewerId);
    }

    /**
     * Polls up to 5 seconds until the store holds count logs, then asserts the count.
     */
    private void awaitStored(int count) throws Exception {
        MessagingLogStore store = new MessagingLogStore(app);
        long deadline = System.currentTimeMillis() + 5000;
        while (store.getAllLogIds().size() != count && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertEquals(count, store.getAllLogIds().size());
    }

    @Test
    public void foregroundSendsLaunchLog() throws Exception {
        start("m3", "v3");
        Robolectric.buildActivity(Activity.class).setup();
        JSONObject log = await(server, "/native_sdk/m3/v3/launch");
        for (String key : "launch_at ad_tracking_enabled os osv sv apv test".split(" ")) {
            assertTrue(key, log.has(key));
        }
        // Notifications count as enabled unless turned off, so pushenabled is 1.
        assertEquals(1, log.getInt("pushenabled"));
        assertEquals(1, log.getInt("ad_tracking_enabled"));
    }

    /**
     * An empty viewer id holds a log, and so does a missing network. Once both are present, all
     * three pages go out in send order and the store empties.
     */
    @Test
    public void logsWaitWithoutViewerIdOrNetwork() throws Exception {
        start("m3w", "");
        PrivoniaMessaging.sendPageView("a");
        awaitStored(1);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        MessagingManager.getDeviceIdentity().setViewerId("v");
        PrivoniaMessaging.sendPageView("b");
        awaitStored(2);
        assertTrue(server.requests("/native_sdk/m3w").isEmpty());

        shadowOf(cm).setActiveNetworkInfo(network);
        PrivoniaMessaging.sendPageView("c");
        List<StandInServers.Request> sent = server.awaitRequests("/native_sdk/m3w/v/pageview", 3, 5000);
        assertEquals(3, sent.size());
        for (int i = 0; i < 3; i++) {
            // "abc".substring(i, i + 1) yields "a", "b", "c" for i = 0, 1, 2.
            assertEquals("abc".substring(i, i + 1), new JSONObject(sent.get(i).body).getString("screen"));
        }
        awaitStored(0);
    }

    @Test
    public void pageViewAndCustomAttributes() throws Exception {
        start("m8", "v8");
        PrivoniaMessaging.sendPageView("title");
        CustomAttribute attribute = new CustomAttribute();
        attribute.setInteger("p_age", 1);
        attribute.setString("p_name", "sample");
        attribute.setString("p_quote", "say \"hi\"");
        TimeZone zone = TimeZone.getDefault();
        // Epoch 0 set under Tokyo time must still be sent as UTC midnight 1970. The default zone
        // is restored in finally so later tests keep theirs.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        try {
            attribute.setTime("p_time", 0);
        } finally {
            TimeZone.setDefault(zone);
        }
        assertEquals(attribute.attributes, attribute.clone().attributes);
        PrivoniaMessaging.sendCustom(attribute);
        assertEquals("title", await(server, "/native_sdk/m8/v8/pageview").getString("screen"));
        JSONObject attributes = await(server, "/native_sdk/m8/v8/attributes").getJSONObject("attributes");
        // Each attribute value is itself a JSON string naming its type, e.g. sint_value for
        // integers and string_value for strings.
        assertEquals("{\"sint_value\": {\"value\": 1}}", attributes.getString("p_age"));
        assertEquals("{\"string_value\": {\"value\": \"sample\"}}", attributes.getString("p_name"));
        assertEquals("say \"hi\"", new JSONObject(attributes.getString("p_quote"))
                .getJSONObject("string_value").getString("value"));
        assertEquals("{\"timestamp\": \"1970-01-01T00:00:00.000Z\"}", attributes.getString("p_time"));
    }

    @Test
    public void disabledNotificationsInLaunchLog() throws Exception {
        start("m9", "v9");
        PrivoniaMessaging.setNotificationsEnabled(false);
        assertFalse(PrivoniaMessaging.isNotificationsEnabled());
        Robolectric.buildActivity(Activity.class).setup();
        assertEquals(0, await(server, "/native_sdk/m9/v9/launch").getInt("pushenabled"));
    }
}
