/*
 * Wraps one private SharedPreferences file that holds the messaging settings, the
 * local-notification envelopes keyed by group, and counters. Its typed getters return a fixed
 * default when a key is absent. Writes go through one editor created in the constructor and are
 * saved with apply(). Two nested static helpers work without an instance: one issues notification
 * ids from the same file, and the other keeps stacked-notification bodies in a separate file keyed
 * by timestamp.
 */
package jp.co.privonia.sdk.messaging;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * 内部利用のみの、SharedPreferences仲介クラスである。
 */
@SuppressWarnings("UnusedDeclaration")
class PreferenceStore {

    private SharedPreferences prefs;
    /**
     * One editor is reused for every write; each put is followed by apply(), which saves
     * asynchronously.
     */
    private SharedPreferences.Editor editor;

    /**
     * コンストラクタです。
     * @param context コンテキスト。
     * @throws NullPointerException contextがnullの時に
     */
    PreferenceStore(Context context) {
        prefs = context.getSharedPreferences(
                "jp.co.privonia.sdk.messaging", Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    private int getIntOrDefault(String name, int defaultValue) {
        // The contains() check means the default is used only for missing keys; a key stored with
        // a different type still makes SharedPreferences throw ClassCastException.
        return this.prefs.contains(name) ? this.prefs.getInt(name, defaultValue) : defaultValue;
    }

    private boolean getBooleanOrDefault(String name, boolean defaultValue) {
        return this.prefs.contains(name) ? this.prefs.getBoolean(name, defaultValue) : defaultValue;
    }

    private String getStringOrDefault(String name, String defaultValue) {
        return this.prefs.contains(name) ? this.prefs.getString(name, defaultValue) : defaultValue;
    }

    private void putInt(String name, int value) {
        this.editor.putInt(name, value);
        this.editor.apply();
    }

    private void putBoolean(String name, boolean value) {
        this.editor.putBoolean(name, value);
        this.editor.apply();
    }

    private void putStringIfNotNull(String name, String value) {
        // Null values are ignored, so a setter called with null leaves the earlier saved value in
        // place.
        if (value != null) {
            this.editor.putString(name, value);
            this.editor.apply();
        }
    }

    int getIntentIdCounter() {
        return this.prefs.contains("intentIdCounter") ? this.prefs.getInt("intentIdCounter", 0) : 0;
    }

    String getLocalNotificationEnvelop(String group) {
        // Each group's envelope has its own key, so scheduling for one group never overwrites
        // another group's envelope.
        final String key = "localNotificationEnvelop_" + group;
        return !this.prefs.contains(key) ? "" : this.prefs.getString(key, "");
    }

    void setIntentIdCounter(int i) {
        this.editor.putInt("intentIdCounter", i);
        this.editor.apply();
    }

    void saveLocalNotificationEnvelop(String envelop, String group) {
        final String key = "localNotificationEnvelop_" + group;
        this.editor.putString(key, envelop);
        this.editor.apply();
    }

    void setNotificationOption(PrivoniaMessaging.Configuration.NotificationOption notificationOption) {
        // Stored as the enum ordinal, so reordering NotificationOption constants would change the
        // meaning of saved values.
        this.putInt("notificationOption", notificationOption.ordinal());
    }

    void setNotificationPopupEnabled(boolean notificationPopupEnabled) {
        this.putBoolean("notificationPopupEnabled", notificationPopupEnabled);
    }

    String getSummaryForStackedNotifications() {
        return this.getStringOrDefault("summaryForStackedNotifications", "");
    }

    void removeLocalNotificationEnvelop(String group) {
        final String key = "localNotificationEnvelop_" + group;
        if (this.prefs.contains(key)) {
            this.editor.remove(key);
            this.editor.apply();
        }
    }

    void setNotificationEnabled(boolean b) {
        this.putBoolean("notificationEnabled", b);
    }

    void setSummaryForStackedNotifications(String summary) {
        this.putStringIfNotNull("summaryForStackedNotifications", summary);
    }

    void setSandboxModeEnabled(boolean sandboxModeEnabled) {
        this.putBoolean("sandboxModeEnabled", sandboxModeEnabled);
    }

    boolean isNotificationPopupEnabled() {
        return this.getBooleanOrDefault("notificationPopupEnabled", false);
    }

    PrivoniaMessaging.Configuration.NotificationOption getNotificationOption() {
        // An unset option reads as ordinal 0, and fromInteger maps it back to a constant.
        return PrivoniaMessaging.Configuration.NotificationOption.fromInteger(
                this.getIntOrDefault("notificationOption", 0));
    }

    void setNotificationTitle(String title) {
        this.putStringIfNotNull("notificationTitle", title);
    }

    String getNotificationTitle() {
        return this.getStringOrDefault("notificationTitle", "");
    }

    void setNotificationIcon(String icon) {
        this.putStringIfNotNull("notificationIcon", icon);
    }

    String getNotificationIcon() {
        return this.getStringOrDefault("notificationIcon", "");
    }

    void setAppId(String appId) {
        this.putStringIfNotNull("appId", appId);
    }

    void setSaveConfigurationVersion(String saveConfigurationVersion) {
        this.putStringIfNotNull("saveConfigurationVersion", saveConfigurationVersion);
    }

    boolean isNotificationEnabled() {
        // Notifications are on unless they have been turned off explicitly.
        return this.getBooleanOrDefault("notificationEnabled", true);
    }

    String getAppId() {
        return this.getStringOrDefault("appId", "");
    }

    boolean isSandboxModeEnabled() {
        // Sandbox mode reads as on until a configuration has been saved.
        return this.getBooleanOrDefault("sandboxModeEnabled", true);
    }

    String getSaveConfigurationVersion() {
        return this.getStringOrDefault("saveConfigurationVersion", "");
    }

    boolean isFirstBoot() {
        // Stays true until clearFirstBoot runs, which resetFirebaseInstance does only after the
        // Firebase calls succeed.
        return this.getBooleanOrDefault("firstBoot", true);
    }

    void clearFirstBoot() {
        this.putBoolean("firstBoot", false);
    }

    static class NotificationIdGenerator {
        /**
         * Opens the same file as the instance store, so no instance is needed. It returns the
         * stored value plus one and saves that value. The first call reads the default 1, then
         * stores and returns 2. A stored Integer.MAX_VALUE restarts at 1 and returns 2.
         */
        static int nextNotificationId(Context context) {
            SharedPreferences prefs = context.getSharedPreferences(
                    "jp.co.privonia.sdk.messaging", Context.MODE_PRIVATE);
            final String key = "notificationId";

            int notificationId = prefs.getInt(key, 1);
            if (notificationId >= Integer.MAX_VALUE) notificationId = 1;

            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(key, ++notificationId);
            editor.apply();

            return notificationId;
        }
    }

    @SuppressLint("CommitPrefEdits")
    static class NotificationHistoryStore {

        /**
         * Keys are millisecond timestamps written by saveNotification. The comparator parses them
         * as longs and sorts them in descending order, so the bodies come back newest first.
         */
        static List<String> getAllNotifications(Context context) {
            SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(
                    "jp.co.privonia.sdk.messaging.notifications", Context.MODE_PRIVATE);

            Map<String,?> map = prefs.getAll();
            List<String> notifications;
            if(map == null || map.isEmpty()) {
                notifications = new ArrayList<>();

            } else {
                TreeMap sortedMap = new TreeMap<>(new Comparator<String>() {
                    public int compareKeys(String longString1, String longString2) {
                        return Long.valueOf(longString2).compareTo(Long.valueOf(longString1));
                    }

                    @Override
                    public int compare(String s1, String s2) {
                        return compareKeys(s1, s2);
                    }
                });
                sortedMap.putAll(map);

                notifications = new ArrayList<String>(sortedMap.values());
            }
            return notifications;
        }

        public static void saveNotification(Context context, String body) {
            SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(
                    "jp.co.privonia.sdk.messaging.notifications", Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = prefs.edit();
            // The key is the current time in milliseconds; two saves in the same millisecond share
            // a key, and the later body replaces the earlier one.
            editor.putString(String.valueOf(System.currentTimeMillis()), body);
            editor.apply();
        }

        /**
         * Empties the history, so the next stacked notification starts again as a single plain
         * message.
         */
        public static void clearNotifications(Context context) {
            SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(
                    "jp.co.privonia.sdk.messaging.notifications", Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = prefs.edit();
            editor.clear();
            editor.apply();
        }
}

}
