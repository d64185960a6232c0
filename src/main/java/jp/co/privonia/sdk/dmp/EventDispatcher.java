/*
 * Moves events from an in-memory queue into PayloadStore, then posts the stored payloads to the
 * server on a background Worker thread. enqueue adds to the lock-free queue and starts a worker
 * unless one is already running. Each run converts pending events to payloads, trims the store to
 * 1000 entries, then sends them unless paused. The running flag changes only inside synchronized
 * methods, and onWorkerFinished starts a new run if events arrived meanwhile. pause blocks sending
 * only; events are still converted and persisted.
 */
package jp.co.privonia.sdk.dmp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import jp.co.privonia.sdk.internal.PrivoniaInternalLogger;

/**
 * 蓄積した導入計測・導入後計測イベントをトラッキングサーバーに転送します。
 */
class EventDispatcher {
    private DeviceInfo deviceInfo;
    private ConcurrentLinkedQueue<Event> pending;

    private PayloadStore store;
    private HttpClient httpClient;
    private ConnectivityManager connectivity;
    private static final Object lock = new Object();
    private boolean paused, running;

    class Worker extends Thread {
        /**
         * A 4xx response is logged and the payload deleted, since resending would not help. An IO
         * failure or a 5xx response returns early and keeps the payload for a later run. Any other
         * status, including 2xx and 3xx, deletes it.
         */
        private void sendEvent(DmpRequest.StoredEvent storedEvent) {
            String requestUrl = DmpRequest.toRequestUrl(storedEvent);
            HttpClient.Response response = httpClient.post(ApiUrls.getStoreUrl(), requestUrl);
            if (response.isClientError()) {
                PrivoniaInternalLogger.logWarning(response.getBody());
            } else if (response.isRetryable()) {
                return;
            }
            store.deletePayload(storedEvent.getId());
        }

        void drainPending() {
            int count = 0;
            Event event;

            // count is incremented before the comparison, so the loop stops after the 1001st
            // event. Anything left stays queued, and onWorkerFinished starts another run for it.
            while ((event = pending.poll()) != null) {
                DmpRequest request = new DmpRequest.RequestBuilder().build(event, deviceInfo);
                store.insertPayload(request.toStoredEvent());

                if (++count > 1000) {
                    break;
                }
            }
        }

        void trimStored(List<Long> ids) {
            // Deletes from the front of the id list until 1000 remain; for example, 1005 ids lose
            // their first 5.
            while (ids.size() > 1000) {
                store.deletePayload(ids.get(0));
                ids.remove(0);
            }
        }

        void sendStored(List<Long> ids) {
            // While paused, payloads stay in the store until flush or resume and a later run.
            if (paused) {
                return;
            }
            for (long id : ids) {
                DmpRequest.StoredEvent storedEvent = store.getPayload(id);
                // Connectivity is checked before each send, and the loop ends at the first
                // disconnect. A retryable failure does not stop the loop; it moves on to the next
                // id.
                if (isNetworkConnected()) {
                    sendEvent(storedEvent);
                } else {
                    return;
                }
            }
        }

        @Override
        public void run() {
            try {
                // Draining first means events converted in this run are also among the ids that
                // are trimmed and sent.
                drainPending();
                List<Long> ids = store.getPayloadIds();
                trimStored(ids);
                sendStored(ids);
            } catch (Throwable t) {
                PrivoniaInternalLogger.logError(t);
            } finally {
                // Runs even after an exception, so running is always reset and a later enqueue can
                // start a new worker.
                onWorkerFinished();
            }
        }
    }

    public EventDispatcher(String trackingId, Context context, DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;

        pending = new ConcurrentLinkedQueue<Event>();
        store = new PayloadStore(context);

        // Connect and read timeouts are in milliseconds, so each is 3 seconds.
        httpClient = new HttpClient(trackingId,
                3000,
                3000);
        connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Synchronized with onWorkerFinished, so a check and a start cannot interleave and at most one
     * worker is started per idle period.
     */
    private synchronized void startWorker() {
        if (running) {
            return;
        }
        new Worker().start();
        running = true;
    }

    private synchronized void onWorkerFinished() {
        running = false;
        // Restarts if an event was enqueued while the worker was finishing, because that enqueue
        // saw running still true and returned.
        if (!pending.isEmpty()) {
            startWorker();
        }
    }

    public void pause() {
        paused = true;
    }

    public void enqueue(Event event) {
        pending.add(event);
        startWorker();
    }

    public void resume() {
        paused = false;
    }

    public void flush() {
        // Clears pause first, so the run started here also sends stored payloads.
        resume();
        startWorker();
    }

    private boolean isNetworkConnected() {
        if (connectivity == null) {
            return false;
        }
        NetworkInfo networkInfo = connectivity.getActiveNetworkInfo();
        if (networkInfo == null) {
            return false;
        }
        return networkInfo.isConnected();
    }
}
