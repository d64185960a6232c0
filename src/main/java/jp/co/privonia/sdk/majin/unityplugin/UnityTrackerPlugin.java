/*
 * Unity-facing bridge to PrivoniaTracker. It keeps one tracker Configuration that setters change
 * on the main thread and that is passed to PrivoniaTracker.initialize. Posted tasks run in order,
 * so setters called before initialize are applied before it runs. Getters read the configuration
 * on the caller's thread, and pushEvent forwards events with or without string parameters.
 */
package jp.co.privonia.sdk.majin.unityplugin;

import android.os.Handler;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

import jp.co.privonia.sdk.dmp.PrivoniaTracker;

public class UnityTrackerPlugin {
    /**
     * Created with the plugin and shared by initialize and every setter and getter.
     */
    private PrivoniaTracker.Configuration configuration = new PrivoniaTracker.Configuration();

    private UnityTrackerPlugin() {

    }

    // Utility
    private static final String MESSAGE_OBJECT_NAME = "MAJIN";
    private String getMessageObjectName() {
        return MESSAGE_OBJECT_NAME;
    }

    /**
     * 計測タグの初期化
     *
     * @param trackingId 計測タグに対したIDを設定する
     */
    public void initialize(final String trackingId) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Uses the application of the activity that is current when the task runs.
                PrivoniaTracker.initialize(UnityPlayer.currentActivity.getApplication(), trackingId, configuration);
            }
        });
    }

    /**
     * CV発生時に任意のURLに遷移して欲しい場合に指定するURLを設定
     *
     * @param applicationUrl 任意のアプリケーションのURL
     */
    public void setLocationAfterCVTracking(final String applicationUrl) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                configuration.setLocationAfterCVTracking(applicationUrl);
            }
        });
    }

    /**
     * CV発生時に遷移するURLを取得
     *
     * @return 任意のアプリケーションのURL
     */
    public String getLocationAfterCVTracking(){
        // Read on the caller's thread, so a value from a setter still queued on the main thread is
        // not yet seen.
        return configuration.getLocationAfterCVTracking();
    }

    /**
     * インストール済みアプリ情報の収集の有効無効設定
     *
     * @param isInstalledAppsCollectionEnabled 有効無効の設定
     */
    public void setInstalledAppsCollectionEnabled(final boolean isInstalledAppsCollectionEnabled) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                configuration.setInstalledAppsCollectionEnabled(isInstalledAppsCollectionEnabled);
            }
        });
    }

    /**
     * インストール済みアプリ情報の収集が有効かどうか
     */
    public boolean isInstalledAppsCollectionEnabled() {
        return configuration.isInstalledAppsCollectionEnabled();
    }

    /**
     * キーと値が交互に並ぶ配列をMapに変換する
     */
    private Map<String, String> convertToMap(final String[] params) {
        // Keys sit at even indices and each value at the next index, so {"a","1","b","2"} gives
        // a=1 and b=2. The array needs an even length, and a repeated key keeps its last value.
        Map<String, String> map = new HashMap<String, String>();
        for (int i = 0, length = params.length; i < length; i += 2) {
            String key = params[i];
            String value = params[i + 1];
            map.put(key, value);
        }
        return map;
    }

    /**
     * パラメータ付きのEvent発火処理
     */
    public void pushEvent(final String eventName, final String[] params) {

        // The map is built on the caller's thread before posting, so later changes to the array do
        // not reach the event.
        final Map<String, String> map = convertToMap(params);

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {

                PrivoniaTracker.pushEvent(eventName, map);
            }
        });
    }

    /**
     * Eventの発火
     *
     * パラメータが無い場合のEvent発火処理
     *
     * @param eventName イベント名
     */
    public void pushEvent(final String eventName) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                PrivoniaTracker.pushEvent(eventName);
            }
        });
    }

}
