package it.dorlatro.sdk.compress;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs exactly one send action, chosen by the constructor used; mode is fixed at construction and
 * read once in run().
 */
public final class EventSenderThread extends Thread {

    private int mode = 0;
    private int id = 0;
    private String name = null;
    private Intent intent = null;
    private Map parameters = null;
    private EventPayload source = null;

    public EventSenderThread() {
        mode = 1;
    }

    public EventSenderThread(int id) {
        mode = 2;
        this.id = id;
    }

    public EventSenderThread(int id, Map parameters) {
        mode = 5;
        this.id = id;
        this.parameters = parameters;
    }

    public EventSenderThread(Intent intent) {
        // A null intent, or one lacking a scheme or data, falls back to a plain app-open, so mode
        // 4 always has intent data to read.
        if (intent == null || intent.getScheme() == null || intent.getData() == null) {
            mode = 1;
        } else {
            mode = 4;
            this.intent = intent;
        }
    }

    public EventSenderThread(EventPayload source) {
        mode = 3;
        this.source = source;
    }

    public EventSenderThread(String name) {
        mode = 2;
        this.name = name;
    }

    public EventSenderThread(String name, Map parameters) {
        mode = 5;
        this.name = name;
        this.parameters = parameters;
    }

    @Override
    public final void run() {

        switch(mode) {

            case 1: // send app open
                // The app-open path flushes with true, while every later event flushes with false.
                EventQueue.enqueue("start_event");
                // Marking the session started here is what lets modes 2, 3 and 5 send later;
                // before any app-open they return without queuing.
                SessionState.markStarted();
                EventQueue.flush(true);

                break;
            case 2: // send event by id or name
                if(!SessionState.isStarted()) {
                    return;
                }

                // An id of 0 means no id, so the name is used instead; if neither is set, nothing
                // is queued.
                if(id != 0) {
                    EventQueue.enqueue(id);
                    EventQueue.flush(false);
                } else if(name != null) {
                    EventQueue.enqueue(name);
                    EventQueue.flush(false);
                }

                break;
            case 3: // send payload

                if(!SessionState.isStarted() || source == null) {
                    return;
                }

                EventQueue.enqueue(source);
                EventQueue.flush(false);

                break;
            case 4: // send deeplink

                // The constructor only sets mode 4 when the intent and its data are non-null.
                String url_scheme = intent.getData().toString();

                Map start_event_parameters = new HashMap();

                // build parameters JSONobject, if any
                if (url_scheme != null && url_scheme.length() > 0) {
                    JSONObject jbaseParameters_start = new JSONObject();

                    try {
                        // The URL is wrapped in a JSON object, and that object's string form is
                        // stored under "parameters".
                        jbaseParameters_start.put("url_scheme", url_scheme);
                        start_event_parameters.put("parameters", jbaseParameters_start.toString());
                    } catch (JSONException e) {
                        // problems building JSONObject for additional parameters
                    }
                }

                EventQueue.enqueue("start_event", start_event_parameters);
                SessionState.markStarted();
                EventQueue.flush(true);

                break;
            case 5: // send custom event
                // A custom event with null or empty parameters is dropped entirely rather than
                // sent bare.
                if(!SessionState.isStarted() || parameters == null || parameters.isEmpty()) {
                    return;
                }

                if(id != 0) {
                    EventQueue.enqueue(id, parameters);
                    EventQueue.flush(false);
                } else if(name != null) {
                    EventQueue.enqueue(name, parameters);
                    EventQueue.flush(false);
                }

                break;
            default:
                break;
        }
    }
}
