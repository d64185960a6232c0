package jp.co.privonia.sdk.dmp;

import java.io.IOException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

class ConfigFetcher {
    private HttpClient client;
    private String appId;

    public ConfigFetcher(String tagId, String appId) {
        this.appId = appId;
        client = new HttpClient(tagId, 1500, 1500);
    }

    public SegmentData fetch() {
        try {
            URL url = new UrlBuilder(ApiUrls.getConfigsUrl()).addParam("os", "android").
                addParam("app-id", appId).toUrl();
            HttpClient.Response response = client.get(url);
            // A missing body, a network error or malformed JSON all yield an empty SegmentData
            // with every field null.
            return (response.getBody() == null) ? new SegmentData() : parseConfig(response.getBody());
        } catch (JSONException | IOException e) {
            return new SegmentData();
        }
    }

    SegmentData parseConfig(String json) throws JSONException {
        SegmentData config = new SegmentData();
        JSONObject data = new JSONObject(json);

        // isNull is true both for absent keys and JSON null, so either case leaves the field null.
        // A present key of the wrong type throws, which fetch turns into an empty config.
        if (!data.isNull("conversionTracking")) {
            JSONObject tracking = data.getJSONObject("conversionTracking");

            if (!tracking.isNull("cookie")) {
                JSONObject cookie = tracking.getJSONObject("cookie");

                if (!cookie.isNull("available")) {
                    config.conversionTracking.cookie.available = cookie.getBoolean("available");
                }

                if (!cookie.isNull("counter")) {
                    config.conversionTracking.cookie.counter = cookie.getString("counter");
                }
            }
        }

        if (!data.isNull("appCheck")) {
            JSONObject tracking = data.getJSONObject("appCheck");

            if (!tracking.isNull("available")) {
                config.appCheck.available = tracking.getBoolean("available");
            }

            if (!tracking.isNull("interval")) {
                // Read by AppInfoCollector as a number of days.
                config.appCheck.interval = tracking.getLong("interval");
            }
        }

        return config;
    }
}
