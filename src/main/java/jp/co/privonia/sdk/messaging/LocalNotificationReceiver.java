/*
 * Receives the broadcast for a scheduled local notification, rebuilds a PushMessage from the
 * serialized ScheduledMessage, removes its stored envelope and passes it to deliver. deliver takes
 * a remote flag, so the same foreground-or-background rule serves remote messages too.
 */
package jp.co.privonia.sdk.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import jp.co.privonia.sdk.internal.PrivoniaInternalLogger;

import org.json.JSONObject;

/**
 * ローカル通知レセイブクラス
 *
 */

public class LocalNotificationReceiver extends BroadcastReceiver {

  void handleLocalSend(final Context context, Intent intent) {
    String action = intent.getAction();
    if (action.equals("jp.co.privonia.sdk.push.action.local_send")) {
      // handle local notification
      Bundle b = intent.getBundleExtra("envelop");
      // The message travels as a Serializable inside a bundle, and both levels use the key
      // envelop.
      ScheduledMessage message = (ScheduledMessage)b.getSerializable("envelop");

      if (message != null) {
        String scheduled = message.toJsonString();
        final PushMessage pushMessage = new PushMessage(scheduled);
        JSONObject extraJson = pushMessage.getExtraJson();
        String label = pushMessage.label;

        // MessagingManager has not been initialized, restore values from preferences
        if (!MessagingManager.isConfigured()) {
            MessagingManager.restoreConfiguration(context.getApplicationContext());
        }
        // The stored envelope is removed by label before delivery.
        MessagingManager.getPreferenceStore().removeLocalNotificationEnvelop(label);

        deliver(context, pushMessage, extraJson, false);
      }
    }
  }

  static void deliver(final Context context, PushMessage pushMessage, JSONObject extraJson, boolean remote) {
        // Background state is read once, so the callback and the notification decision agree even
        // if the state changes before the posted task runs.
        final boolean inBackground = MessagingManager.isAppInBackground();
        final PrivoniaMessaging.NotificationEvent event =
                new PrivoniaMessaging.NotificationEvent(pushMessage.messageId, pushMessage.body, extraJson, remote);

        MainThread.runOnMainThread(new Runnable() {
         @Override
         public void run() {
          PrivoniaMessaging.Callback callback = MessagingManager.getCallback();
          //app in foreground
          if (callback != null && !inBackground) {
            callback.onReceiveNotification(event, inBackground);
          }
         }
        });

        if (inBackground) {
          // !remote passes true for local messages.
          MessagingManager.showNotification(context.getApplicationContext(), pushMessage, !remote);
        }
  }

  @Override
  public void onReceive(final Context context, Intent intent) {
    try {
      handleLocalSend(context, intent);
    } catch (Throwable e) {
      PrivoniaInternalLogger.logError(e);
    }
  }
}
