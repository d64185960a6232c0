/*
 * Gathers the device, app and network attributes that DmpRequest.RequestBuilder copies into each
 * request's query. The app version and package name are read once, in the constructor. Network
 * type, carrier, language and device token are read again on every call, so they reflect the state
 * at the moment a request is built. Any getter that returns null or an empty string makes the
 * query builder leave that parameter out.
 */
package jp.co.privonia.sdk.dmp;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.util.Locale;

import jp.co.privonia.sdk.internal.PrivoniaInternalValues;

class DeviceInfo {
    private Context context;
    private String appVersion;
    private String packageName;
    private String appKey;

    public DeviceInfo(Context context, String appKey) {
        this.context = context;
        // Resolved once here, because the installed version cannot change while this process runs.
        this.appVersion = readAppVersion(context);
        this.packageName = context.getPackageName();
        this.appKey = appKey;
    }

    /**
     * Looks up this app's own package. If the package manager cannot find it, the result stays
     * null. String.valueOf turns a null versionName into the text "null", not into null.
     */
    private String readAppVersion(Context context) {
        String version = null;
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            version = String.valueOf(packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException exception) {
        }
        return version;
    }

    public String getNetworkType() {
        // Without network-state permission the method returns null, so "network" is omitted from
        // the request rather than causing a SecurityException.
        if (this.context.checkCallingOrSelfPermission("android.permission.ACCESS_NETWORK_STATE") == PackageManager.PERMISSION_DENIED) {
            return null;
        }
        ConnectivityManager connectivity = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity == null) {
            return null;
        }
        // If there is no active network, the result is null; otherwise it is the type name
        // reported for the active network.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        return network == null ? null : network.getTypeName();
    }

    public String getCarrier() {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephony.getSimOperator();
    }

    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getDeviceModel() {
        return Build.MODEL;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * Read from shared internal values on each call, so a registration id stored after startup
     * appears in later requests.
     */
    public String getDeviceToken() {
        return PrivoniaInternalValues.getRegistrationId(context);
    }

    public String getSdkVersion() {
        return PrivoniaInternalValues.getVersion();
    }
}
