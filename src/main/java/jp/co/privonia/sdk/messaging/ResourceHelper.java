/*
 * Looks up resource ids by name and type in the app's own package; a name that isn't found yields
 * id 0.
 */
package jp.co.privonia.sdk.messaging;

import android.content.Context;

/**
 * アプリのパッケージからリソースを名前で引く
 */
class ResourceHelper {

    static int getResourceId(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    static String getString(Context context, String name) {
        return context.getString(getResourceId(context, name, "string"));
    }
}
