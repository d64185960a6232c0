package com.unity3d.plugin.downloader.licensing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LicenseCheckManagerTest {
    // a public key alone: its private key was never kept
    static final String KEY = "MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAKJHa440iAQ+tPQcBK7F53JloQySAR+ryyT/ucwQcngs09gKG2tc14xRayjmrwqJ8AGVXVjNaAnDVjhkLqWfeoUCAwEAAQ==";
    final StringBuilder answers = new StringBuilder();
    final LicenseCheckerCallback callback = new LicenseCheckerCallback() {
        public void allow() { answers.append("allow "); }
        public void dontAllow() { answers.append("dontAllow "); }
    };
    LicenseCheckManager checker;

    @Before
    public void setUp() {
        checker = new LicenseCheckManager(RuntimeEnvironment.getApplication(), KEY);
    }

    /**
     * This builds a check as if it had been sent to the service, with nonce 7 and this package, so
     * the test decides the answer.
     */
    private CheckCallback sentCheck() {
        LicenseValidator validator = new LicenseValidator(callback, 7, checker.packageName);
        checker.pendingChecks.add(validator);
        return new CheckCallback(checker, validator);
    }

    private void runLooper(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void checkAccessIsRefusedByTheStandIn() {
        checker.checkAccess(callback);
        runLooper(0);
        assertEquals("dontAllow ", answers.toString());
        assertTrue(checker.pendingChecks.isEmpty());
        // After answering, the manager has unbound itself from the licensing service.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().contains(checker));
        // Running past the timeout must not add a second answer.
        runLooper(CheckCallback.TIMEOUT_MS);
        assertEquals("dontAllow ", answers.toString());
    }

    @Test
    public void unansweredCheckTimesOutAndLateAnswerIsIgnored() {
        CheckCallback check = sentCheck();
        // One millisecond short of the timeout nothing has happened; the next millisecond refuses
        // the check.
        runLooper(CheckCallback.TIMEOUT_MS - 1);
        assertEquals("", answers.toString());
        runLooper(1);
        assertEquals("dontAllow ", answers.toString());
        assertTrue(checker.pendingChecks.isEmpty());
        // The nonce and package match, yet an answer arriving after the timeout is ignored.
        check.verifyLicense(0, "0|7|" + checker.packageName + "|1|u|0", "AAAA");
        runLooper(0);
        assertEquals("dontAllow ", answers.toString());
    }

    @Test
    public void licensedWithSignatureThatDoesNotVerifyIsRefused() {
        // A signature of 64 zero bytes does not verify, so a licensed response is still refused.
        sentCheck().verifyLicense(0, "0|7|" + checker.packageName + "|1|u|0", Base64.encodeToString(new byte[64], Base64.NO_WRAP));
        runLooper(0);
        assertEquals("dontAllow ", answers.toString());
        assertTrue(checker.pendingChecks.isEmpty());
    }
}
