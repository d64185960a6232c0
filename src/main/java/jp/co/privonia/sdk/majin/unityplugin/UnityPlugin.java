/*
 * Unity-facing bridge to PrivoniaMessaging. Most methods post their work to the Android main
 * thread, so calls run there in the order they were made. Setters only change the in-memory style
 * and configuration; initialize later saves them through Preferences and, on the first run only,
 * starts messaging with them. Queries such as isNotificationsEnabled and getRegistrationId run
 * directly on the caller's thread.
 */
package jp.co.privonia.sdk.majin.unityplugin;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.util.Date;

import jp.co.privonia.sdk.messaging.CustomAttribute;
import jp.co.privonia.sdk.messaging.PrivoniaMessaging;

public class UnityPlugin {
    /**
     * Every setter shares this object, and initialize attaches it to configuration before saving.
     */
    private PrivoniaMessaging.Configuration.NotificationStyle style;
    private PrivoniaMessaging.Configuration configuration;

    private UnityPlugin() {
        style = new PrivoniaMessaging.Configuration.NotificationStyle();
        configuration = new PrivoniaMessaging.Configuration();
    }

    /**
     * MAJIN pluginの初期化
     * @param appId MAJINから提供されるアプリケーションID
     */
    public void initialize(final String appId) {
        // Posting keeps this after any setter posted earlier, so settings made before initialize
        // are included in what is saved and used.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The app's Application class must be UnityApplication or a subclass, or this cast
                // fails.
                UnityApplication application = (UnityApplication)UnityPlayer.currentActivity.getApplication();
                Preferences preferences = new Preferences(application.getApplicationContext());

                configuration.setCallback(application);
                configuration.setNotificationStyle(style);

                // The configuration and app ID are saved on every call. A later call therefore
                // updates what UnityApplication loads at the next process start, even though
                // messaging is not initialized again here.
                preferences.saveConfiguration(configuration);
                preferences.setAppId(appId);

                // Only the first call across all launches initializes messaging here. The flag is
                // set afterwards, so later launches go through UnityApplication.onCreate instead.
                if (!preferences.didInitializeCalledInPlugin()) {
                    preferences.setUnityFirstBoot(true);
                    PrivoniaMessaging.initialize(application, appId, configuration);
                    preferences.setInitializeCalledInPlugin(true);
                }
            }
        });
    }

    public void focus() {

    }

    public void dispose() {

    }

    /**
     * Sets flag whether sandbox mode is enabled or not.
     *
     * @param enabled 本番環境への接続であれば false, 検証用環境への接続であれば true
     */
    public void setSandboxMode(final boolean enabled) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Changes only the in-memory configuration, which reaches storage and the SDK only
                // through a later initialize call.
                configuration.setSandboxModeEnabled(enabled);
            }
        });
    }

    /**
     * 通知に表示するタイトルを設定
     * @param notificationTitle 通知に表示したい文字列
     */
    public void setNotificationTitle(final String notificationTitle) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                style.setNotificationTitle(notificationTitle);
                // Re-attaching the same style object keeps configuration pointing at it; the other
                // style setters do the same.
                configuration.setNotificationStyle(style);
            }
        });
    }

    /**
     * 通知のアイコンを設定
     * @param notificationIcon 通知に表示したいアイコン名
     */
    public void setNotificationIcon(final String notificationIcon) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                style.setNotificationIcon(notificationIcon);
                configuration.setNotificationStyle(style);
            }
        });
    }

    /**
     * 通知サマリーに表示する文字列を設定
     * @param summaryText 通知サマリーに表示したい文字列
     */
    public void setSummaryForStackedNotifications(final String summaryText) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                style.setSummaryForStackedNotifications(summaryText);
                configuration.setNotificationStyle(style);
            }
        });
    }

    /**
     * Sets flag whether foreground notification popup view is enabled or not.
     * @param enabled true for foreground popup view enabled, false for disabled.
     */
    public void setNotificationPopupEnabled(final boolean enabled) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                style.setNotificationPopupEnabled(enabled);
                configuration.setNotificationStyle(style);
            }
        });
    }

    /**
     * 通知オプションを設定
     *
     * @param notificationOption NotificationOptionに対応する整数値
     */
    public void setNotificationOption(final int notificationOption) {

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The integer is converted with fromInteger, the same mapping Preferences uses for
                // the stored ordinal.
                style.setNotificationOption(PrivoniaMessaging.Configuration.NotificationOption.fromInteger(notificationOption));
                configuration.setNotificationStyle(style);
            }
        });
    }

    /**
     * 通知受信の有効無効設定
     *
     * @param enabled 有効無効の設定
     */
    public void setNotificationsEnabled(final boolean enabled) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Unlike the other setters, this goes straight to PrivoniaMessaging instead of
                // through configuration.
                PrivoniaMessaging.setNotificationsEnabled(enabled);
            }
        });
    }

    public boolean isNotificationsEnabled() {
        // Runs on the caller's thread, so it may not yet reflect a setNotificationsEnabled call
        // still queued for the main thread.
        return PrivoniaMessaging.isNotificationsEnabled();
    }

    /**
     * 登録IDを取得する
     * @return 登録IDの文字列
     */
    public String getRegistrationId() {
        return PrivoniaMessaging.getRegistrationId();
    }

    /**
     * オーバーレイ表示の権限を要求する
     * @param enabled 説明を表示する場合はtrue
     */
    public void requestOverlayPermission(final boolean enabled) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Uses the activity that is current when the posted task runs, not when the call
                // was made.
                PrivoniaMessaging.requestOverlayPermission(UnityPlayer.currentActivity, enabled);
            }
        });
    }

    public boolean hasOverlayPermission() {
        // Checked synchronously against the current activity.
        return PrivoniaMessaging.hasOverlayPermission(UnityPlayer.currentActivity);
    }

    /**
     * ローカル通知をセットします
     * @param message 表示するメッセージ
     * @param date 通知を表示開始する時間
     * @param notificationId 通知のID
     */
    public void scheduleLocalNotification(final String message, final long date, final String notificationId) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Unity側からはUNIXTime(秒)で渡される
                Context c = UnityPlayer.currentActivity.getApplicationContext();
                // Date takes milliseconds, so the seconds are multiplied by 1000; for example, 90
                // becomes 90000.
                PrivoniaMessaging.scheduleLocalNotification(c, message, new Date(date * 1000), notificationId);
            }
        });
    }

    /**
     * ローカル通知の削除
     * @param notificationId 削除を行う通知のID
     */
    public void cancelLocalNotification(final String notificationId) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                Context c = UnityPlayer.currentActivity.getApplicationContext();
                PrivoniaMessaging.cancelLocalNotification(c, notificationId);
            }
        });
    }

    /**
     * Sends a pageView event.
     * @param pageName name of page.
     */
    public void sendPageView(final String pageName) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                PrivoniaMessaging.sendPageView(pageName);
            }
        });
    }

    /**
     * Sends a custom event.
     * カスタムイベント用データを保持するCustomAttributeクラスを受け取るため、
     * そのクラスに準じた実装/バインドが必要となります。
     * @param params custom Attribute.
     */
    public void sendCustom(final CustomAttribute params) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                PrivoniaMessaging.sendCustom(params);
            }
        });
    }
}
