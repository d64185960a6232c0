/*
 * Runs when Firebase issues a new instance ID token. It stores the token, marks it as unsent, and
 * if it is non-empty queues a registration so the server learns the new token.
 */
package jp.co.privonia.sdk.messaging;

import android.text.TextUtils;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import jp.co.privonia.sdk.internal.PrivoniaInternalLogger;

/**
 * FCMクライアント通知サービスクラス
 *
 */
public class FcmNotificationTokenService extends FirebaseInstanceIdService {

  /**
   * FCMトークン通知
   */
  @Override
  public void onTokenRefresh() {
    super.onTokenRefresh();
    String token = FirebaseInstanceId.getInstance().getToken();
    PrivoniaInternalLogger.logDebug("onTokenRefresh called");
    PrivoniaInternalLogger.logDebug("refreshed token: " + token);
    PreferencesStore ps = new PreferencesStore(getApplicationContext());
    // preference に保存
    ps.setRegistrationId(token);
    // Reset on every refresh, including one with an empty token.
    ps.setRegistrationIdSent(false);
    if (!TextUtils.isEmpty(token)) {
      // 登録処理
      // MessagingManager has not been initialized, restore values from preferences
      if (!MessagingManager.isConfigured()) {
          // The service can run without the app having initialized the SDK, so saved configuration
          // is restored before the task is sent.
          MessagingManager.restoreConfiguration(getApplicationContext());
      }
      MessagingManager.sendTask(new RegistrationHandler());
    }
  }

}
