/*
 * Provides the C2D_MESSAGE permission string as a constant in a nested permission class.
 */
package com.twitter.sdk.android.tweetui;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.example.gameapp.permission.C2D_MESSAGE";
    }
}
