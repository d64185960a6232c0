/*
 * Application subclass that relays messaging events to Unity and restarts messaging when the
 * process starts. When UnityPlugin.initialize has run on an earlier launch, onCreate rebuilds the
 * saved configuration from Preferences, registers itself as the callback and initializes
 * PrivoniaMessaging with the stored app ID. Each callback turns its event into a JSON string or an
 * empty string and hands it to sendMessage for delayed delivery.
 */
package jp.co.privonia.sdk.majin.unityplugin;

import android.app.Application;
import android.content.Context;

import com.unity3d.player.UnityPlayer;

import jp.co.privonia.sdk.messaging.PrivoniaMessaging;

import org.json.JSONException;
import org.json.JSONObject;

public class UnityApplication extends Application implements PrivoniaMessaging.Callback {

    // Utility
    private static final String UNITYSIDE_RECEIVE_NOTIFICATION_CALLBACK_HANDLER = "onReceiveNotification";
    private static final String UNITYSIDE_LAUNCH_FROM_NOTIFICATION_CALLBACK_HANDLER = "onLaunchFromNotification";
    private static final String UNITYSIDE_REGISTERPUSH_CALLBACK_HANDLER = "onRegisterPush";
    private static final String UNITYSIDE_REGISTERUSER_CALLBACK_HANDLER = "onRegisterUser";
    /**
     * Name of the Unity GameObject that receives every message; the handler names above must match
     * methods on it.
     */
    private static final String MESSAGE_OBJECT_NAME = "MAJIN";

    @Override
    public void onCreate() {

        // MAJINについてはinitializeでcallbackを設定しなければ受け取れない
        // initialize -> 即onRegisterPushが返ってくるため, configurationに設定しておく
        // かつinitializeが呼ばれた段階でこのクラスのインスタンスにcallbackを持たせる
        super.onCreate();

        Context context = this.getApplicationContext();
        Preferences preferences = new Preferences(context);

        // On a launch before the plugin's first initialize, the flag is false and nothing is
        // initialized here.
        if (preferences.didInitializeCalledInPlugin()) {
            // Marks this start as not the first boot in the "ma" file; UnityPlugin.initialize sets
            // the same flag to true.
            preferences.setUnityFirstBoot(false);
            PrivoniaMessaging.Configuration configuration = preferences.getConfiguration();
            configuration.setCallback(this);
            PrivoniaMessaging.initialize(this, preferences.getAppId(), configuration);
        }
    }

    @Override
    public void onRegisterUser() {
        sendMessage(UNITYSIDE_REGISTERUSER_CALLBACK_HANDLER, "");
    }

    @Override
    public void onRegisterPush() {
        sendMessage(UNITYSIDE_REGISTERPUSH_CALLBACK_HANDLER, "");
    }

    @Override
    public void onReceiveNotification(PrivoniaMessaging.NotificationEvent notificationEvent, boolean isBackground) {
        JSONObject param = new JSONObject();
        try {
            param.put("id", notificationEvent.getNotificationId());
            param.put("message", notificationEvent.getMessage());
            // The extra data is sent as a JSON string inside the object, not as a nested object,
            // so the Unity side must parse it again. A missing extra becomes "{}".
            param.put("extra", notificationEvent.getExtra() == null ? "{}" : notificationEvent.getExtra().toString());
            param.put("isRemote", notificationEvent.getRemoteNotification());
            param.put("isBackground", isBackground);
            sendMessage(UNITYSIDE_RECEIVE_NOTIFICATION_CALLBACK_HANDLER, param.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLaunchFromNotification(PrivoniaMessaging.NotificationEvent notificationEvent) {
        JSONObject param = new JSONObject();
        try {
            param.put("id", notificationEvent.getNotificationId());
            param.put("message", notificationEvent.getMessage());
            param.put("extra", notificationEvent.getExtra() == null ? "{}" : notificationEvent.getExtra().toString());
            param.put("isRemote", notificationEvent.getRemoteNotification());
            sendMessage(UNITYSIDE_LAUNCH_FROM_NOTIFICATION_CALLBACK_HANDLER, param.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on a new thread so the caller is not held for the three-second wait before the send.
     * Any error from the send is printed and never rethrown.
     */
    private void sendMessage(final String callbackHandler, final String jsonString) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(3000);
                    UnityPlayer.UnitySendMessage(MESSAGE_OBJECT_NAME, callbackHandler, jsonString);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }).start();
    }
}
