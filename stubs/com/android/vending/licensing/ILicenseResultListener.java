/*
 * Stand-in for the listener interface of Google Play's licensing service (AIDL com.android.vending.licensing.ILicenseResultListener),
 * which is not to be had here. The licensing service answers a check through it.
 */
package com.android.vending.licensing;

import android.os.RemoteException;

/**
 * A plain interface here; the AIDL-generated one extends IInterface.
 */
public interface ILicenseResultListener {

    void verifyLicense(int responseCode, String signedData, String signature) throws RemoteException;
}
