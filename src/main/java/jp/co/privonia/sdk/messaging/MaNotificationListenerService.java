/*
 * Receives FCM messages and passes the message ID and data map to a new NotificationHandler with
 * the application context. Any error is printed and logged so it never escapes the service.
 */
package jp.co.privonia.sdk.messaging;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * メッセージング通知リスナーサービスクラス
 *
 */
public class MaNotificationListenerService extends FirebaseMessagingService {

  /**
   * FCM通知受信
   * @param remoteMessage FCM RemoteMessage
   */
  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {
    super.onMessageReceived(remoteMessage);
    try {
      NotificationHandler notificationHandler = new NotificationHandler();
      notificationHandler.handleNotification(remoteMessage.getMessageId(), remoteMessage.getData(), getApplicationContext());
    } catch (Throwable e) {
      e.printStackTrace();
      MessagingHelper.logError(e);
    }
  }

}
