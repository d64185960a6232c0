/*
 * Receives the licensing service's answer for one check and posts it to the manager's main-looper
 * handler. A timeout task posted at construction runs after ten seconds unless clearTimeout
 * removes it first.
 */
package com.unity3d.plugin.downloader.licensing;

import android.util.Log;

import com.android.vending.licensing.ILicenseResultListener;

final class CheckCallback implements ILicenseResultListener
{
    static final long TIMEOUT_MS = 10000L;

    final LicenseCheckManager checker;
    final LicenseValidator validator;
    final TimeoutTask timeout;

    CheckCallback(LicenseCheckManager checker, LicenseValidator validator)
    {
        this.checker = checker;
        this.validator = validator;
        this.timeout = new TimeoutTask(this, checker);
        Log.i("LicenseChecker", "Start monitoring timeout.");
        // The timer starts at construction, before the service has been called with this callback.
        checker.handler.postDelayed(this.timeout, TIMEOUT_MS);
        return;
    }

    @Override
    public final void verifyLicense(int responseCode, String signedData, String signature)
    {
        this.checker.handler.post(new ResponseTask(this, responseCode, signedData, signature));
        return;
    }

    final void clearTimeout()
    {
        Log.i("LicenseChecker", "Clearing timeout.");
        this.checker.handler.removeCallbacks(this.timeout);
        return;
    }
}
