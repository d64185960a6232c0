/*
 * Handles device registration with the push analytics server and builds the JSON sent for tracking
 * events. needsReregistration decides from stored preferences and the current advertising ID
 * whether registration must run again. EventSender merges common device fields with event
 * parameters and hands the JSON to MessagePoster, which sends it asynchronously.
 * RegistrationRequest instead posts synchronously on the calling thread and returns the parsed
 * server reply. All of these read shared state through MessagingManager: the configuration,
 * PreferencesStore and AdTrackingStore.
 */
package jp.co.privonia.sdk.messaging;

import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import jp.co.privonia.sdk.internal.PrivoniaInternalLogger;
import jp.co.privonia.sdk.internal.PrivoniaInternalValues;

import org.json.JSONException;
import org.json.JSONObject;

class MessagingRegistration {

    /**
     * Returns true in three cases: no viewer ID is stored yet, the token was never marked as sent,
     * or a non-empty current advertising ID differs from the stored previous one. When the store
     * or the ID info is null, the result is false.
     */
    static boolean needsReregistration() {
        boolean changed = false;
        PreferencesStore info = MessagingManager.getDeviceIdentity();
        String viewerId = info.getViewerId();
        // 初回登録
        if (TextUtils.isEmpty(viewerId)) {
            PrivoniaInternalLogger.logDebug("register called because viewerID is empty");
            changed = true;
        } else {
            // ATID 更新
            String unsentId       = info.getRegistrationId();
            PrivoniaInternalLogger.logDebug("unsent token: " + unsentId);
            boolean alreadySent   = info.isRegistrationIdSent();

            // トークンが送信未完の場合は登録する
            if (!alreadySent) {
                PrivoniaInternalLogger.logDebug("register called because token is empty or not yet sent to server");
                changed = true;
            } else {
                // トークンが送信済の場合
                AdTrackingStore adTrackingInfo = MessagingManager.getAdTrackingStore();
                if (adTrackingInfo != null) {
                    String oldAtid = adTrackingInfo.getPreviousAtid();
                    AdvertisingIdClient.Info advertisingInfo = adTrackingInfo.fetchAdvertisingIdInfo();
                    if (advertisingInfo != null) {
                        String curAtid = advertisingInfo.getId();
                        PrivoniaInternalLogger.logDebug("current ATID: " + curAtid);
                        PrivoniaInternalLogger.logDebug("previous ATID: " + oldAtid);
                        // An empty current ID never triggers registration, even if the previous
                        // one differs.
                        if (!TextUtils.isEmpty(curAtid) && !curAtid.equals(oldAtid)) {
                            PrivoniaInternalLogger.logDebug("register called because ATID has changed");
                            changed = true;
                        }
                    }
                }
            }
        }
        return changed;
    }

    /**
     * Parameters for a launch event: the current time as ISO-8601 UTC with milliseconds and a
     * literal Z suffix, the push permission as 1 or 0, and the ad-tracking flag.
     */
    static Map<String, Object> buildLaunchParams() {
        Map<String, Object> params = new HashMap<String, Object>();
        SimpleDateFormat dateFormat =
                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        params.put("launch_at", dateFormat.format(new Date()));
        boolean pushEnabled = MessagingManager.isNotificationEnabled();
        params.put("pushenabled", pushEnabled ? 1 : 0);

        boolean adTrackingEnabled = false;
        AdTrackingStore info = MessagingManager.getAdTrackingStore();
        AdvertisingIdClient.Info advertisingInfo = info.fetchAdvertisingIdInfo();
        if (advertisingInfo != null) {
            // Tracking counts as enabled only when the user has not turned on limit ad tracking;
            // with no ID info the flag is sent as 0.
            adTrackingEnabled = !advertisingInfo.isLimitAdTrackingEnabled();
            params.put("ad_tracking_enabled",
                    adTrackingEnabled ? 1 : 0);
        } else {
            params.put("ad_tracking_enabled", 0);
        }
        return params;
    }

    /**
     * JSONObject wrapper whose put overloads log JSONException instead of throwing, so one bad
     * field does not abort building the body.
     */
    private static class JsonParams {

        private JSONObject json;

        JsonParams() {
            this.json = new JSONObject();
        }

        String toJsonString() {
            return json.toString();
        }

        void put(String key, int value) {
            try {
                json.put(key, value);
            } catch (JSONException e) {
                MessagingHelper.logError(e);
            }
        }

        /**
         * Null or empty strings are left out entirely rather than sent as empty values.
         */
        void put(String key, String value) {
            if (!TextUtils.isEmpty(value)) {
                try {
                    json.put(key, value);
                } catch (JSONException e) {
                    MessagingHelper.logError(e);
                }
            }
        }

        /**
         * Each entry goes into a nested object under key. An entry that fails is logged and
         * skipped, and the rest are still added.
         */
        void put(String key, Map<String, String> value) {
            JSONObject mapJson = new JSONObject();
            for (String k : value.keySet()) {
                String v = value.get(k);
                try {
                    mapJson.put(k, v);
                } catch (JSONException e) {
                    MessagingHelper.logError(e);
                }
            }
            try {
                json.put(key, mapJson);
            } catch (JSONException e) {
                MessagingHelper.logError(e);
            }
        }
    }

    private static class RegistrationUrlBuilder {

