/*
 * Handles an incoming remote message. It restores the messaging configuration when none is set up
 * and drops the message when notifications are disabled. Otherwise it builds a PushMessage and
 * delivers it as a local notification.
 */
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

        PushMessage pushMessage = new PushMessage(data);
        LocalNotificationReceiver.deliver(context, pushMessage, pushMessage.getExtraJson(), true);
    }
}
