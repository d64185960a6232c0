/*
 * Moves tracking events from memory to SQLite and then to the log server, on one background thread
 * at a time. enqueue adds an event to a concurrent in-memory queue and starts a LogSendThread
 * unless one is already running. Each run copies the queue into MessagingLogStore, keeps only the
 * newest 1000 stored rows, and posts them in order while a viewer ID and a network connection are
 * present. The sending flag is shared between callers and the worker under this object's monitor.
 * When a run ends, a new one starts if events arrived during it.
 */
package jp.co.privonia.sdk.messaging;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Pair;

import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import jp.co.privonia.sdk.internal.PrivoniaInternalLogger;

class MessagePoster {

    /**
     * Thread-safe hand-off buffer written by callers of enqueue and polled by the worker; each
     * pair holds an event type code and its JSON body.
     */
    private ConcurrentLinkedQueue<Pair<Integer, String>> logQueue =
            new ConcurrentLinkedQueue<Pair<Integer, String>>();

    private MessagingLogStore messagingLogStore;
    /**
     * True while a LogSendThread is alive; read and written only inside synchronized methods so at
     * most one worker runs.
     */
    private boolean sending;
    private HttpClient httpClient;
    private ConnectivityManager connectivityManager;
    private boolean paused;

    private static final Object LOCK = new Object();

    MessagePoster(Context context) {
        this.messagingLogStore = new MessagingLogStore(context);
        this.httpClient = new HttpClient(1000, 1000);
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Does nothing while a worker is running; that run, or the restart in onSendThreadFinished,
     * picks up whatever is queued.
     */
    private synchronized void startSendThread() {
        if (!sending) {
            String appId = MessagingManager.getConfiguration().getAppId();
            LogSendThread logSendThread = new LogSendThread(appId);
            logSendThread.start();
            sending = true;
        }
    }

    /**
     * Runs in the worker's finally block. Checking the queue under the same lock as
     * startSendThread means an event enqueued near the end of a run still gets a worker.
     */
    private synchronized void onSendThreadFinished() {
        sending = false;
        if (!logQueue.isEmpty()) {
            startSendThread();
        }
    }

    /**
     * False when there is no ConnectivityManager or no active network, so posting stops rather
     * than fails.
     */
    private boolean isNetworkConnected() {
        boolean result = false;
        if (connectivityManager != null) {
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            if (info != null && info.isConnected()) {
                result = true;
            }
        }
        return result;
    }

    /**
     * The event is added before the start attempt so that it is either drained by a running worker
     * or seen by the restart check.
     */
    public void enqueue(int type, String data) {
        logQueue.add(new Pair<Integer, String>(type, data));

        startSendThread();
    }

    private class LogSendThread extends Thread {

        private String url;
        private String viewerId;

        LogSendThread(String appId) {
            this.url = new LogUrlBuilder()
                    .append("/native_sdk")
                    .append("/" + appId)
                    .build();
        }

        /**
         * Builds base URL plus "/" plus viewerId plus an event suffix; a type with no case here
         * adds no suffix.
         */
        private void postLog(long id, int eventType, String json) {
            String url = getUrl() + "/" + viewerId;

            TrackingEvent.EventType type = TrackingEvent.EventType.fromCode(eventType);
            switch (type) {
                case LAUNCH:
                    url += "/launch";
                    break;
                case ATTRIBUTES:
                    url += "/attributes";
                    break;
                case PAGEVIEW:
                    url += "/pageview";
                    break;
            }
            PrivoniaInternalLogger.logDebug("post log url: " + url);
            PrivoniaInternalLogger.logDebug("post log message: " + json);

            HttpClient.HttpResponse response = httpClient.post(url, json);

            if (response.isClientError()) {
                PrivoniaInternalLogger.logWarning(response.getBody());
            }
            // The row is deleted whatever status came back, so only an exception thrown by post
            // leaves it stored for a later run.
            messagingLogStore.deleteLog(id);
        }

        private String getUrl() {
            return url;
        }

        /**
         * Moves at most 1001 entries per call: count goes 0 to 1000 on the inserts and the loop
         * exits when it reaches 1001, or earlier when poll returns null on an empty queue.
         */
        void drainQueue() {
            Pair<Integer, String> log;
            int count = 0;
            do {
                log = logQueue.poll();
                if (log == null) {
                    break;
                }
                messagingLogStore.insertLog(log.first, log.second);
                count++;
            } while (count <= 1000);
        }

        /**
         * The ids come oldest first, so the head is dropped. For example, 1005 ids lose their 5
         * oldest rows. The list is trimmed in place, so postStoredLogs sees only the kept ids.
         */
        void trimStoredLogs(List<Long> ids) {
            while (ids.size() > 1000) {
                messagingLogStore.deleteLog(ids.get(0));
                ids.remove(0);
            }
        }

        void postStoredLogs(List<Long> ids) {
            if (!paused) {
                for (Long id : ids) {
                    // Checked before each post; on disconnect the rest stay stored for the next
                    // run.
                    if (!isNetworkConnected()) {
                        PrivoniaInternalLogger.logDebug("post failed. no internet connection");
                        break;
                    }
                    Pair<Integer, String> log = messagingLogStore.getLogEntry(id);
                    postLog(id, log.first, log.second);
                }
            }
        }

        /**
         * Stored rows are drained and trimmed even without a viewer ID, and they are posted once
         * one exists. Any Throwable is logged so the finally block always clears the sending flag.
         */
        @Override
        public void run() {
            try {
                drainQueue();

                List<Long> ids = messagingLogStore.getAllLogIds();

                trimStoredLogs(ids);

                PreferencesStore info = MessagingManager.getDeviceIdentity();
                viewerId = info.getViewerId();
                if (TextUtils.isEmpty(viewerId)) {
                    PrivoniaInternalLogger.logDebug("post not processed when viewerId is empty");
                } else {
                    postStoredLogs(ids);
                }
            } catch (Throwable throwable) {
                PrivoniaInternalLogger.logError(throwable);
            } finally {
                onSendThreadFinished();
            }
        }
    }

    private static class LogUrlBuilder {

        private StringBuilder url;

        LogUrlBuilder() {
            this.url = new StringBuilder();
            this.url.append("https://log.push-analytics.example/");
        }

        public String build() {
            return url.toString();
        }

        public LogUrlBuilder append(String param) {
            url.append(param);
            return this;
        }
    }
}
