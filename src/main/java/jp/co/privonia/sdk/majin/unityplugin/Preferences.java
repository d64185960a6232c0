/*
 * Persists the Unity plugin's messaging settings and local-notification data in a plugin-private
 * SharedPreferences file, plus one flag in the "ma" file that PrivoniaInternalValues also reads.
 * UnityPlugin.initialize writes a whole configuration through saveConfiguration and setAppId, and
 * UnityApplication.onCreate rebuilds it with getConfiguration on later launches, so both sides
 * depend on the keys and defaults here. Every setter calls apply, so the value is visible in
 * memory at once while the disk write happens in the background. Getters fall back to fixed
 * defaults when a key was never written.
 */
package jp.co.privonia.sdk.majin.unityplugin;

import android.content.Context;
import android.content.SharedPreferences;

import jp.co.privonia.sdk.messaging.PrivoniaMessaging;

class Preferences {
    private SharedPreferences preferences;
    /**
     * One editor is kept per file and reused for every write, and each apply commits whatever it
     * holds.
     */
    private SharedPreferences.Editor editor;

    private SharedPreferences maPreferences;
    private SharedPreferences.Editor maEditor;

    Preferences(Context context) {
        preferences = context.getSharedPreferences("jp.co.privonia.sdk.majin.unityplugin", Context.MODE_PRIVATE);
        editor = preferences.edit();

        maPreferences = context.getSharedPreferences("jp.co.privonia.sdk.ma", Context.MODE_PRIVATE);
        maEditor = maPreferences.edit();
    }

    /**
     * Copies the style fields and the two top-level flags into separate keys. putString skips a
     * null string field, so the text stored earlier stays.
     */
    void saveConfiguration(PrivoniaMessaging.Configuration configuration) {
        PrivoniaMessaging.Configuration.NotificationStyle style = configuration.getNotificationStyle();

        setSummaryForStackedNotifications(style.getSummaryForStackedNotifications());
        setNotificationPopupEnabled(style.isNotificationPopupEnabled());
        setNotificationOption(style.getNotificationOption());
        setNotificationTitle(style.getNotificationTitle());
        setNotificationIcon(style.getNotificationIcon());

        setNotificationEnabled(configuration.isNotificationEnabled());
        setSandboxModeEnabled(configuration.isSandboxModeEnabled());
    }


    /**
     * Builds a fresh Configuration from stored values. Keys never written give an empty title,
     * icon and summary, popup off, the option for ordinal 0, and notifications and sandbox mode
     * both on. No callback is set, so callers attach one themselves.
     */
    PrivoniaMessaging.Configuration getConfiguration() {
        PrivoniaMessaging.Configuration.NotificationStyle style = new PrivoniaMessaging.Configuration.NotificationStyle();
        style.setNotificationTitle(getNotificationTitle());
        style.setNotificationIcon(getNotificationIcon());
        style.setSummaryForStackedNotifications(getSummaryForStackedNotifications());
        style.setNotificationPopupEnabled(getNotificationPopupEnabled());
        style.setNotificationOption(getNotificationOption());

        PrivoniaMessaging.Configuration configuration = new PrivoniaMessaging.Configuration();
        configuration.setSandboxModeEnabled(getSandboxModeEnabled());
        configuration.setNotificationEnabled(getNotificationEnabled());
        configuration.setNotificationStyle(style);

        return configuration;
    }

    void setLocalNotificationEnvelop(String jsonString, String notificationId) {
        // There is one entry per notification ID: ID "n1" is stored under
        // "localNotificationEnvelop_n1", and reusing an ID overwrites the earlier envelope.
        String key = Keys.LOCAL_NOTIFICATION_ENVELOP + '_' + notificationId;
        editor.putString(key, jsonString);
        editor.apply();
    }

    String getLocalNotificationEnvelop(String notificationId) {
        String key = Keys.LOCAL_NOTIFICATION_ENVELOP + '_' + notificationId;
        // An absent ID yields an empty string rather than null.
        if (!preferences.contains(key)) {
            return "";
        }

        return preferences.getString(key, "");
    }

    void removeNotificationEnvelop(String notificationId) {
        String key = Keys.LOCAL_NOTIFICATION_ENVELOP + '_' + notificationId;
        // Writes only when the entry exists, so removing an unknown ID does nothing.
        if (preferences.contains(key)) {
            editor.remove(key);
            editor.apply();
        }
    }

    void setIntentIdCounter(int counter) {
        editor.putInt(Keys.INTENT_ID_COUNTER, counter);
        editor.apply();
    }

    /**
     * Returns 0 until a counter has been saved.
     */
    int getIntentIdCounter() {
        if (preferences.contains(Keys.INTENT_ID_COUNTER)) {
            return preferences.getInt(Keys.INTENT_ID_COUNTER, 0);
        } else {
            return 0;
        }
    }

    void setSummaryForStackedNotifications(String text) {
        putString(Keys.SUMMARY_FOR_STACKEDNOTIFICATIONS, text);
    }

    String getSummaryForStackedNotifications() {
        return getStringByKey(Keys.SUMMARY_FOR_STACKEDNOTIFICATIONS, "");
    }

    void setNotificationPopupEnabled(boolean enabled) {
        putBoolean(Keys.NOTIFICATION_POPUP_ENABLED, enabled);
    }

    boolean getNotificationPopupEnabled() {
        return getBooleanByKey(Keys.NOTIFICATION_POPUP_ENABLED, false);
    }

