/*
 * Holds one scheduled message read from JSON and turns it back into a JSON string with the same
 * five keys.
 */
package jp.co.privonia.sdk.messaging;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

class ScheduledMessage implements Serializable {

    public String label;
    public String scheduleId;
    public long scheduledAt;
    public String message;
    public String action;

    /**
     * Fields are read in order and the first missing key stops the rest. For example, with no
     * "schedule_id", label and scheduledAt are set while scheduleId, message and action stay null.
     * The error is logged, not thrown.
     */
    ScheduledMessage(JSONObject json) {
        try {
            label = json.getString("label");
            scheduledAt = json.getLong("scheduled_at");
            scheduleId = json.getString("schedule_id");
            message = json.getString("message");
            action = json.getString("action");
        } catch (JSONException e) {
            MessagingHelper.logError(e);
        }
    }

    /**
     * Writes the current field values back under their original keys; a put failure is logged and
     * the partly filled object is returned.
     */
    private JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        try {
            json.put("label", label);
            json.put("scheduled_at", scheduledAt);
            json.put("schedule_id", scheduleId);
            json.put("message", message);
            json.put("action", action);
        } catch (JSONException e) {
            MessagingHelper.logError(e);
        }
        return json;
    }

    String toJsonString() {
        return toJsonObject().toString();
    }
}
