/*
 * Read-only view of two flags in the "jp.co.privonia.sdk.ma" preference file. Both default to
 * false when absent, and TrackerCore reads each one once during init.
 */
package jp.co.privonia.sdk.dmp;

import android.content.Context;
import android.content.SharedPreferences;

class MaPreferences {
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    public MaPreferences(Context context) {
        preferences = context.getSharedPreferences("jp.co.privonia.sdk.ma",
                Context.MODE_PRIVATE);
        editor = preferences.edit();
    }

    public boolean isTestMode() {
        return preferences.getBoolean("isTest", false);
    }

    public boolean isMaEnabled() {
        return preferences.getBoolean("maEnabled", false);
    }
}
