/*
 * Exposes a single C2D_MESSAGE permission string through a nested permission class.
 */
package com.google.android.gms.appinvite.license;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.example.gameapp.permission.C2D_MESSAGE";
    }
}
