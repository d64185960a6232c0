/*
 * Supplies the SDK version string and reads the stored registration ID from the shared "ma"
 * preferences file, which is an empty string when none is stored.
 */
package jp.co.privonia.sdk.internal;

import android.content.Context;
import android.content.SharedPreferences;

public class PrivoniaInternalValues {

    public static String getVersion() {
        return "MA_1.0.8";
    }

    public static String getRegistrationId(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("jp.co.privonia.sdk.ma", Context.MODE_PRIVATE);
        return preferences.getString("registrationId", "");
    }
}
