/*
 * Public entry point of the messaging SDK. Each static method forwards to MessagingManager inside
 * a catch-all, so failures are logged and a default value is returned instead of reaching the host
 * app. Configuration carries the setting ID, callback, sandbox and notification switches into
 * initialize, and its NotificationStyle can be saved to and loaded from its own preferences file.
 * NotificationEvent is the read-only value handed to Callback when a notification arrives or opens
 * the app. The notification launch activity is kept in a separate preferences file so receivers
 * can read it through a static call.
 */
package jp.co.privonia.sdk.messaging;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

import jp.co.privonia.sdk.internal.PrivoniaInternalLogger;

import org.json.JSONObject;

/**
 * メッセージングSDK相互操作クラス
 *
 */
public class PrivoniaMessaging {

  /**
   * 通知イベント
   * 
   */
  public static class NotificationEvent {
    /**
     * Set only by the constructor and with no setters, so an event does not change after it is
     * handed to a callback.
     */
    private JSONObject extra;
    private String message;
    private String notificationId;
    private boolean remoteNotification;

    /**
     * id becomes notificationId; the receivers pass the message's messageId here, and extra may be
     * null for local messages.
     */
    public NotificationEvent(String id, String message, JSONObject extra, boolean remoteNotification) {
      this.notificationId = id;
      this.message = message;
      this.extra = extra;
      this.remoteNotification = remoteNotification;
    }

    public JSONObject getExtra() {
      return extra;
    }

    public String getMessage() {
      return message;
    }

    public String getNotificationId() {
      return notificationId;
    }

    public boolean getRemoteNotification() {
      return remoteNotification;
    }

    @Override
    public String toString() {
      // extra is printed through its toString, or as null.
      return "NotificationEvent{" +
              "notificationId='" + notificationId + '\'' +
              ", message='" + message + '\'' +
              ", extra=" + extra +
              ", isRemoteNotification=" + remoteNotification +
              '}';
    }
  }

  /**
   * SDK初期化のパラメータ
   */
  public static class Configuration {
    /**
     * 通知設定
     * 
     */
    public static class NotificationStyle {
      /**
       * Field defaults match the fallbacks in loadStyle, except summaryForStackedNotifications,
       * which starts null here but loads as an empty string.
       */
      private String notificationIcon = "";
      private boolean notificationPopupEnabled = false;
      private NotificationOption notificationOption = NotificationOption.MULTIPLE;
      private String notificationTitle;
      private String summaryForStackedNotifications;

      static NotificationStyle loadStyle(Context context) {
        // saveStyle must use this same preferences file name, or saved styles will not load.
        SharedPreferences preferences = context.getApplicationContext().getSharedPreferences("jp.co.privonia.sdk.messaging.configuration.notificationStyle", Context.MODE_PRIVATE);
        NotificationStyle style = new NotificationStyle();
        style.setNotificationTitle(preferences.getString("notificationTitle", null));
        style.setNotificationIcon(preferences.getString("notificationIcon", ""));
        style.setNotificationPopupEnabled(preferences.getBoolean("notificationPopupEnabled", false));
        // The default is the MULTIPLE name, so a missing key still parses cleanly.
        String optionString = preferences.getString("notificationOption", Configuration.NotificationOption.MULTIPLE.toString());
        Configuration.NotificationOption option = Configuration.NotificationOption.MULTIPLE;
        try {
          // valueOf needs the exact constant name, such as STACK; any other stored text throws and
          // leaves MULTIPLE.
          option = Configuration.NotificationOption.valueOf(optionString);
        } catch (IllegalArgumentException e) {
          PrivoniaInternalLogger.logError(e);
        }
        style.setNotificationOption(option);
        style.setSummaryForStackedNotifications(preferences.getString("summaryForStackedNotifications", ""));
        return style;
      }

