/*
 * Hands a runnable to the main looper's queue so it runs later on the UI thread, even when the
 * caller is already on that thread.
 */
package jp.co.privonia.sdk.messaging;

import android.os.Handler;
import android.os.Looper;

class MainThread {

    public static void runOnMainThread(Runnable runnable) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(runnable);
    }
}
