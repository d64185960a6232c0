/*
 * Reads and writes registration state in a private SharedPreferences file. Getters return "" or
 * false when a key is absent. Setters write asynchronously.
 */
package jp.co.privonia.sdk.messaging;

import android.content.Context;
import android.content.SharedPreferences;

class PreferencesStore {

    private SharedPreferences prefs;
    /**
     * One editor is shared by all setters; each put is followed by apply, which saves to memory at
     * once and writes to disk in the background.
     */
    private SharedPreferences.Editor editor;

    public PreferencesStore(Context context) {
        this.prefs = context.getSharedPreferences("jp.co.privonia.sdk.ma", Context.MODE_PRIVATE);
        this.editor = prefs.edit();
    }

    /**
     * Returns "" rather than null before any token is saved, so callers test with
     * TextUtils.isEmpty.
     */
    public String getRegistrationId() {
        return prefs.getString("registrationId", "");
    }

    public void setRegistrationId(String registrationId) {
        editor.putString("registrationId", registrationId);
        editor.apply();
    }

    void setRegistrationIdSent(boolean registrationIdSent) {
        editor.putBoolean("registrationIdSent", registrationIdSent);
        editor.apply();
    }

    void setScheduleId(String scheduleId) {
        editor.putString("scheduleId", scheduleId);
        editor.apply();
    }

    boolean isRegistrationIdSent() {
        return prefs.getBoolean("registrationIdSent", false);
    }

    String getViewerId() {
        return prefs.getString("viewerId", "");
    }

    void setViewerId(String viewerId) {
        editor.putString("viewerId", viewerId);
        editor.apply();
    }

    boolean isUnityFirstBoot() {
        return prefs.getBoolean("isUnityFirstBoot", false);
    }
}
