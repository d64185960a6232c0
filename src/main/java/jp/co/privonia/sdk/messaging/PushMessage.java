/*
 * Parses push notification data, given as a JSON string or a key-value map, into plain fields.
 * Only "message" is required: any missing optional key becomes "". Failures to parse surface as
 * IllegalStateException with the input attached.
 */
package jp.co.privonia.sdk.messaging;

import android.text.TextUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class PushMessage implements Cloneable {

    String original;
    String thumbnailUrl;
    int notificationId;
    String messageId;
    String viewerId;
    String extra;
    String body;
    String url;
    String label;
    String dialog;
    String scheduleId;

    PushMessage(String data) {
        original = data;
        try {
            // Malformed JSON or a missing "message" key throws JSONException, which is rethrown as
            // IllegalStateException.
            JSONObject json = new JSONObject(data);
            parseFields(json);
        } catch (JSONException e) {
            throw new IllegalStateException("Invalid notification data:" + data, e);
        }
    }

    /**
     * Map values are stored as strings in a JSONObject, and that object's text becomes original,
     * so both constructors share parseFields.
     */
    PushMessage(Map<String, String> data) {
        try {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, String> entry : data.entrySet()) {
                json.put(entry.getKey(), entry.getValue());
            }
            original = json.toString();
            parseFields(json);
        } catch (JSONException e) {
            throw new IllegalStateException("Invalid notification map:" + data.toString(), e);
        }
    }

    private void parseFields(JSONObject json) throws JSONException {
        thumbnailUrl = json.optString("thumbnail", "");
        // Uses message_id when the key is present, even if empty, and otherwise falls back to
        // schedule_id.
        messageId = json.has("message_id") ? json.optString("message_id", "") : json.optString("schedule_id", "");
        viewerId = json.optString("viewer_id", "");
        extra = json.optString("extra", "");
        body = json.getString("message");
        url = json.optString("url", "");
        label = json.optString("label", "");
        dialog = json.optString("dialog", "");
        scheduleId = json.optString("schedule_id", "");
    }

    /**
     * Returns 0 for an empty or non-numeric ID or one beyond int range: "42" gives 42, "abc" gives
     * 0.
     */
    public int getScheduleIdInt() {
        if (scheduleId == null || scheduleId.isEmpty()) {
            return 0;
        } else {
            try {
                return Integer.parseInt(scheduleId);
            } catch (NumberFormatException e) {
                return 0;
            }
        }
    }

    /**
     * Shallow field copy through Object.clone. Returns null, after logging, if cloning throws.
     * notificationId is set by neither constructor, so it stays 0 unless assigned elsewhere.
     */
    public PushMessage copy() {
        try {
            return (PushMessage) super.clone();
        } catch (Throwable t) {
            MessagingHelper.logError(t);
        }
        return null;
    }

    JSONObject getExtraJson() {
        if (!TextUtils.isEmpty(extra)) {
            try {
                return new JSONObject(extra);
            } catch (Throwable t) {
                MessagingHelper.logError(t);
            }
        }
        return null;
    }

    /**
     * Delegates to copy, which calls Object.clone directly, so there is no recursion.
     */
    @Override
    public Object clone() {
        return copy();
    }

    @Override
    public String toString() {
        return "Message{" +
                "original='" + original + '\'' +
                ", thumbnailUrl='" + thumbnailUrl + '\'' +
                ", notificationId=" + notificationId +
                ", id='" + messageId + '\'' +
                ", viewerId='" + viewerId + '\'' +
                ", extra='" + extra + '\'' +
                ", body='" + body + '\'' +
                ", url='" + url + '\'' +
                ", label='" + label + '\'' +
                ", dialog='" + dialog + '\'' +
                ", scheduleId='" + scheduleId + '\'' +
                '}';
    }
}
