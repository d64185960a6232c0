package jp.co.privonia.sdk.dmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import jp.co.privonia.sdk.majin.unityplugin.UnityTrackerPlugin;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;

import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class PrivoniaTrackerTest {
    private static final String TAG = "TAG1", PKG = "com.example.gameapp", STORE = "/api/v1/store";
    private Application app;
    private StandInServers server;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        server = StandInServers.start();
        // The configuration is reached statically, so a location set by an earlier test would
        // otherwise carry over and add an app-url to the conversion URL.
        TrackerCore.getConfiguration().locationAfterCVTracking = null;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Waits up to millis for count requests to the store path and fails unless exactly count
     * arrived. Index-based reads rely on the order the server returns them in.
     */
    private List<Map<String, String>> store(int count, long millis) {
        List<Map<String, String>> forms = new ArrayList<>();
        for (StandInServers.Request r : server.awaitRequests(STORE, count, millis)) {
            forms.add(r.form());
        }
        assertEquals(count, forms.size());
        return forms;
    }

    /**
     * Returns the first form whose key equals value. Calling equals on value means a form without
     * the key never matches. The failure message lists every form.
     */
    private static Map<String, String> find(List<Map<String, String>> forms, String key, String value) {
        for (Map<String, String> f : forms) {
            if (value.equals(f.get(key))) {
                return f;
            }
        }
        throw new AssertionError(key + "=" + value + " not in " + forms);
    }

    /**
     * Polls every 20 ms and fails once 10 seconds pass without the condition holding.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }

    @Test
    public void firstStartSendsInstallOnce() throws Exception {
        // The stored registrationId must be in place before initialize, because the install form
        // carries it as device-token.
        app.getSharedPreferences("jp.co.privonia.sdk.ma", Context.MODE_PRIVATE).edit().putString("registrationId", "token1").commit();
        PrivoniaTracker.initialize(app, TAG);
        Map<String, String> install = store(1, 10000).get(0);
        long installTime = TrackerCore.getTrackerPrefs().getInstallTime();
        // The install time is kept in milliseconds but sent in whole seconds, e.g. 1700000000123
        // ms is sent as "1700000000".
        assertEquals(String.valueOf(installTime / 1000), install.get("time"));
        assertEquals("install", install.get("type"));
        assertEquals("MA_1.0.8", install.get("sdk-version"));
        assertEquals("android", install.get("os"));
        assertEquals(PKG, install.get("app-id"));
        assertEquals(Build.MODEL, install.get("device"));
        assertEquals("en", install.get("lang"));
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(app).getId(), install.get("target"));
        assertEquals("0", install.get("lat"));
        assertEquals("token1", install.get("device-token"));
        assertEquals(TAG, server.requests(STORE).get(0).headers.get("x-tracking-id"));

        // A second initialize must not resend install. Exactly two store requests in total, the
        // second an event, and an unchanged install time prove it.
        PrivoniaTracker.initialize(app, TAG);
        PrivoniaTracker.pushEvent("after");
        assertEquals("event", store(2, 10000).get(1).get("type"));
        assertEquals(installTime, TrackerCore.getTrackerPrefs().getInstallTime());
    }

    /**
     * A counter URL in the server config makes the tracker open that page in a browser and hold
     * the install until the dispatcher is flushed.
     */
    @Test
    public void conversionPageOpensCounterThenHeldInstallIsSent() throws Exception {
        server.setConfig(PKG, "{\"conversionTracking\":{\"cookie\":{\"counter\":\"https://cv.example.com/c\"}}}");
        ComponentName browser = new ComponentName("com.browser", "com.browser.Main");
        // Registers a browser with a default VIEW filter for https, so the counter intent has an
        // activity to resolve to.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, filter);
        PrivoniaTracker.setLocationAfterCVTracking("game://after");
        PrivoniaTracker.initialize(app, TAG);

        Intent[] opened = new Intent[1];
        // The one-element array lets the lambda hand the captured intent back out.
        await(() -> (opened[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, opened[0].getAction());
        assertEquals("https://cv.example.com/c?target=" + AdvertisingIdClient.getAdvertisingIdInfo(app).getId()
                + "&os=android&app-id=" + PKG + "&lat=0&app-url=game%3A%2F%2Fafter", opened[0].getDataString());
        // Nothing may reach the store before the flush, because the install is held.
        assertTrue(server.requests(STORE).isEmpty());
        TrackerCore.getEventDispatcher().flush();
        assertEquals("install", store(1, 10000).get(0).get("type"));

        // With a config that has no counter, opening the conversion page starts no activity.
        server.setConfig(PKG, "{}");
        PrivoniaTracker.initialize(app, TAG);
        new ConversionPage(app).open();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void pushEventSendsNameAndAttributes() {
        PrivoniaTracker.initialize(app, TAG);
        PrivoniaTracker.pushEvent("level", Collections.singletonMap("stage", "3"));
        // Two requests are expected: the install and the event. The attributes map arrives as a
        // JSON string.
        Map<String, String> event = find(store(2, 10000), "type", "event");
        assertEquals("level", event.get("event"));
        assertEquals("{\"stage\":\"3\"}", event.get("attributes"));
    }

    /**
     * The purchase state goes in as a raw JSON number, not a string.
     */
    private static Intent purchase(String state, String product) {
        return new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"purchaseState\":" + state + ",\"productId\":\"" + product + "\"}");
    }

    /**
     * Only purchaseState 0 carries product details. State 1 still sends a purchase form, without
     * any product fields. Three requests come in: the install plus the two purchases.
     */
    @Test
    public void pushPurchaseSendsProductOnlyWhenPurchased() {
        Bundle details = new Bundle();
        details.putStringArrayList("DETAILS_LIST", new ArrayList<>(Arrays.asList("{\"price\":\"¥1,200.50\",\"price_currency_code\":\"JPY\"}")));
        PrivoniaTracker.initialize(app, TAG);
        PrivoniaTracker.pushPurchase(purchase("0", "gem"), details);
        PrivoniaTracker.pushPurchase(purchase("1", "coin"), details);
        List<Map<String, String>> forms = store(3, 10000);
        Map<String, String> bought = find(forms, "product-id", "gem");
        assertEquals("purchase", bought.get("type"));
        // The currency sign and grouping comma are stripped, so "¥1,200.50" becomes "1200.50".
        assertEquals("1200.50", bought.get("product-price"));
        assertEquals("JPY", bought.get("product-currency"));
        forms.remove(bought);
        forms.remove(find(forms, "type", "install"));
        assertEquals("purchase", forms.get(0).get("type"));
        assertFalse(forms.get(0).containsKey("product-id") || forms.get(0).containsKey("product-price")
                || forms.get(0).containsKey("product-currency"));
    }

    @Test
    public void activeThenInactiveAfterLastActivityStops() {
        PrivoniaTracker.initialize(app, TAG);
        Robolectric.buildActivity(Activity.class).setup().pause().stop();
        Robolectric.buildActivity(Activity.class).setup().pause().stop();
        List<Map<String, String>> forms = store(3, 10000);
        // Waits a second for a fourth request and expects none. Two activities starting and
        // stopping yield one active and one inactive in total.
        assertEquals(3, server.awaitRequests(STORE, 4, 1000).size());
        find(forms, "type", "active");
        assertTrue(Long.parseLong(find(forms, "type", "inactive").get("active-time")) > 0);
    }

    /**
     * Registers a package with the given ApplicationInfo flags in the shadow package manager.
     */
    private void install(String name, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.flags = flags;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * Non-system packages go to installed-apps and FLAG_SYSTEM packages to preinstalled-apps.
     */
    @Test
    public void installedAppsCollectedOncePerInterval() {
        install("com.other.app", 0);
        install("com.system.app", ApplicationInfo.FLAG_SYSTEM);
        server.setConfig(PKG, "{\"appCheck\":{\"available\":true,\"interval\":2}}");
        PrivoniaTracker.initialize(app, TAG, new PrivoniaTracker.Configuration().setInstalledAppsCollectionEnabled(true));
        Robolectric.buildActivity(Activity.class).setup();
        Map<String, String> apps = find(store(3, 10000), "type", "app");
        assertEquals("com.other.app", apps.get("installed-apps"));
        assertEquals("com.system.app", apps.get("preinstalled-apps"));

        TrackerPreferences prefs = TrackerCore.getTrackerPrefs();
        long last = prefs.getLastAppCheckTime();
        AppInfoCollector collector = new AppInfoCollector(app.getPackageManager(), PKG);
        // A second onActive within the interval leaves the last check time alone, so nothing is
        // collected again.
        collector.onActive();
        assertEquals(last, prefs.getLastAppCheckTime());
        // Moving the last check back two days is enough for interval 2 to pass, so the next
        // onActive sends another app form.
        prefs.setLastAppCheckTime(last - TimeUnit.DAYS.toMillis(2));
        collector.onActive();
        assertEquals("app", store(4, 10000).get(3).get("type"));
    }

    /**
     * Collection is off when the server says available false, or when initialize gets no
     * Configuration enabling it. In both cases the last check time stays 0 and only the install is
     * sent.
     */
    @Test
    public void installedAppsNotCollectedWhenConfigOrServerSaysNo() {
        AppInfoCollector collector = new AppInfoCollector(app.getPackageManager(), PKG);
        server.setConfig(PKG, "{\"appCheck\":{\"available\":false}}");
        PrivoniaTracker.initialize(app, TAG, new PrivoniaTracker.Configuration().setInstalledAppsCollectionEnabled(true));
        collector.onActive();
        server.setConfig(PKG, "{\"appCheck\":{\"available\":true}}");
        PrivoniaTracker.initialize(app, TAG);
        collector.onActive();
        assertEquals(0, TrackerCore.getTrackerPrefs().getLastAppCheckTime());
        assertEquals("install", store(1, 10000).get(0).get("type"));
    }

    @Test
    public void failedConfigFetchGivesDefaults() {
        // The config is malformed JSON (the outer brace never closes), so the parsed value is left
        // null.
        server.setConfig(PKG, "{\"appCheck\":{\"available\":true}");
        PrivoniaTracker.initialize(app, TAG);
        assertNull(TrackerCore.getSegmentData().appCheck.available);
        server.stop();
        PrivoniaTracker.initialize(app, TAG);
        SegmentData defaults = TrackerCore.getSegmentData();
        // Restarted before the assertions so tearDown has a running server to stop.
        server = StandInServers.start();
        assertNull(defaults.appCheck.available);
        assertNull(defaults.conversionTracking.cookie.counter);
    }

    /**
     * Without an active network the install and the event both wait in the payload store, two ids
     * in all, and nothing is posted.
     */
    @Test
    public void eventsWaitInStoreWithoutNetwork() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the same network can be restored later.
        NetworkInfo network = manager.getActiveNetworkInfo();
        ShadowConnectivityManager connectivity = shadowOf(manager);
        connectivity.setActiveNetworkInfo(null);
        PrivoniaTracker.initialize(app, TAG);
        PrivoniaTracker.pushEvent("offline");
        PayloadStore payloads = new PayloadStore(app);
        await(() -> payloads.getPayloadIds().size() == 2);
        assertTrue(server.requests(STORE).isEmpty());

        connectivity.setActiveNetworkInfo(network);
        PrivoniaTracker.pushEvent("online");
        // The next push after the network returns sends all three held and new payloads.
        find(store(3, 10000), "event", "offline");
        await(() -> payloads.getPayloadIds().isEmpty());

        // a send that fails keeps the event for the next one
        server.stop();
        PrivoniaTracker.pushEvent("unsent");
        await(() -> payloads.getPayloadIds().size() == 1);
        // Gives the failed send time to settle, then checks the payload is still kept.
        Thread.sleep(1000);
        assertEquals(1, payloads.getPayloadIds().size());
        server = StandInServers.start();
        PrivoniaTracker.pushEvent("resent");
        // The held event goes out together with the new one.
        find(store(2, 10000), "event", "unsent");
        await(() -> payloads.getPayloadIds().isEmpty());
    }

    @Test
    public void unityTrackerPluginReachesTracker() throws Exception {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // The plugin constructor is not public, so it is reached through reflection.
        Constructor<UnityTrackerPlugin> constructor = UnityTrackerPlugin.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        UnityTrackerPlugin plugin = constructor.newInstance();
        plugin.setLocationAfterCVTracking("game://unity");
        plugin.setInstalledAppsCollectionEnabled(true);
        // Runs work posted to the main looper, so the settings are applied before they are read
        // back.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("game://unity", plugin.getLocationAfterCVTracking());
        assertTrue(plugin.isInstalledAppsCollectionEnabled());

        plugin.initialize("TAG7");
        plugin.pushEvent("start");
        // Attributes come as a flat key, value array: {"no","2","mode","hard"} becomes
        // {"no":"2","mode":"hard"}.
        plugin.pushEvent("stage", new String[]{"no", "2", "mode", "hard"});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("game://unity", TrackerCore.getConfiguration().getLocationAfterCVTracking());
        assertTrue(TrackerCore.getConfiguration().isInstalledAppsCollectionEnabled());
        TrackerCore.getEventDispatcher().flush();
        List<Map<String, String>> forms = store(3, 10000);
        find(forms, "type", "install");
        // An event pushed without attributes has no attributes field at all.
        assertNull(find(forms, "event", "start").get("attributes"));
        JSONObject attributes = new JSONObject(find(forms, "event", "stage").get("attributes"));
        assertEquals("2", attributes.getString("no"));
        assertEquals("hard", attributes.getString("mode"));
        assertEquals("TAG7", server.requests(STORE).get(0).headers.get("x-tracking-id"));
    }
}
