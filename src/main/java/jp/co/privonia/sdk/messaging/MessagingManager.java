/*
 * Holds the SDK's messaging state in one private singleton and exposes it through static methods.
 * initialize, or restoreConfiguration at app start, applies a Configuration, creates the
 * preference and helper stores, and mirrors the configuration into preferences. Most other methods
 * read those fields, so one of these two must run first. Each local notification is an
 * AlarmManager broadcast whose request code comes from a persisted counter; the JSON envelope
 * holding that code is saved per group, so a later call can find and cancel the alarm. Tracking
 * events and tasks run on new threads that poll for a configuration for about ten seconds before
 * giving up.
 */
package jp.co.privonia.sdk.messaging;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

import jp.co.privonia.sdk.internal.PrivoniaInternalLogger;
import jp.co.privonia.sdk.internal.PrivoniaInternalValues;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages and coordinates the core messaging services of the SDK.
 * <p>
 * This class provides static methods to register callbacks, configure settings,
 * and utilities for displaying notifications.
 * It acts as a facade to internal components like {@link PreferenceStore}, {@link PopupManager}, and {@link Notifications}.
 */
class MessagingManager {
    /**
     * Created eagerly; its fields hold all state that the static methods share.
     */
    private static final MessagingManager instance = new MessagingManager();

    /**
     * Of type PreferencesStore, which differs from preferenceStore below; getToken reads its
     * registration id.
     */
    private PreferencesStore deviceIdentity;

    private PreferenceStore preferenceStore;

    private MessagePoster messagePoster;

    private AdTrackingStore adTrackingStore;

    private PrivoniaMessaging.Configuration configuration;
    private PrivoniaMessaging.Callback callback;
    private ForegroundTracker lifecycleCallbacks;
    private PopupManager popupNotifier;
    private String sdkVersion;
    /**
     * Set by pause and cleared by resume; this class reads it only in isPaused.
     */
    private boolean paused;

    private MessagingManager() {
        // nothing to do
    }

