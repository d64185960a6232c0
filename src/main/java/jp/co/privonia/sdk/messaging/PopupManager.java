/*
 * Shows push messages as full-screen overlay windows that hold a WebView, and removes them again.
 * showPopup inflates the layout and finds the web view by resource name at run time, then adds the
 * view to the window manager and records it in popups. dismissAll removes every recorded view and
 * empties the list, so popups is the only record of what is on screen.
 */
package jp.co.privonia.sdk.messaging;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

/**
 * ポップアップ表示クラス
 *
 */
class PopupManager {

    private Context context;
    private WindowManager windowManager;
    private List<View> popups = new ArrayList<View>();

    PopupManager(Context context) {
        this.context = context;
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * メッセージのポップアップをオーバーレイで表示する
     * @param message プッシュメッセージ
     * @param fromLocalPush ローカルプッシュかどうか
     */
    void showPopup(final PushMessage message, boolean fromLocalPush) {
        // Runs on the main thread, where views are created and attached. SafeTask logs any
        // failure, such as a missing layout resource, instead of letting it escape.
        MainThread.runOnMainThread(new SafeTask() {
            @Override
            public void execute() {
                View view = LayoutInflater.from(context).inflate(
                        ResourceHelper.getResourceId(context, "jp_co_privonia_messaging_sdk_popup", "layout"), null);
                WebView webView = (WebView) view.findViewById(
                        ResourceHelper.getResourceId(context, "jp_co_privonia_messaging_sdk_webview", "id"));
                // A null or empty url means the message body itself is shown as HTML.
                if (TextUtils.isEmpty(message.url)) {
                    webView.loadData(message.body, "text/html; charset=utf-8", "utf-8");
                } else {
                    webView.loadUrl(message.url);
                }

                // API 26 and later use TYPE_APPLICATION_OVERLAY; older versions use TYPE_PHONE.
                int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE;
                WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                        type, 0, PixelFormat.TRANSLUCENT);
                windowManager.addView(view, params);
                popups.add(view);
            }
        });
    }

    /**
     * 表示中のポップアップをすべて閉じる
     */
    void dismissAll() {
        for (View view : popups) {
            windowManager.removeView(view);
        }
        popups.clear();
    }
}
