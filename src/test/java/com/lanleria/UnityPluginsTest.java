package com.lanleria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.BatteryManager;
import android.os.Looper;

import com.lanleria.batterymanager.BatteryInfo;
import com.lanleria.openslplugin.OpenSLPlugin;
import com.unity3d.player.UnityPlayer;

import java.util.Collections;

import lanleria.sbr.ClipboardCopy;
import lanleria.sbr.line.LineAccess;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UnityPluginsTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
    }

    @Test
    public void batteryLevelAndPluggedState() {
        // Each case is {plugged extra, expected status}: AC gives 1, USB gives 2, unplugged gives
        // 0. The levels 41, 42 and 40 differ, so a stale reading fails.
        int[][] cases = {{BatteryManager.BATTERY_PLUGGED_AC, 1}, {BatteryManager.BATTERY_PLUGGED_USB, 2}, {0, 0}};
        for (int[] c : cases) {
            RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                    .putExtra(BatteryManager.EXTRA_LEVEL, 40 + c[1]).putExtra(BatteryManager.EXTRA_PLUGGED, c[0]));
            assertEquals(40 + c[1], BatteryInfo.GetBatteryRemaining());
            assertEquals(c[1], BatteryInfo.GetPluggedStatus());
        }
    }

    @Test
    public void clipboardCopyAfterUiThreadRuns() {
        new ClipboardCopy().CopyToClipboard("INV-123");
        // The copy is posted to the UI thread; without idle() the clipboard is still empty.
        shadowOf(Looper.getMainLooper()).idle();
        ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("INV-123", cm.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void linePostOrNotInstalled() {
        // UnityPlayer.messages is static and shared between tests, so it is cleared first.
        UnityPlayer.messages.clear();
        new LineAccess().Post("Share", "hello");
        shadowOf(Looper.getMainLooper()).idle();
        // Without LINE, Post sends exactly this message to the "Share" object and starts nothing.
        assertEquals(Collections.singletonList("Share OnLineNotInstalled LINE_NOT_INSTALLED"), UnityPlayer.messages);
        assertNull(shadowOf(activity).getNextStartedActivity());

        PackageInfo line = new PackageInfo();
        line.packageName = "jp.naver.line.android";
        // Once the package is installed, Post opens a VIEW intent instead.
        shadowOf(activity.getPackageManager()).installPackage(line);
        new LineAccess().Post("Share", "hello");
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("line://msg/text/hello", started.getDataString());
        // The size stays 1 because a successful post sends no message to Unity.
        assertEquals(1, UnityPlayer.messages.size());
    }

    @Test
    public void openSLPluginLoadsOggAndVorbis() {
        // The test passes as long as the constructor loads its libraries without throwing.
        new OpenSLPlugin();
    }
}
