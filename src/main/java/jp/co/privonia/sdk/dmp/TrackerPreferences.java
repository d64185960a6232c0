/*
 * Persists the install time and the last app-check time in a private preference file.
 * isInstallTimeMissing tests whether the key is present, not its value, so a stored 0 still counts
 * as recorded. getInstallTime returns 0 both for a stored 0 and for a missing key. Writes use
 * apply, which updates the in-memory values at once and saves to disk asynchronously.
 */
package jp.co.privonia.sdk.dmp;

import android.content.Context;
import android.content.SharedPreferences;

class TrackerPreferences {
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    public TrackerPreferences(Context context) {
        preferences = context.getSharedPreferences("jp.co.privonia.sdk.dmp.tracker",
                Context.MODE_PRIVATE);
        editor = preferences.edit();
    }

    public long getInstallTime() {
        // The default 0 means "not recorded"; callers distinguish that case with
        // isInstallTimeMissing.
        return preferences.getLong("installTime", 0);
    }

    public void setInstallTime(long time) {
        editor.putLong("installTime", time);
        editor.apply();
    }

    public void setLastAppCheckTime(long time) {
        editor.putLong("lastAppCheckTime", time);
        editor.apply();
    }

    public boolean isInstallTimeMissing() {
        return !preferences.contains("installTime");
    }

    public long getLastAppCheckTime() {
        return preferences.getLong("lastAppCheckTime", 0);
    }
}
