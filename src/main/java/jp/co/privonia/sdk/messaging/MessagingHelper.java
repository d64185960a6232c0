/*
 * Caches the app's package name and version code at init, and forwards error logging to the
 * internal logger.
 */
package jp.co.privonia.sdk.messaging;

import android.content.Context;
import android.content.pm.PackageManager;

import jp.co.privonia.sdk.internal.PrivoniaInternalLogger;

class MessagingHelper {

    private static String packageName;

    private static int versionCode;

    private static final MessagingHelper instance = new MessagingHelper();

    public static void init(Context context) {
        packageName = context.getPackageName();
        try {
            versionCode = context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            PrivoniaInternalLogger.logError(e);
        }
    }

    public static void logError(Throwable error) {
        PrivoniaInternalLogger.logError(error);
    }
}
