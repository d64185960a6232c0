/*
 * Stand-in for Google Play's licensing service (AIDL com.android.vending.licensing.ILicensingService), which is not to be had here.
 * It refuses every check: the listener is answered NOT_LICENSED (1) with no signed data and no signature.
 */
package com.android.vending.licensing;

import android.os.IBinder;
import android.os.RemoteException;

public interface ILicensingService {

    void checkLicense(long nonce, String packageName, ILicenseResultListener listener) throws RemoteException;

    abstract class Stub {

        /** Whatever binder the service connection brings, the answer is the refusing stand-in. */
        public static ILicensingService asInterface(IBinder binder) {
            return (nonce, packageName, listener) -> listener.verifyLicense(1, null, null);
        }
    }
}
