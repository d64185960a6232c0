package jp.co.privonia.sdk.messaging;

import android.content.Context;

import java.util.Map;

import jp.co.privonia.sdk.internal.PrivoniaInternalLogger;

/**
 * リモート通知処理クラス
 *
 */
class NotificationHandler {

    void handleNotification(String messageId, Map<String, String> data, Context context) {
        PrivoniaInternalLogger.logDebug("received message: " + messageId);
        // MessagingManager has not been initialized, restore values from preferences
        if (!MessagingManager.isConfigured()) {
            MessagingManager.restoreConfiguration(context.getApplicationContext());
        }
        if (!MessagingManager.isNotificationEnabled()) {
            return;
        }

        final PushMessage pushMessage = new PushMessage(data);
        final boolean inForeground = MessagingManager.isAppInForeground();
        final PrivoniaMessaging.NotificationEvent event =
                new PrivoniaMessaging.NotificationEvent(pushMessage.messageId, pushMessage.body, pushMessage.getExtraJson(), true);

        MainThread.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                PrivoniaMessaging.Callback callback = MessagingManager.getCallback();
                //app in background
                if (callback != null && !inForeground) {
                    callback.onReceiveNotification(event, inForeground);
                }
            }
        });

        if (inForeground) {
            MessagingManager.showNotification(context.getApplicationContext(), pushMessage, false);
        }
    }
}
