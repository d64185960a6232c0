/*
 * Reads the battery level and charger type from the current Unity activity's sticky battery
 * broadcast, querying it afresh on each call.
 */
package com.lanleria.batterymanager;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.unity3d.player.UnityPlayer;

/**
 * バッテリー関連の情報を取得するクラス
 */
public class BatteryInfo {

	/** バッテリーの残量を取得します
	 * @return バッテリーの残量
	 * */
	static public int GetBatteryRemaining(){
		// ACTION_BATTERY_CHANGED を指定してRegisterReceiverするとIntentを取得できる
		final Activity activity = UnityPlayer.currentActivity;
		final IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// A null receiver just returns the last sticky battery intent, so nothing is left
		// registered.
		final Intent batteryStatus = activity.registerReceiver(null, filter);

		// This is the raw level, not divided by EXTRA_SCALE, and it is -1 if the extra is absent.
		return batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
	}

	/**
	 * 充電中かどうかの状態を取得します
	 * @return 0:未接続　1:AC充電中 2:USB充電中
	 *
	 */
	static public int GetPluggedStatus(){
		final Activity activity = UnityPlayer.currentActivity;
		final IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		final Intent batteryStatus = activity.registerReceiver(null, filter);
		// 充電中か　0の場合は未充電
		final int plugged =batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
        // Any source other than AC or USB, such as wireless, hits the default case and reads as 0,
        // the same as unplugged.
        switch( plugged )
        {
            case 0:
                return 0;
            case BatteryManager.BATTERY_PLUGGED_AC:
                return 1;
            case BatteryManager.BATTERY_PLUGGED_USB:
                return 2;
            default:
            	break;
        }
        return 0;
    }
}