    void setNotificationOption(PrivoniaMessaging.Configuration.NotificationOption option) {
        // The option is stored as the enum ordinal, so reordering the enum's constants changes
        // what saved values mean on the next read.
        putInt(Keys.NOTIFICATION_OPTION, option.ordinal());
    }

    PrivoniaMessaging.Configuration.NotificationOption getNotificationOption() {
        // 0 is used when no option was saved, and fromInteger turns the stored ordinal back into
        // the enum.
        int optionNum = getIntByKey(Keys.NOTIFICATION_OPTION, 0);
        return PrivoniaMessaging.Configuration.NotificationOption.fromInteger(optionNum);
    }

    void setNotificationTitle(String title) {
        putString(Keys.NOTIFICATION_TITLE, title);
    }

    String getNotificationTitle() {
        return getStringByKey(Keys.NOTIFICATION_TITLE, "");
    }

    void setNotificationIcon(String iconName) {
        putString(Keys.NOTIFICATION_ICON, iconName);
    }

    String getNotificationIcon() {
        return getStringByKey(Keys.NOTIFICATION_ICON, "");
    }

    void setNotificationEnabled(boolean enabled) {
        putBoolean(Keys.NOTIFICATION_ENABLED, enabled);
    }

    boolean getNotificationEnabled() {
        // Defaults to true, unlike the popup flag, so a configuration that was never saved reports
        // notifications as enabled.
        return getBooleanByKey(Keys.NOTIFICATION_ENABLED, true);
    }

    void setAppId(String appId) {
        putString(Keys.APP_ID, appId);
    }

    String getAppId() {
        return getStringByKey(Keys.APP_ID, "");
    }

    void setSandboxModeEnabled(boolean enabled) {
        putBoolean(Keys.SANDBOX_MODE_ENABLED, enabled);
    }

    boolean getSandboxModeEnabled() {
        // Also defaults to true, so without a saved value getConfiguration reports sandbox mode
        // on.
        return getBooleanByKey(Keys.SANDBOX_MODE_ENABLED, true);
    }

    void setSaveConfigurationVersion(String version) {
        putString(Keys.SAVE_CONFIGURATION_VERSION, version);
    }

    String getSaveConfigurationVersion() {
        return getStringByKey(Keys.SAVE_CONFIGURATION_VERSION, "");
    }

    /**
     * UnityApplication.onCreate checks this persisted flag to decide whether to initialize
     * messaging itself when a new process starts.
     */
    boolean didInitializeCalledInPlugin() {
        return getBooleanByKey(Keys.INITIALIZE_CALLED_IN_PLUGIN, false);
    }

    void setInitializeCalledInPlugin(boolean called) {
        putBoolean(Keys.INITIALIZE_CALLED_IN_PLUGIN, called);
    }

    // ma
    void setUnityFirstBoot(boolean isUnityFirstBoot) {
        // Written to the "ma" file rather than the plugin file, through that file's own editor.
        putMaBoolean(MaKeys.IS_UNITY_FIRST_BOOT, isUnityFirstBoot);
    }

    // utils
    private String getStringByKey(String key, String fallback) {
        // Returns the fallback when the key is missing; for example, getNotificationTitle gives ""
        // before any title was saved.
        String ret = fallback;
        if (preferences.contains(key)) {
            ret = preferences.getString(key, fallback);
        }
        return ret;
    }

    private boolean getBooleanByKey(String key, boolean fallback) {
        boolean ret = fallback;
        if (preferences.contains(key)) {
            ret = preferences.getBoolean(key, fallback);
        }
        return ret;
    }

    private int getIntByKey(String key, int fallback) {
        int ret = fallback;
        if (preferences.contains(key)) {
            ret = preferences.getInt(key, fallback);
        }
        return ret;
    }

    private void putString(String key, String value) {
        // Null values are ignored rather than stored, so a null never replaces existing text.
        if (value != null) {
            editor.putString(key, value);
            editor.apply();
        }
    }

    private void putBoolean(String key, boolean value) {
        editor.putBoolean(key, value);
        editor.apply();
    }

    private void putInt(String key, int value) {
        editor.putInt(key, value);
        editor.apply();
    }

    private void putMaBoolean(String key, boolean value) {
        maEditor.putBoolean(key, value);
        maEditor.apply();
    }

    // private class
    private class Keys {
        static final String LOCAL_NOTIFICATION_ENVELOP = "localNotificationEnvelop";
        static final String INTENT_ID_COUNTER = "intentIdCounter";

        static final String SUMMARY_FOR_STACKEDNOTIFICATIONS = "summaryForStackedNotifications";
        static final String NOTIFICATION_POPUP_ENABLED = "notificationPopupEnabled";
        static final String NOTIFICATION_OPTION = "notificationOption";
        static final String NOTIFICATION_TITLE = "notificationTitle";
        static final String NOTIFICATION_ICON = "notificationIcon";
        static final String NOTIFICATION_ENABLED = "notificationEnabled";
        static final String APP_ID = "appId";
        static final String SAVE_CONFIGURATION_VERSION = "saveConfigurationVersion";
        static final String SANDBOX_MODE_ENABLED = "sandboxModeEnabled";
        static final String INITIALIZE_CALLED_IN_PLUGIN = "InitializeCalledInPlugin";
    }

    private class MaKeys {
        static final String IS_UNITY_FIRST_BOOT = "isUnityFirstBoot";
    }
}