      void saveStyle(Context context) {
        SharedPreferences preferences = context.getApplicationContext().getSharedPreferences("jp.co.privonia.sdk.messaging.configuration.notificationStyle", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // Writes the five keys loadStyle reads; a null value given to putString removes that key,
        // so the default is read back next time.
        editor.putString("notificationTitle", getNotificationTitle());
        editor.putString("notificationIcon", getNotificationIcon());
        editor.putBoolean("notificationPopupEnabled", isNotificationPopupEnabled());
        editor.putString("notificationOption", getNotificationOption().toString());
        editor.putString("summaryForStackedNotifications", getSummaryForStackedNotifications());
        // apply writes to disk asynchronously, but the in-memory preferences see the new values at
        // once.
        editor.apply();
      }

      public String getNotificationIcon() {
        return notificationIcon;
      }

      public NotificationOption getNotificationOption() {
        return notificationOption;
      }

      public String getNotificationTitle() {
        return notificationTitle;
      }

      public String getSummaryForStackedNotifications() {
        return summaryForStackedNotifications;
      }

      public boolean isNotificationPopupEnabled() {
        return notificationPopupEnabled;
      }

      /**
       * Each style setter returns this so calls can be chained.
       */
      public NotificationStyle setNotificationIcon(String notificationIcon) {
        this.notificationIcon = notificationIcon;
        return this;
      }

      public NotificationStyle setNotificationOption(NotificationOption option) {
        notificationOption = option;
        return this;
      }

      public NotificationStyle setNotificationPopupEnabled(boolean popupEnabled) {
        notificationPopupEnabled = popupEnabled;
        return this;
      }

      public NotificationStyle setNotificationTitle(String notificationTitle) {
        this.notificationTitle = notificationTitle;
        return this;
      }

      public NotificationStyle setSummaryForStackedNotifications(String summaryForStackedNotifications) {
        this.summaryForStackedNotifications = summaryForStackedNotifications;
        return this;
      }
    }

    /**
     * 通知の表示方法
     * 
     */
    public enum NotificationOption {
      /**
       * 通知数を表示するが、各通知へのアクセア不可
       */
      NONE,
      /**
       * 通知をそれぞれ個別に表示
       */
      MULTIPLE,
      /**
       * 通知を上書きする
       */
      OVERWRITE,
      /**
       * 通知を一つの集合として表示
       */
      STACK;

      /**
       * 数値から変換
       * @param i 変換対象数値
       * @return 変換後の値
       */
      public static NotificationOption fromInteger(int i) {
        NotificationOption option;
        // Integers follow declaration order, 0 for NONE up to 3 for STACK; anything else, such as
        // 4 or -1, gives NONE rather than the MULTIPLE default used elsewhere.
        switch (i) {
          case 0:
            option = NONE;
            break;
          case 1:
            option = MULTIPLE;
            break;
          case 2:
            option = OVERWRITE;
            break;
          case 3:
            option = STACK;
            break;
          default:
            option = NONE;
            break;
        }
        return option;
      }
    }

    /**
     * Overwritten by initialize with the setting ID, so any earlier setAppId value is lost.
     */
    private String appId;
    private Callback callback;
    /**
     * Defaults are a fresh NotificationStyle, sandbox off and notifications on.
     */
    private NotificationStyle notificationStyle = new NotificationStyle();
    private boolean sandboxModeEnabled = false;
    private boolean notificationEnabled = true;

    /**
     * 通知アクションクラス取得
     * @param context アプリケーションコンテキスト
     * @return 通知アクションクラス
     */
    public static String getNotificationLaunchActivity(Context context) {
      SharedPreferences preferences = context.getApplicationContext().getSharedPreferences("jp.co.privonia.sdk.messaging.configuration", Context.MODE_PRIVATE);
      // Empty string when never set; LaunchActionReceiver then opens the package's launcher
      // activity.
      return preferences.getString("notificationActivityName", "");
    }

