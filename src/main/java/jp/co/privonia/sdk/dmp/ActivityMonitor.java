package jp.co.privonia.sdk.dmp;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.privonia.sdk.internal.PrivoniaInternalLogger;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
class ActivityMonitor implements Application.ActivityLifecycleCallbacks {
    private List<String> activeActivities = Collections.synchronizedList(new ArrayList<String>());
    private boolean started;
    private List<Listener> listeners = new ArrayList<>();


    ActivityMonitor() {
        // The usage-time listener is always registered before any other listener.
        addListener(new UsageTimeListener());
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        try {
            String className = activity.getClass().getName();
            // Entries are class names, so two live instances of one class add two entries, and
            // each stop removes one.
            addActivity(className);
        } catch (Throwable e) {
            PrivoniaInternalLogger.logError(e);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
        try {
            String className = activity.getClass().getName();
            removeActivity(className);
        } catch (Throwable e) {
            PrivoniaInternalLogger.logError(e);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    private synchronized void addActivity(String className) {
        activeActivities.add(className);

        // Only the change from inactive to active fires onActive. Listeners run on a new thread,
        // so the lifecycle callback is not held up by them.
        if (!started) {
            started = true;

            Thread t = new Thread() {
                @Override
                public void run() {
                    try {
                        for (Listener l : listeners) {
                            l.onActive();
                        }
                    } catch (Throwable e) {
                        PrivoniaInternalLogger.logError(e);
                    }
                }
            };

            t.start();
        }
    }

    private synchronized void removeActivity(String className) {
        activeActivities.remove(className);

        // Report inactive only if no activity has been started again within 350 ms.
        final Timer timer = new Timer();

        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // This check takes the same lock as addActivity, so a restart cannot slip between
                // the empty check and clearing started.
                synchronized (ActivityMonitor.this) {
                    if (activeActivities.isEmpty() && started) {
                        started = false;

                        for (Listener l : listeners) {
                            l.onInactive();
                        }
                    }
                }
                // Each stop creates its own Timer, and cancelling it after the single task ends
                // that timer's thread.
                timer.cancel();
            }
        }, 350);
    }


    public interface Listener {
        void onActive();

        void onInactive();
    }

    class UsageTimeListener implements Listener {
        private long startTime;

        @Override
        public void onActive() {
            startTime = System.currentTimeMillis();
            TrackerCore.getEventDispatcher().enqueue(Event.createActive());
        }

        @Override
        public void onInactive() {
            // A startTime of 0 means there was no matching onActive, so a second inactive report
            // is skipped.
            if (startTime == 0) {
                return;
            }

            // For example, active at 10,000 ms and inactive at 25,000 ms gives a usage time of
            // 15,000 ms.
            long usageTime = System.currentTimeMillis() - startTime;
            Event event = Event.createInactive(usageTime);
            TrackerCore.getEventDispatcher().enqueue(event);
            startTime = 0;
        }
    }
}
