/*
 * Delivers a license server reply. If its check is still pending, it clears the timeout, has the
 * validator verify the signed data against the manager's public key, and then finishes the check.
 */
package com.unity3d.plugin.downloader.licensing;

import android.util.Log;

final class ResponseTask implements Runnable
{
    final CheckCallback holder;
    final int responseCode;
    final String signedData;
    final String signature;

    ResponseTask(CheckCallback holder, int responseCode, String signedData, String signature)
    {
        this.holder = holder;
        this.responseCode = responseCode;
        this.signedData = signedData;
        this.signature = signature;
        return;
    }

    @Override
    public final void run()
    {
        Log.i("LicenseChecker", "Received response.");
        // only handle responses for checks that are still pending
        if (this.holder.checker.pendingChecks.contains(this.holder.validator)) {
            // This is the same two-step close that TimeoutTask performs, except that verify takes
            // the place of handleCheckFailure between clearing and finishing.
            this.holder.clearTimeout();
            this.holder.validator.verify(this.holder.checker.publicKey, this.responseCode, this.signedData, this.signature);
            this.holder.checker.finishCheck(this.holder.validator);
        }
        return;
    }
}