    /**
     * デバイスマジンに画面オーバーレイの権限をリクエストする
     * @param activity 現在のアクテビティ
     * @param showMessage 権限リクエスト時にメッセージを出すかどうか。(Android 6.0以降)
     */
    @SuppressLint("NewApi")
    static void requestOverlayPermission(final Activity activity, boolean showMessage) {
        try {
            // Before Android 6.0 there is no runtime overlay grant to request, so the method
            // returns early, as it does when the grant is already held.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(activity)) return;
            final Context context = activity.getApplicationContext();
            if (showMessage) {
                final String message = ResourceHelper.getString(context, "jp_co_privonia_messaging_sdk_req_overlays");
                // The toast is posted to the main thread because this method may be called from
                // another thread.
                MainThread.runOnMainThread(new SafeTask() {
                    @Override
                    public void execute() {
                        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                    }
                });
            }
            // Opens the system settings page for this app's overlay permission; the activity's
            // onActivityResult later receives request code 1.
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + context.getPackageName()));
            activity.startActivityForResult(intent, 1);
        } catch (Throwable e) {
            // Any failure, such as a missing string resource, is logged and not passed on to the
            // caller.
            MessagingHelper.logError(e);
        }
    }

    static void initialize(Application application, PrivoniaMessaging.Configuration configuration) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            throw new UnsupportedOperationException("Privonia SDK does not support under Android 2.3.3");
        }
        Context context = application.getApplicationContext();
        // Must run first: it creates preferenceStore if needed, and both resetFirebaseInstance and
        // syncConfigurationToStore dereference it.
        applyConfiguration(context, configuration);
        resetFirebaseInstance();

        // Activity lifecycle callbacks exist from API 14 onward; without a tracker,
        // isAppInBackground always reports true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            instance.lifecycleCallbacks = new ForegroundTracker();
            application.registerActivityLifecycleCallbacks(instance.lifecycleCallbacks);
        }

        // Persists the configuration so that restoreConfiguration can rebuild it in a later
        // process.
        syncConfigurationToStore();
    }

    /**
     * ストアから設定情報を復帰する
     * アプリ起動時
     * @param context コンテキスト
     */
    static void restoreConfiguration(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            throw new UnsupportedOperationException("Privonia SDK does not support under Android 2.3.3");
        }
        // The store is replaced every time, so applyConfiguration below reuses this one and does
        // not create another.
        instance.preferenceStore = new PreferenceStore(context);
        // If initialize already ran in this process, the live configuration is written to the
        // store rather than read back from it.
        if (isConfigured()) {
            // isVersionUpdateNeeded is true when the saved configuration comes from a version
            // older than 1.0.4; in that case nothing is written or restored.
            if (!isVersionUpdateNeeded("MA_1.0.4")) {
                syncConfigurationToStore();
            }
        } else {
            if (!isVersionUpdateNeeded("MA_1.0.4")) {
                PrivoniaMessaging.Configuration.NotificationStyle notificationStyle
                        = new PrivoniaMessaging.Configuration.NotificationStyle();
                notificationStyle.setSummaryForStackedNotifications(
                        instance.preferenceStore.getSummaryForStackedNotifications());
                notificationStyle.setNotificationPopupEnabled(
                        instance.preferenceStore.isNotificationPopupEnabled());
                notificationStyle.setNotificationOption(instance.preferenceStore.getNotificationOption());
                notificationStyle.setNotificationTitle(instance.preferenceStore.getNotificationTitle());
                notificationStyle.setNotificationIcon(instance.preferenceStore.getNotificationIcon());

                // The rebuilt configuration is assembled only from stored values, so fields the
                // store does not keep, such as the callback, keep Configuration's own defaults.
                PrivoniaMessaging.Configuration configuration = new PrivoniaMessaging.Configuration();
                configuration.setNotificationStyle(notificationStyle);
                configuration.setNotificationEnabled(instance.preferenceStore.isNotificationEnabled());
                configuration.setAppId(instance.preferenceStore.getAppId());
                configuration.setSandboxModeEnabled(instance.preferenceStore.isSandboxModeEnabled());

                applyConfiguration(context, configuration);
            }
        }
    }

    /**
     * ローカル通知をスケジュールする
     * @param context コンテキスト
     * @param message メッセージ
     * @param date 日時
     * @param group スケジュールグループ
     */
    static void scheduleLocalNotification(Context context, String message, Date date, String group) {
        // While notifications are disabled in preferences, nothing is scheduled and any existing
        // alarm for the group is left as is.
        if(!isNotificationEnabled()) return;
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        JSONObject envp = new JSONObject();

        // Cancelling first means each group holds at most one pending alarm; a new call replaces
        // the earlier one.
        cancelScheduledNotification(context, group);

        int intentId = nextIntentId();

        try {
            envp.put("label", group);
            // Stored in seconds, while the alarm below uses milliseconds.
            envp.put("scheduled_at", date.getTime() / 1000);
            envp.put("schedule_id", UUID.randomUUID().toString());
            envp.put("message", message);
            envp.put("action", "schedule");
            envp.put("intent_id", intentId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ScheduledMessage notification = new ScheduledMessage(envp);
        Bundle bundle = new Bundle();
        bundle.putSerializable("envelop", notification);

        Intent intent = new Intent(context, LocalNotificationReceiver.class);
        // This action must match the one cancelScheduledNotification builds, because PendingIntent
        // matching compares action, component and request code but ignores extras.
        intent.setAction("jp.co.privonia.sdk.push.action.local_send");
        intent.putExtra("message", message);
        intent.putExtra("envelop", bundle);

        // FLAG_CANCEL_CURRENT drops any existing PendingIntent with the same request code, so the
        // new extras take effect.
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                intentId, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        // From KitKat, set() may be deferred and batched, so setExact is used to keep the
        // requested time; RTC_WAKEUP wakes the device at that wall-clock time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, date.getTime(), pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, date.getTime(), pendingIntent);
        }

        // cancelScheduledNotification later reads this envelope, with its intent_id, for the same
        // group.
        instance.preferenceStore.saveLocalNotificationEnvelop(envp.toString(), group);
    }

    /**
     * 設定情報をマネージャーに反映する
     * @param context コンテキスト
     * @param configuration 設定情報
     */
    private static void applyConfiguration(Context context, PrivoniaMessaging.Configuration configuration) {
        // The style is saved immediately because showNotification loads it from storage, not from
        // this instance.
        configuration.getNotificationStyle().saveStyle(context.getApplicationContext());

        instance.configuration = configuration;
        instance.callback = configuration.getCallback();

        // A store already created by restoreConfiguration is kept.
        if(instance.preferenceStore == null)
            instance.preferenceStore = new PreferenceStore(context);
        instance.deviceIdentity = new PreferencesStore(context);
        instance.adTrackingStore = new AdTrackingStore(context);
        instance.messagePoster = new MessagePoster(context);

        // The persisted switch overrides the flag passed in, so a choice made through
        // setNotificationEnabled survives re-initialization; syncConfigurationToStore then writes
        // that same value back.
        boolean notificationEnabled = instance.preferenceStore.isNotificationEnabled();
        instance.configuration.setNotificationEnabled(notificationEnabled);
        instance.sdkVersion = PrivoniaInternalValues.getVersion();
    }

    /**
     * プッシュ通知を表示します。
     * @param context コンテキスト。
     * @param message プッシュメッセージ
     * @param fromLocalPush ローカルプッシュかどうか
     */
    static void showNotification(Context context, PushMessage message, boolean fromLocalPush) {
        // The style comes from what applyConfiguration saved, not from the in-memory
        // configuration.
        PrivoniaMessaging.Configuration.NotificationStyle notificationStyle
                = PrivoniaMessaging.Configuration.NotificationStyle.loadStyle(context.getApplicationContext());

        // With NONE the status-bar notification is skipped, but a popup can still appear below.
        if (notificationStyle.getNotificationOption() != PrivoniaMessaging.Configuration.NotificationOption.NONE) {
            Notifications.NotifierFactory factory = new Notifications.NotifierFactory(
                    context.getApplicationContext(), notificationStyle);

            final Notifications.BaseNotification baseNotification = factory.createNotifier();
            baseNotification.show(message, fromLocalPush);
        }

        // A popup appears only when the tracker reports background, or when no tracker was
        // registered.
        if (notificationStyle.isNotificationPopupEnabled() && isAppInBackground()) {
            // Created on first use and reused afterwards, so dismissPopup can reach the popups it
            // showed.
            if (instance.popupNotifier == null) {
                instance.popupNotifier = new PopupManager(context.getApplicationContext());
            }
            instance.popupNotifier.showPopup(message, fromLocalPush);
        }
    }

    /**
     * スクリーントラッキングイベントを送信する。
     * @param screenName スクリーンの名前
     */
    static void trackScreen(final String screenName) {
        HashMap<String, Object> params = new HashMap<String, Object>() {
            {
                put("screen", screenName);
            }
        };
        // A screen view is sent as a PAGEVIEW event whose only parameter is screen.
        TrackingEvent eventData = new TrackingEvent(TrackingEvent.EventType.PAGEVIEW, params);
        sendEvent(eventData);
    }

    /**
     * カスタム属性を送信する。
     * @param customAttribute カスタム属性
     */
    static void sendCustomAttribute(CustomAttribute customAttribute) {
        TrackingEvent eventData = new TrackingEvent(customAttribute);
        sendEvent(eventData);
    }

    /**
     * Runs task.start on a background thread once a configuration exists; if none appears within
     * about ten seconds, the task is dropped with a debug log.
     */
    static void sendTask(final RegistrationHandler task) {
        ActionDispatcher.runWhenReady(new SafeTask() {
            @Override
            public void execute() {
                task.start();
            }
        });
    }

    /**
     * トラキング情報を送信する。
     * @param eventData トラッキングイベント
     */
    static void sendEvent(final TrackingEvent eventData) {
        // Same readiness wait as sendTask, so events sent before initialization are either delayed
        // or dropped.
        ActionDispatcher.runWhenReady(new SafeTask() {
            @Override
            public void execute() {
                eventData.send();
            }
        });
    }

    //////////////////////////////
    // internal use static methods
    //////////////////////////////

    /**
     * プッシュ通知表示の有無を切り替える。
     * @param enabled 有効にするならtrue、無効にするならfalse
     */
    static void setNotificationEnabled(boolean enabled) {
        // Updates both the persisted flag and the live configuration so that isNotificationEnabled
        // and getConfiguration agree; both fields must already be set.
        instance.preferenceStore.setNotificationEnabled(enabled);
        instance.configuration.setNotificationEnabled(enabled);
    }

    static boolean isConfigured() {
        return instance.configuration != null;
    }

    static boolean canDrawOverlays(Activity activity) {
        // Below Android 6.0 this returns true; from 6.0 it returns the system's current overlay
        // grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(activity)) {
            return Settings.canDrawOverlays(activity);
        }
        return true;
    }

    /**
     * ローカルプッシュ通知のスケジュールをキャンセルする。
     * @param context コンテキスト
     * @param label キャンセルしたいグループ名
     * @return スケジュールがあり、キャンセルできた場合はtrue、そうでなければfalse
     */
    static boolean cancelScheduledNotification(Context context, String label) {
        // getLocalNotificationEnvelop returns an empty string for a group that was never saved,
        // which leads to the final false.
        String envStr = instance.preferenceStore.getLocalNotificationEnvelop(label);

        JSONObject envJson = null;
        int intentId = 0;

        if (!TextUtils.isEmpty(envStr)) {
            try {
                envJson = new JSONObject(envStr);
                if (envJson.has("intent_id") && !envJson.isNull("intent_id")) {
                    intentId = envJson.getInt("intent_id");
                }
                // Without a usable intent_id no alarm can be matched; nextIntentId never returns
                // 0, so 0 here means the id is missing.
                if (intentId == 0) {
                    return false;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }

            AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(context, LocalNotificationReceiver.class);
            intent.setAction("jp.co.privonia.sdk.push.action.local_send");

            // FLAG_NO_CREATE looks up an existing PendingIntent with the same action, receiver and
            // request code without creating one; if the result is null, the stored envelope is
            // kept and the method returns false.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    context, intentId, intent, PendingIntent.FLAG_NO_CREATE);
            if (pendingIntent == null) {
                return false;
            }
            // cancel() invalidates the PendingIntent, and AlarmManager.cancel removes any alarm
            // that matches it; the envelope is removed only after both calls.
            pendingIntent.cancel();
            alarmManager.cancel(pendingIntent);
            instance.preferenceStore.removeLocalNotificationEnvelop(label);

            return true;
        }
        return false;
    }

    public static String getToken() {
        // Returns an empty string until the registration id is recorded as sent.
        return instance.deviceIdentity.isRegistrationIdSent() ? instance.deviceIdentity.getRegistrationId() : "";
    }

    static void dismissPopup(Context context) {
        // Does nothing until showNotification has created the popup manager in this process.
        if (instance.popupNotifier != null) {
            instance.popupNotifier.dismissAll();
        }
    }

    /**
     * Compares major, minor and patch numbers after stripping the MA_ prefix, and returns true
     * only when the saved version is lower. For example, saved 1.0.3 against 1.0.4 compares 1=1,
     * 0=0, then 3<4 and returns true; saved 1.1.0 stops at 1>0 and returns false. A value without
     * three dot-separated parts logs a warning and returns false; a non-numeric part throws
     * NumberFormatException.
     */
    private static boolean isVersionUpdateNeeded(String version) {
        String saveVersion = instance.preferenceStore.getSaveConfigurationVersion();
        if (saveVersion != null) {
            version = version.replace("MA_", "");
            saveVersion = saveVersion.replace("MA_", "");

            String[] sdkVersionArray = version.split("\\.");
            String[] saveVersionArray = saveVersion.split("\\.");

            if (sdkVersionArray.length == 3 && saveVersionArray.length == 3) {
                for (int i = 0; i < 3; ++i) {
                    int sdkVersion = Integer.parseInt(sdkVersionArray[i]);
                    int saveVersionInt = Integer.parseInt(saveVersionArray[i]);
                    if (saveVersionInt < sdkVersion) {
                        return true;
                    } else if (saveVersionInt != sdkVersion) {
                        return false;
                    }
                }
                return false;
            } else {
                PrivoniaInternalLogger.logWarning("version string is invalid.");
            }
        }
        return false;
    }

    //////////////////////////////
    // getters and setters
    //////////////////////////////

    public static PreferenceStore getPreferenceStore() {
        return instance.preferenceStore;
    }

    public static PreferencesStore getDeviceIdentity() {
        return instance.deviceIdentity;
    }

    public static PrivoniaMessaging.Configuration getConfiguration() {
        return instance.configuration;
    }

    static MessagePoster getMessagePoster() {
        return instance.messagePoster;
    }

    static AdTrackingStore getAdTrackingStore() {
        return instance.adTrackingStore;
    }

    public static PrivoniaMessaging.Callback getCallback() {
        return instance.callback;
    }

    //////////////////////////////
    // generic helpers
    //////////////////////////////

    static boolean isNotificationEnabled() {
        return instance.preferenceStore.isNotificationEnabled();
    }

    static void pause() {
        instance.paused = true;
    }

    static void resume() {
        instance.paused = false;
    }

    static boolean isPaused() {
        return instance.paused;
    }

    public static boolean isAppInBackground() {
        // Reports background when no tracker is registered, as before initialize or below API 14.
        if (instance.lifecycleCallbacks == null) return true;
        return instance.lifecycleCallbacks.isInBackground();
    }

    //////////////////////////////
    // private local helpers
    //////////////////////////////

    private static void resetFirebaseInstance() {
        // Runs only on first boot, on a worker thread because these Firebase calls block. It
        // deletes the instance id, then requests a new id and token. firstBoot is cleared only
        // when no IOException occurs, so a failed attempt repeats on the next initialize.
        if(instance.preferenceStore.isFirstBoot()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        FirebaseInstanceId firebaseInstanceId = FirebaseInstanceId.getInstance();
                        firebaseInstanceId.deleteInstanceId();
                        firebaseInstanceId.getId();
                        firebaseInstanceId.getToken();
                        instance.preferenceStore.clearFirstBoot();
                    } catch (IOException e) {
                        MessagingHelper.logError(e);
                    }
                }
            }).start();
        }
    }

    private static void syncConfigurationToStore() {
        // Requires configuration to be set. The store skips null strings, so those keep their
        // earlier saved values.
        PrivoniaMessaging.Configuration.NotificationStyle notificationStyle
                = instance.configuration.getNotificationStyle();
        instance.preferenceStore.setSummaryForStackedNotifications(notificationStyle.getSummaryForStackedNotifications());
        instance.preferenceStore.setNotificationPopupEnabled(notificationStyle.isNotificationPopupEnabled());
        instance.preferenceStore.setNotificationOption(notificationStyle.getNotificationOption());
        instance.preferenceStore.setNotificationTitle(notificationStyle.getNotificationTitle());
        instance.preferenceStore.setNotificationIcon(notificationStyle.getNotificationIcon());

        instance.preferenceStore.setNotificationEnabled(instance.configuration.isNotificationEnabled());
        instance.preferenceStore.setAppId(instance.configuration.getAppId());
        instance.preferenceStore.setSandboxModeEnabled(instance.configuration.isSandboxModeEnabled());

        // isVersionUpdateNeeded later compares against this version stamp.
        instance.preferenceStore.setSaveConfigurationVersion(PrivoniaInternalValues.getVersion());
    }

    private static int nextIntentId() {
        // The persisted counter keeps request codes unique across restarts: a stored 0 (never set)
        // gives 1, 41 gives 42, and Integer.MAX_VALUE wraps to 1 instead of overflowing to a
        // negative value.
        int intentId = instance.preferenceStore.getIntentIdCounter();
        if(Integer.MAX_VALUE == intentId) {
            intentId = 1;
        } else {
            intentId += 1;
        }
        instance.preferenceStore.setIntentIdCounter(intentId);
        return intentId;
    }


    //////////////////////////////
    // inner classes
    //////////////////////////////

    static class ActionDispatcher {
        static void runWhenReady(final SafeTask task) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Waits up to 1000 polls of 10 ms each, so roughly ten seconds, before
                    // dropping the task.
                    if(awaitInitialization(1000))
                        task.run();
                    else
                        PrivoniaInternalLogger.logDebug("do not process because SDK not yet initialized.");
                }
            }).start();
        }

        /**
         * Like runWhenReady, but withinMs is a poll count: 100 waits about one second, not 100 ms.
         */
        static void runWhenReadyWithin(final SafeTask task, final int withinMs) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if(awaitInitialization(withinMs))
                        task.run();
                    else
                        PrivoniaInternalLogger.logDebug("do not process because SDK not yet initialized.");
                }
            }).start();
        }

        // polls every 10 ms, at most `wait` times
        private static boolean awaitInitialization(int wait) {
            try {
                // Returns true when a configuration appears while polls remain.
                while(getConfiguration() == null && wait > 0) {
                    Thread.sleep(10);
                    wait--;
                }
                return wait > 0;
            } catch (Exception e) {
                PrivoniaInternalLogger.logError(e.getCause());
                return false;
            }
        }
    }
}
