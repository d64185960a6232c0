/*
 * Closes a license check that got no reply in time by reporting failure for its validator and then
 * finishing the check.
 */
package com.unity3d.plugin.downloader.licensing;

import android.util.Log;

final class TimeoutTask implements Runnable
{
    final CheckCallback holder;
    final LicenseCheckManager checker;

    TimeoutTask(CheckCallback holder, LicenseCheckManager checker)
    {
        this.holder = holder;
        this.checker = checker;
        return;
    }

    @Override
    public final void run()
    {
        Log.i("LicenseChecker", "Check timed out.");
        // Failure is reported before finishCheck, matching the order in ResponseTask, which
        // verifies first.
        this.holder.checker.handleCheckFailure(this.holder.validator);
        this.holder.checker.finishCheck(this.holder.validator);
        return;
    }
}
