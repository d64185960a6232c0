/*
 * Holds device details used for tracking: the app version read once from the package manager, the
 * OS release text, and the advertising ID info. The advertising ID info is only ever filled by
 * background threads calling AdvertisingIdClient. The constructor opens a private preferences file
 * and starts the first lookup, so advertisingIdInfo stays null until that thread succeeds. The
 * last saved ID is kept under prev_atid so callers can compare it with the current one.
 */
package jp.co.privonia.sdk.messaging;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * 広告IDデータ
 *
 */

class AdTrackingStore {

  private Context context;
  private SharedPreferences prefs;
  private SharedPreferences.Editor prefsEditor;

  private String appVersion;
  private AdvertisingIdClient.Info advertisingIdInfo;

  @SuppressLint("CommitPrefEdits")
  AdTrackingStore(Context context) {
    this.context = context;
    prefs = this.context.getSharedPreferences("jp.co.privonia.sdk.messaging.atid", Context.MODE_PRIVATE);
    // One editor is created here and reused by savePreviousAtid for every later write.
    prefsEditor = prefs.edit();
    initialize(this.context);
  }

  private void initialize(Context context) {
    final Context appContext = context.getApplicationContext();
    try {
      PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      // String.valueOf turns a null versionName into the text "null"; any failure leaves an empty
      // string instead.
      appVersion = String.valueOf(info.versionName);
    } catch (Throwable t) {
      appVersion = "";
    }
    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(appContext.getApplicationContext());
          if (info != null) advertisingIdInfo = info;
        } catch (Exception e) {
          MessagingHelper.logError(e);
        }
      }
    }).start();
  }

  String getAppVersion() {
    return appVersion;
  }

  String getOsVersion() {
    return "Android_" + Build.VERSION.RELEASE;
  }

  /**
   * Returns the cached value at once, before the new thread finishes, so a refreshed result is
   * seen only by later calls. Null comes back until some lookup has succeeded.
   */
  AdvertisingIdClient.Info fetchAdvertisingIdInfo() {
    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context.getApplicationContext());
          if (info != null) {
            advertisingIdInfo = info;
          }
        } catch (Exception e) {
          MessagingHelper.logError(e);
        }
      }
    }).start();
    return advertisingIdInfo;
  }

  String getPreviousAtid() {
    return prefs.getString("prev_atid", "");
  }

  void savePreviousAtid() {
    // Reads advertisingIdInfo directly, so a lookup must have completed before this is called.
    prefsEditor.putString("prev_atid", advertisingIdInfo.getId());
    prefsEditor.apply();
  }
}
