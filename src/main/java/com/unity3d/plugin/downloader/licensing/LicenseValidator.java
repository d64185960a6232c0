/*
 * Holds one check's callback, nonce and package name, and turns the service's answer into an allow
 * or dontAllow call. Only a signed response with a licensed code and matching fields is allowed.
 */
package com.unity3d.plugin.downloader.licensing;

import android.util.Base64;
import android.util.Log;

import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;

final class LicenseValidator
{
    static final int LICENSED = 0;
    static final int LICENSED_OLD_KEY = 2;

    final LicenseCheckerCallback callback;
    final int nonce;
    final String packageName;

    LicenseValidator(LicenseCheckerCallback callback, int nonce, String packageName)
    {
        this.callback = callback;
        this.nonce = nonce;
        this.packageName = packageName;
        return;
    }

    void verify(PublicKey publicKey, int responseCode, String signedData, String signature)
    {
        boolean licensed = false;
        // Only codes 0 and 2 can pass. Any other code, or missing data or signature, falls
        // straight to dontAllow.
        if (((responseCode == LICENSED) || (responseCode == LICENSED_OLD_KEY)) && (signedData != null) && (signature != null)) {
            try {
                Signature sig = Signature.getInstance("SHA1withRSA");
                sig.initVerify(publicKey);
                sig.update(signedData.getBytes());
                if (sig.verify(Base64.decode(signature, Base64.DEFAULT))) {
                    // signed data: responseCode|nonce|packageName|versionCode|userId|timestamp
                    String[] fields = signedData.split("\\|");
                    // Signed data "0|12345|com.example.app|..." with response code 0 and nonce
                    // 12345 matches and passes. Data with fewer than three fields fails.
                    licensed = (fields.length > 2) && (Integer.parseInt(fields[0]) == responseCode)
                            && (Integer.parseInt(fields[1]) == this.nonce) && fields[2].equals(this.packageName);
                } else {
                    Log.e("LicenseValidator", "Signature verification failed.");
                }
            } catch (GeneralSecurityException | IllegalArgumentException e) {
                Log.e("LicenseValidator", "Could not verify response.", e);
            }
        }
        if (licensed) {
            this.callback.allow();
        } else {
            this.callback.dontAllow();
        }
        return;
    }
}
