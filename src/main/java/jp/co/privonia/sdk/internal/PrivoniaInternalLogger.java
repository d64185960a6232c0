/*
 * Writes the SDK's warnings and errors to the Android log under one tag, putting fixed text in
 * place of null input, and drops debug messages.
 */
package jp.co.privonia.sdk.internal;

import android.util.Log;

public class PrivoniaInternalLogger {
    private static final String TAG = "Privonia-SDK";

    public static void logWarning(String message) {
        if (message == null) {
            message = "";
        }
        Log.w(TAG, message);
    }

    // Debug output is disabled.
    public static void logDebug(String message) {
    }

    public static void logError(Throwable throwable) {
        if (throwable == null) {
            Log.e(TAG, "unexpected error");
            return;
        }

        // A throwable can carry no message, so a fixed word is logged with the stack trace
        // instead.
        String message = throwable.getMessage();
        if (message == null) {
            message = "error";
        }
        Log.e(TAG, message, throwable);
    }
}
