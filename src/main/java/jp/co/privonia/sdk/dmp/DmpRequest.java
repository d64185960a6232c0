/*
 * Turns an Event plus DeviceInfo into a URL-encoded query string. It captures that string as a
 * StoredEvent for persistence, and at send time it appends targeting parameters to the stored
 * body. RequestBuilder.build fills its QueryBuilder; the private DmpRequest constructor then reads
 * the timestamp, type and finished query back out of the builder. toStoredEvent packages these
 * with id 0, and toRequestUrl works only from the stored body, so the device data is frozen when
 * the event is queued. Parameters whose value is null or empty are left out entirely.
 */
package jp.co.privonia.sdk.dmp;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * リクエスト本文を表現します。
 */
class DmpRequest {
    private Timestamp timestamp;
    private Event.EventType type;
    private String body;

    private DmpRequest(RequestBuilder builder) {
        this.timestamp = builder.getTimestamp();
        this.type = builder.getType();
        this.body = builder.getQuery();
    }

    static class Timestamp {
        private Date date;

        private Timestamp(Date date) {
            this.date = date;
        }

        /**
         * Milliseconds are truncated to whole seconds; for example, 1 700 000 000 999 ms gives 1
         * 700 000 000.
         */
        public long toEpochSeconds() {
            return date.getTime() / 1000;
        }
    }

    static class QueryBuilder {
        private StringBuilder buffer;

        public QueryBuilder() {
            this.buffer = new StringBuilder();
        }

        /**
         * Every Java platform must support UTF-8, so the checked exception is rethrown unchecked
         * instead of being declared. Spaces become "+", and reserved characters become %XX.
         */
        private String encode(String value) {
            try {
                return URLEncoder.encode(value, "utf-8");
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * Drops the last character, which append always leaves as "&". The buffer must already
         * hold at least one parameter. Each call shortens the buffer again, so toString is meant
         * to be called once per builder.
         */
        private void removeTrailingAmp() {
            buffer.setLength(buffer.length() - 1);
        }

        @Override
        public String toString() {
            removeTrailingAmp();
            return buffer.toString();
        }

        /**
         * バッファにパラメタを追加します。
         *
         * @param key   パラメタキー
         * @param value パラメタ値。値がnullまたは空の場合はパラメタをセットしない
         */
        public void append(String key, String value) {
            // For example, append("event", null) and append("event", "") both add nothing, so the
            // key is absent from the query rather than sent with an empty value.
            if (value == null || "".equals(value)) {
                return;
            }
            // Only the value is encoded; keys are written as given, so they must already be
            // URL-safe. For example, value "a b" is written as "a+b".
            buffer.append(key).append("=").append(encode(value)).append("&");
        }
    }

    static class RequestBuilder {
        private Timestamp timestamp;
        private Event.EventType type;
        private QueryBuilder query;

        public RequestBuilder() {
            query = new QueryBuilder();
        }

        /**
         * リストを区切り文字で連結した文字列に変換します。
         *
         * @param parts     連結する文字列のリスト
         * @param separator 区切り文字
         * @return リストの内容を区切り文字で区切った文字列
         */
        private String join(List<String> parts, char separator) {
            // A null list yields null, which QueryBuilder.append then skips.
            if (parts == null) {
                return null;
            }
            StringBuilder builder = new StringBuilder();
            for (String part : parts) {
                builder.append(part).append(separator);
            }
            // For example, ["a","b"] with ',' builds "a,b," and is trimmed to "a,b". The list must
            // be non-empty, which is why addListParam returns early on empty lists.
            builder.setLength(builder.length() - 1);
            return builder.toString();
        }

        private void addParam(String key, String value) {
            this.query.append(key, value);
        }

        private void addListParam(String key, List<String> list) {
            if (list == null || list.isEmpty()) {
                return;
            }
            addParam(key, join(list, ','));
        }

        private void addPurchase(PurchaseInfo purchase) {
            // A purchase adds product parameters only when its state parsed as purchased;
            // otherwise the request carries no product fields at all.
            if (purchase == null || !purchase.isPurchased()) {
                return;
            }
            addParam("product-id", purchase.getProductId());
            addParam("product-price", purchase.getPrice());
            addParam("product-currency", purchase.getCurrency());
        }

        private DmpRequest populate(Event event, DeviceInfo device) {

            // Timestamp and type must be set here, because the DmpRequest constructor reads them
            // back from this builder.
            this.timestamp = new Timestamp(event.getTimestamp());
            this.type = event.getType();
            addParam("type", event.getType().getValue());
            // Uses the event's own timestamp, so an install event reports the recorded install
            // time, not the time the request was built.
            addParam("time", String.valueOf(this.timestamp.toEpochSeconds()));

            addParam("sdk-version", device.getSdkVersion());

            // Device-related
            addParam("os", "android");
            addParam("os-version", device.getOsVersion());
            addParam("app-version", device.getAppVersion());
            addParam("app-id", device.getPackageName());
            addParam("device", device.getDeviceModel());
            addParam("device-token", device.getDeviceToken());
            addParam("carrier", device.getCarrier());
            addParam("network", device.getNetworkType());
            addParam("lang", device.getLanguage());

            // Event-related
            addParam("event", event.getEventName());

            if (event.getParams() != null) {
                // The whole params map is serialized to one JSON object string, then URL-encoded
                // as a single value.
                addParam("attributes", new JSONObject(event.getParams()).toString());
            }

            // This parameter is always present, because a long never converts to an empty string;
            // events that never set activeTime send "0".
            addParam("active-time", String.valueOf(event.getActiveTime()));
            addPurchase(event.getPurchase());

            addListParam("installed-apps", event.getInstalledApps());
            addListParam("preinstalled-apps", event.getPreinstalledApps());

            // Must come last: the constructor calls getQuery, which finalizes the query by
            // trimming the trailing "&".
            return new DmpRequest(this);
        }

        public Timestamp getTimestamp() {
            return timestamp;
        }

        public Event.EventType getType() {
            return type;
        }

        public String getQuery() {
            return query.toString();
        }

        public DmpRequest build(Event event, DeviceInfo device) {
            return populate(event, device);
        }
    }

    /**
     * A persisted payload row. The id that PayloadStore hands back is what EventDispatcher later
     * passes to deletePayload.
     */
    static class StoredEvent {
        private long id;
        private long time;
        private String type;
        private String data;

        public StoredEvent(long id, long time, String type, String data) {
            this.id = id;
            this.time = time;
            this.type = type;
            this.data = data;
        }

        public long getId() {
            return id;
        }

        public long getTime() {
            return time;
        }

        public String getType() {
            return type;
        }

        public String getData() {
            return data;
        }
    }

    public StoredEvent toStoredEvent() {
        // The type is stored as the enum constant name, for example "PURCHASE", not the wire value
        // "purchase".
        return new StoredEvent(0, this.timestamp.toEpochSeconds(), this.type.name(), this.body);
    }

    static String toRequestUrl(StoredEvent event) {
        TargetInfo targetInfo = TrackerCore.getTargetInfo();
        QueryBuilder query = new QueryBuilder();
        query.append("target", targetInfo.id);
        query.append("lat", targetInfo.limitAdTracking ? "1" : "0");
        // For example, data "type=event&time=5" with target "abc" and no ad-tracking limit becomes
        // "type=event&time=5&target=abc&lat=0". "lat" is never empty, so the trailing "&" always
        // exists to be trimmed.
        return event.getData() + "&" + query.toString();
    }
}
