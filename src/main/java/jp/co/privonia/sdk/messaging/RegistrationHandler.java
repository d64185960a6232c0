package jp.co.privonia.sdk.messaging;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * 端末登録スレッド
 * 登録に成功したらビューアーIDとトークン送信済を保存し、Callbackに知らせる
 */
class RegistrationHandler extends Thread {

    @Override
    public void run() {
        try {
            PreferencesStore info = MessagingManager.getDeviceIdentity();
            String previousViewerId = info.getViewerId();
            // This is checked before the request, so only a token present beforehand counts as
            // sent.
            boolean hasToken = !TextUtils.isEmpty(info.getRegistrationId());

            JSONObject response = new MessagingRegistration.RegistrationRequest().requestRegistration();
            // With no response, nothing is saved and no callback is made.
            if (response == null) {
                return;
            }
            // A missing viewer_id throws here, before anything is saved. The catch below logs it.
            String viewerId = response.getString("viewer_id");
            info.setViewerId(viewerId);
            if (hasToken) {
                info.setRegistrationIdSent(true);
            }
            AdTrackingStore adTrackingInfo = MessagingManager.getAdTrackingStore();
            if (adTrackingInfo.fetchAdvertisingIdInfo() != null) {
                adTrackingInfo.savePreviousAtid();
            }

            PrivoniaMessaging.Callback callback = MessagingManager.getCallback();
            if (callback != null) {
                // On the first registration the previous id is null, so onRegisterUser fires as
                // well.
                if (!viewerId.equals(previousViewerId)) {
                    callback.onRegisterUser();
                }
                if (hasToken) {
                    callback.onRegisterPush();
                }
            }
        } catch (Throwable e) {
            MessagingHelper.logError(e);
        }
    }
}