        private StringBuilder url;

        RegistrationUrlBuilder() {
            this.url = new StringBuilder();
            this.url.append("https://log.push-analytics.example/");
        }

        public String build() {
            return url.toString();
        }

        public RegistrationUrlBuilder append(String param) {
            url.append(param);
            return this;
        }
    }

    static class EventSender {

        EventSender() {
        }

        /**
         * Common fields go in first, then params, so a param with the same key, such as "test",
         * overwrites them.
         */
        void send(TrackingEvent.EventType eventType, Map<String, Object> params) {
            try {
                PrivoniaMessaging.Configuration configuration = MessagingManager.getConfiguration();
                AdTrackingStore adTrackingInfo = MessagingManager.getAdTrackingStore();
                JsonParams json = new JsonParams();
                int isSandbox = configuration.isSandboxModeEnabled() ? 1 : 0;
                json.put("os", 1);
                json.put("osv", adTrackingInfo.getOsVersion());
                json.put("sv", PrivoniaInternalValues.getVersion());
                json.put("apv", adTrackingInfo.getAppVersion());
                json.put("test", isSandbox);

                for (String key : params.keySet()) {
                    Object value = params.get(key);
                    // Numbers are sent as int through their string form. A value like 1.5 or one
                    // beyond int range throws NumberFormatException, and the outer catch then
                    // drops the whole event. Values of other types are skipped.
                    if (value instanceof Number) {
                        json.put(key, Integer.valueOf(value.toString()));
                    } else if (value instanceof String) {
                        json.put(key, value.toString());
                    } else if (value instanceof Map) {
                        Map<String, String> dictionary = (Map<String, String>) value;
                        json.put(key, dictionary);
                    }
                }
                // Enqueueing returns at once; the HTTP post happens later on MessagePoster's
                // worker thread.
                MessagingManager.getMessagePoster().enqueue(eventType.getCode(), json.toJsonString());
            } catch (Throwable e) {
                MessagingHelper.logError(e);
            }
        }
    }

    static class RegistrationRequest {

        RegistrationRequest() {
        }

        /**
         * Performs a blocking HTTP post, so it must not be called on the main thread. Returns the
         * parsed JSON body on success, or null on a non-success status or an unparsable body.
         */
        JSONObject requestRegistration() {
            JSONObject json = null;
            String appId = MessagingManager.getConfiguration().getAppId();
            PreferencesStore info = MessagingManager.getDeviceIdentity();
            RegistrationUrlBuilder url = new RegistrationUrlBuilder();
            url.append("native_sdk").append("/" + appId);

            String viewerId = info.getViewerId();
            boolean alreadySent = info.isRegistrationIdSent();
            // The first-time path has no viewer segment; otherwise the stored viewer ID goes
            // before "/register".
            if (TextUtils.isEmpty(viewerId) && !alreadySent) {
                url.append("/register");
            } else {
                url.append("/" + viewerId).append("/register");
            }

            String urlString = url.build();
            String jsonBody = buildRegistrationParams().toJsonString();

            PrivoniaInternalLogger.logDebug("register url: " + urlString);
            PrivoniaInternalLogger.logDebug("register message: " + jsonBody);

            HttpClient httpClient = new HttpClient(1000, 1000);
            HttpClient.HttpResponse response = httpClient.post(urlString, jsonBody);
            if (!response.isSuccess()) {
                PrivoniaInternalLogger.logWarning("registration failure. status code : "
                        + response.getStatusCode());
            } else {
                try {
                    json = new JSONObject(response.getBody());
                } catch (Exception e) {
                    MessagingHelper.logError(e);
                }
            }
            return json;
        }

        /**
         * Always sends token, OS code, OS version, SDK and app versions, and the sandbox flag.
         * Empty strings are omitted by JsonParams.
         */
        JsonParams buildRegistrationParams() {
            JsonParams json = new JsonParams();
            PreferencesStore info = MessagingManager.getDeviceIdentity();
            String token = info.getRegistrationId();
            String viewerId = info.getViewerId();

            AdTrackingStore adTrackingInfo = MessagingManager.getAdTrackingStore();
            AdvertisingIdClient.Info advertisingInfo = adTrackingInfo.fetchAdvertisingIdInfo();

            // 1 only when ID info exists and limit ad tracking is off; otherwise 0.
            int adTrackingEnabled = advertisingInfo != null ? (advertisingInfo.isLimitAdTrackingEnabled() ? 0 : 1) : 0;

            int isSandbox = MessagingManager.getConfiguration().isSandboxModeEnabled() ? 1 : 0;

            boolean pushEnabled = MessagingManager.isNotificationEnabled();
            // 新規登録時
            if (TextUtils.isEmpty(viewerId)) {
                json.put("pushenabled", pushEnabled ? 1 : 0);
                json.put("ad_tracking_enabled", adTrackingEnabled);
                if (advertisingInfo != null) {
                    json.put("atid", advertisingInfo.getId());
                }
            }
            json.put("tok", token);
            json.put("os", 1);
            json.put("osv", adTrackingInfo.getOsVersion());
            json.put("sv", PrivoniaInternalValues.getVersion());
            json.put("apv", adTrackingInfo.getAppVersion());
            json.put("test", isSandbox);
            return json;
        }
    }
}