    /**
     * 通知アクションクラスの設定
     * @param context アプリケーションコンテキスト
     * @param clazz 通知アクションクラス
     */
    public static void setNotificationLaunchActivity(Context context, Class<? extends Activity> clazz) {
      // The fully qualified name is stored so Class.forName can rebuild the class later; a renamed
      // or removed class makes that lookup fail.
      String name = clazz.getName();
      SharedPreferences preferences = context.getApplicationContext().getSharedPreferences("jp.co.privonia.sdk.messaging.configuration", Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = preferences.edit();
      editor.putString("notificationActivityName", name);
      editor.apply();
    }

    /**
     * 設定獲得
     * @return 設定
     */
    public String getAppId() {
      return appId;
    }

    /**
     * Callback獲得
     * @return 通知Callback
     */
    public Callback getCallback() {
      return callback;
    }

    /**
     * 通知設定獲得
     * @return 通知設定
     */
    public NotificationStyle getNotificationStyle() {
      return notificationStyle;
    }

    /**
     * 通知の状態獲得
     * @return 通知有効
     */
    public boolean isNotificationEnabled() {
      return notificationEnabled;
    }

    /**
     * Sandboxモード
     * @return Sandboxモード
     */
    public boolean isSandboxModeEnabled() {
      return sandboxModeEnabled;
    }

    /**
     * 設定
     * @param appId 設定
     * @return 設定
     */
    public Configuration setAppId(String appId) {
      this.appId = appId;
      return this;
    }

    /**
     * Callback設置
     * @param callback Callback
     */
    public void setCallback(Callback callback) {
      // Unlike the other setters this one returns nothing, so it cannot be chained.
      this.callback = callback;
    }

    /**
     * 通知有効設置
     * @param enabled 通知有効
     * @return 通知有効
     */
    public Configuration setNotificationEnabled(boolean enabled) {
      notificationEnabled = enabled;
      return this;
    }

    /**
     * 通知設定
     * @param notificationStyle 通知設定
     * @return 通知設定
     */
    public Configuration setNotificationStyle(NotificationStyle notificationStyle) {
      // Keeps the given instance itself, so later changes to that style object remain visible
      // here.
      this.notificationStyle = notificationStyle;
      return this;
    }

    /**
     * Sandboxモード
     * @param enabled Sandboxモード
     * @return 設定
     */
    public Configuration setSandboxModeEnabled(boolean enabled) {
      sandboxModeEnabled = enabled;
      return this;
    }
  }

  /**
   * 通知Callback
   *
   */
  public interface Callback {
    /**
     * 通知からアプリ起動
     * @param notificationEvent 通知イベント
     */
    void onLaunchFromNotification(NotificationEvent notificationEvent);

    /**
     * 通知受信
     * @param notificationEvent 通知イベント
     * @param appInBackground appバックグラウンドなのか
     */
    void onReceiveNotification(NotificationEvent notificationEvent, boolean appInBackground);

    /**
     * プッシュ受信登録成功
     */
    void onRegisterPush();

    /**
     * ユーザー登録
     */
    void onRegisterUser();
  }

  /**
   * ローカル通知キャンセル
   * @param context アプリケーションコンテキスト
   * @param scheduleIdString Scheduled ID
   */
  public static void cancelLocalNotification(Context context, String scheduleIdString) {
    try {
      // Any Throwable, errors included, is logged and swallowed so the call never fails in the
      // host app.
      MessagingManager.cancelScheduledNotification(context, scheduleIdString);
    } catch (Throwable e) {
      MessagingHelper.logError(e);
    }
  }

  /**
   * プッシュ受信のID獲得
   * @return プッシュ受信のID
   */
  public static String getRegistrationId() {
    String registrationId = "";
    try {
      // Returns an empty string when the lookup throws; a value from getToken is passed through as
      // is.
      registrationId = MessagingManager.getToken();
    } catch (Throwable e) {
      MessagingHelper.logError(e);
    }
    return registrationId;
  }

  /**
   * Android 6.0 以降のオーバレイの権限
   * @param activity アプリケーションActivity
   * @return オーバレイの権限
   */
  public static boolean hasOverlayPermission(Activity activity) {
    boolean permission = true;
    try {
      // Defaults to true when the check throws.
      permission = MessagingManager.canDrawOverlays(activity);
    } catch (Throwable e) {
      MessagingHelper.logError(e);
    }
    return permission;
  }

