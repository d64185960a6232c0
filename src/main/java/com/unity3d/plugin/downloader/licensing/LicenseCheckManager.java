/*
 * Runs license checks against a bound licensing service, one per checkAccess call, and each check
 * ends in the caller's allow or dontAllow. Each check gets a random nonce and is queued in
 * unsentChecks. If no service is bound, binding starts and onServiceConnected drains the queue;
 * otherwise the queue is drained at once. Sent checks move to pendingChecks, and finishCheck
 * unbinds once that set is empty. The public key and the main-looper handler are shared with the
 * callbacks that carry each check.
 */
package com.unity3d.plugin.downloader.licensing;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.licensing.ILicensingService;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;

public final class LicenseCheckManager implements ServiceConnection
{
    static final SecureRandom RANDOM = new SecureRandom();

    final Context context;
    final PublicKey publicKey;
    final Handler handler;
    final String packageName;
    /**
     * Holds checks already sent to the service and not yet finished; when this set becomes empty,
     * finishCheck unbinds the service.
     */
    final Set<LicenseValidator> pendingChecks = new HashSet<LicenseValidator>();
    final Queue<LicenseValidator> unsentChecks = new LinkedList<LicenseValidator>();
    ILicensingService service;

    public LicenseCheckManager(Context context, String encodedPublicKey)
    {
        this.context = context;
        try {
            // The key is Base64 text of an X.509 RSA public key. A key that fails to parse becomes
            // an IllegalArgumentException, so no manager exists without a usable key.
            this.publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(encodedPublicKey, Base64.DEFAULT)));
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
        // Uses the main looper, so timeouts and responses are handled on the main thread.
        this.handler = new Handler(context.getMainLooper());
        this.packageName = context.getPackageName();
        return;
    }

    public final synchronized void checkAccess(LicenseCheckerCallback callback)
    {
        LicenseValidator validator = new LicenseValidator(callback, RANDOM.nextInt(), this.packageName);
        if (this.service == null) {
            Log.i("LicenseChecker", "Binding to licensing service.");
            Intent intent = new Intent("com.android.vending.licensing.ILicensingService").setPackage("com.android.vending");
            if (this.context.bindService(intent, this, Context.BIND_AUTO_CREATE)) {
                // The check waits in the queue until onServiceConnected sends it.
                this.unsentChecks.offer(validator);
            } else {
                Log.e("LicenseChecker", "Could not bind to service.");
                this.handleCheckFailure(validator);
            }
        } else {
            this.unsentChecks.offer(validator);
            this.runChecks();
        }
        return;
    }

    /**
     * This method is not synchronized itself; its callers, checkAccess and onServiceConnected,
     * hold the lock. A check joins pendingChecks only after the remote call returns. A
     * RemoteException refuses just that check, and the loop goes on with the rest.
     */
    private void runChecks()
    {
        LicenseValidator validator;
        while ((validator = this.unsentChecks.poll()) != null) {
            try {
                Log.i("LicenseChecker", "Calling checkLicense on service for " + validator.packageName);
                this.service.checkLicense(validator.nonce, validator.packageName, new CheckCallback(this, validator));
                this.pendingChecks.add(validator);
            } catch (RemoteException e) {
                Log.w("LicenseChecker", "RemoteException in checkLicense call.", e);
                this.handleCheckFailure(validator);
            }
        }
        return;
    }

    final synchronized void finishCheck(LicenseValidator validator)
    {
        this.pendingChecks.remove(validator);
        if (this.pendingChecks.isEmpty() && (this.service != null)) {
            this.context.unbindService(this);
            this.service = null;
        }
        return;
    }

    final void handleCheckFailure(LicenseValidator validator)
    {
        validator.callback.dontAllow();
        return;
    }

    @Override
    public final synchronized void onServiceConnected(ComponentName name, IBinder binder)
    {
        this.service = ILicensingService.Stub.asInterface(binder);
        this.runChecks();
        return;
    }

    @Override
    public final synchronized void onServiceDisconnected(ComponentName name)
    {
        Log.w("LicenseChecker", "Service unexpectedly disconnected.");
        this.service = null;
        return;
    }
}
