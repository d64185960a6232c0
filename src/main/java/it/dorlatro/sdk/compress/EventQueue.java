package it.dorlatro.sdk.compress;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The queue is static and shared by every sender thread. add and flush lock the class, so a flush
 * never sees an event that is only half added.
 */
final class EventQueue {

    private static final String EVENTS_URL = "https://tracking.dorlatro.it/dorlatro/v1/events";

    private static final List<JSONObject> queue = new ArrayList<JSONObject>();
    private static boolean lastSendFailed = false;

    static void enqueue(String name) {
        add("name", name, null);
    }

    static void enqueue(int id) {
        add("id", id, null);
    }

    static void enqueue(EventPayload payload) {
        add("name", payload.name, payload.parameters);
    }

    static void enqueue(String name, Map parameters) {
        add("name", name, parameters);
    }

    static void enqueue(int id, Map parameters) {
        add("id", id, parameters);
    }

    private static synchronized void add(String key, Object value, Map parameters) {
        JSONObject event = new JSONObject();
        try {
            event.put(key, value);
            if (parameters != null) {
                event.put("parameters", new JSONObject(parameters));
            }
            event.put("time", System.currentTimeMillis());
        } catch (JSONException e) {
            // An event that cannot be turned into JSON is dropped without notice.
            return;
        }
        queue.add(event);
    }

    // sends all queued events in one POST; after a failed send only a forced flush tries again
    static synchronized void flush(boolean force) {
        // An empty queue is never sent. After a failed send, only a forced flush tries again.
        if (queue.isEmpty() || (lastSendFailed && !force)) {
            return;
        }
        // This is set before the attempt, so every way out without a 2xx response leaves the queue
        // marked as failed.
        lastSendFailed = true;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(EVENTS_URL).openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setDoOutput(true);
            try (OutputStream out = conn.getOutputStream()) {
                // The whole queue goes out as one JSON array in the order the events were added,
                // for example [{"name":"a","time":...},{"id":7,"time":...}].
                out.write(new JSONArray(queue).toString().getBytes("UTF-8"));
            }
            int code = conn.getResponseCode();
            // A non-2xx response keeps every event and leaves lastSendFailed true.
            if (code >= 200 && code < 300) {
                queue.clear();
                lastSendFailed = false;
            }
        } catch (IOException e) {
            // events stay queued until the next forced flush
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