  /**
   * メッセージングSDK初期化チェック
   * @param application アプリケーションApplication
   * @param settingId 設定ID
   */
  public static void initialize(Application application, String settingId) {
    try {
      // Uses a default Configuration: notifications on, sandbox off, style MULTIPLE and no
      // callback.
      initialize(application, settingId, new Configuration());
    } catch (Throwable e) {
      MessagingHelper.logError(e);
    }
  }

  /**
   * メッセージングSDK初期化
   * @param application アプリケーションApplication
   * @param settingId 設定ID
   * @param configuration メッセージングSDK設定
   */
  public static void initialize(Application application, String settingId, Configuration configuration) {
    try {
      // The helper is set up with the application first; settingId then replaces any app ID
      // already on configuration before the manager is initialized with it.
      MessagingHelper.init(application);
      configuration.setAppId(settingId);
      MessagingManager.initialize(application, configuration);
    } catch (Throwable e) {
      MessagingHelper.logError(e);
    }
  }

  /**
   * 通知の状態獲得
   * @return 通知の状態
   */
  public static boolean isNotificationsEnabled() {
    boolean isNotificationEnabled = false;
    try {
      // Reports false when the check throws.
      isNotificationEnabled = MessagingManager.isNotificationEnabled();
    } catch (Throwable e) {
      MessagingHelper.logError(e);
    }
    return isNotificationEnabled;
  }

  /**
   * Android 6.0 以降のオーバレイの権限要求
   * @param activity アプリケーションActivity
   * @param showMessage 権限リクエスト時にメッセージを出すかどうか
   */
  public static void requestOverlayPermission(Activity activity, boolean showMessage) {
    try {
      // showMessage is passed through and decides whether a message accompanies the request.
      MessagingManager.requestOverlayPermission(activity, showMessage);
    } catch (Throwable e) {
      MessagingHelper.logError(e);
    }
  }

  /**
   * ローカル通知スケジュール
   * @param context アプリケーションコンテキスト
   * @param message 通知メッセージ
   * @param date スケジュールの時間
   * @param scheduleIdString Scheduled ID
   */
  public static void scheduleLocalNotification(Context context, String message, Date date, String scheduleIdString) {
    try {
      // Errors here are logged through MessagingHelper, while sendCustom and sendPageView log
      // through PrivoniaInternalLogger.
      MessagingManager.scheduleLocalNotification(context, message, date, scheduleIdString);
    } catch (Throwable e) {
      MessagingHelper.logError(e);
    }
  }

  /**
   * 属性を追加する
   * 
   * <pre><code>
   * CustomAttribute customAttribute = new CustomAttribute();
   * customAttribute.setInteger(&quot;p_age&quot;, 1);
   * customAttribute.setString(&quot;p_name&quot;, &quot;sample&quot;);
   * PrivoniaMessaging.sendCustom(customAttribute);
   * </code></pre>
   * 
   * @param customAttribute カスタム属性
   */
  public static void sendCustom(CustomAttribute customAttribute) {
    try {
      // Forwards the attribute object as given; exceptions are logged and swallowed.
      MessagingManager.sendCustomAttribute(customAttribute);
    } catch (Throwable e) {
      PrivoniaInternalLogger.logError(e);
    }
  }

  /**
   * 画面のトラッキングAPI
   * 
   * @param screenName 画面名
   */
  public static void sendPageView(String screenName) {
    try {
      // screenName is forwarded unchanged to trackScreen.
      MessagingManager.trackScreen(screenName);
    } catch (Throwable e) {
      PrivoniaInternalLogger.logError(e);
    }
  }

  /**
   * 通知状態設置
   * @param enabled 有効
   */
  public static void setNotificationsEnabled(boolean enabled) {
    try {
      // Changes the setting on the manager at run time, apart from the Configuration flag used at
      // initialize.
      MessagingManager.setNotificationEnabled(enabled);
    } catch (Throwable e) {
      MessagingHelper.logError(e);
    }
  }

}
