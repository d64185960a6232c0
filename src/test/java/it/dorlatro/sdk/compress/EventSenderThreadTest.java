package it.dorlatro.sdk.compress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class EventSenderThreadTest {
    private static final String PATH = "/dorlatro/v1/events";
    private StandInServers server;

    @Before
    public void setUp() throws Exception {
        // SessionState.started is static, so it is reset for each test to begin before any start
        // event.
        Field started = SessionState.class.getDeclaredField("started");
        started.setAccessible(true);
        started.set(null, false);
        server = StandInServers.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The threads run one after another, so events are enqueued in the order given.
     */
    private static void run(Thread... threads) throws Exception {
        for (Thread t : threads) {
            t.start();
            t.join(10000);
        }
    }

    /**
     * This waits until request + 1 requests have arrived, then returns event number event from
     * that request's body.
     */
    private JSONObject sent(int request, int event) throws Exception {
        return new JSONArray(server.awaitRequests(PATH, request + 1, 5000).get(request).body).getJSONObject(event);
    }

    private int requestCount() {
        return server.requests(PATH).size();
    }

    @Test
    public void appOpenAndDeepLinkSendStartEvent() throws Exception {
        // An app open, a plain intent and a deep link each count as a start. Each sends its own
        // POST with one event.
        run(new EventSenderThread(), new EventSenderThread(new Intent("game.OPEN")),
                new EventSenderThread(new Intent(Intent.ACTION_VIEW, Uri.parse("mygame://stage/3?from=mail"))));
        assertTrue(SessionState.isStarted());
        for (int i = 0; i < 3; i++) {
            assertEquals("start_event", sent(i, 0).getString("name"));
            assertEquals(1, new JSONArray(server.requests(PATH).get(i).body).length());
        }
        assertTrue(sent(0, 0).has("time"));
        // An intent without data adds no parameters.
        assertFalse(sent(1, 0).has("parameters"));
        JSONObject parameters = sent(2, 0).getJSONObject("parameters");
        // The deep link sits inside a JSON string stored under parameters.parameters.url_scheme.
        assertEquals("mygame://stage/3?from=mail", new JSONObject(parameters.getString("parameters")).getString("url_scheme"));
    }

    @Test
    public void eventsByIdOrNameOnlyAfterStart() throws Exception {
        // Events before the start are dropped, not kept for later.
        run(new EventSenderThread(7), new EventSenderThread("early"));
        assertFalse(SessionState.isStarted());
        run(new EventSenderThread(), new EventSenderThread(7), new EventSenderThread("level_up"));
        // The first body holds only the start event, which confirms that the early events were not
        // kept.
        assertEquals(1, new JSONArray(server.awaitRequests(PATH, 1, 5000).get(0).body).length());
        assertEquals(7, sent(1, 0).getInt("id"));
        assertEquals("level_up", sent(2, 0).getString("name"));
        assertEquals(3, requestCount());
    }

    @Test
    public void payloadAfterStartNullDropped() throws Exception {
        EventPayload payload = new EventPayload("purchase", Collections.singletonMap("item", "sword"));
        // A payload before the start and a null payload are both dropped, which leaves two
        // requests.
        run(new EventSenderThread(payload), new EventSenderThread(), new EventSenderThread((EventPayload) null),
                new EventSenderThread(payload));
        JSONObject event = sent(1, 0);
        assertEquals("purchase", event.getString("name"));
        assertEquals("sword", event.getJSONObject("parameters").getString("item"));
        assertEquals(2, requestCount());
        assertEquals(1, new JSONArray(server.requests(PATH).get(0).body).length());
    }

    @Test
    public void customEventSentWithParametersEmptyOrNullDropped() throws Exception {
        Map<String, Object> parameters = Collections.<String, Object>singletonMap("score", 120);
        // An empty map and null parameters are dropped; only the start, "clear" and id 5 are sent.
        run(new EventSenderThread(), new EventSenderThread("clear", new HashMap()), new EventSenderThread(5, null),
                new EventSenderThread("clear", parameters), new EventSenderThread(5, parameters));
        assertEquals("clear", sent(1, 0).getString("name"));
        assertEquals(120, sent(1, 0).getJSONObject("parameters").getInt("score"));
        assertEquals(5, sent(2, 0).getInt("id"));
        assertEquals(120, sent(2, 0).getJSONObject("parameters").getInt("score"));
        assertEquals(3, requestCount());
    }

    @Test
    public void unreachableServerKeepsEventsUntilNextAppOpen() throws Exception {
        run(new EventSenderThread());
        // The send of "a" fails, so "a" stays queued. "b" is queued without a send because only a
        // forced flush retries. The next start sends a, b and start_event in one request.
        server.stop();
        run(new EventSenderThread("a"));
        server = StandInServers.start();
        run(new EventSenderThread("b"));
        assertEquals(0, requestCount());
        run(new EventSenderThread());
        assertEquals("a", sent(0, 0).getString("name"));
        assertEquals("b", sent(0, 1).getString("name"));
        assertEquals("start_event", sent(0, 2).getString("name"));
        run(new EventSenderThread("c"));
        // The queue was cleared by that send, so "c" goes out alone.
        assertEquals("c", sent(1, 0).getString("name"));
    }
}
