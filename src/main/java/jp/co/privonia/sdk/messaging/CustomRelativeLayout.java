/*
 * Layout for the rich content popup that takes over the back key. A completed back press steps the
 * embedded WebView back through its history, or closes the popup once no earlier page is left.
 */
package jp.co.privonia.sdk.messaging;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.RelativeLayout;

/**
 * リッチコンテンツ用LayoutManager
 *
 */
public class CustomRelativeLayout extends RelativeLayout {

  private boolean backKeyDown = false;

  /**
   * コンストラクタ
   * @param context アプリケーションコンテキスト
   */
  public CustomRelativeLayout(Context context) {
    super(context);
  }

  /**
   * コンストラクタ
   * @param context アプリケーションコンテキスト
   * @param attrs 属性セット
   */
  public CustomRelativeLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * コンストラクタ
   * @param context アプリケーションコンテキスト
   * @param attrs 属性セット
   * @param defStyleAttr スタイル属性値
   */
  public CustomRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override
  public boolean dispatchKeyEvent(@NonNull KeyEvent event) {
    // Every back key event is consumed by returning true, so views and the activity below never
    // see it; other keys go through normal dispatch.
    boolean ret = true;
    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
      //バックキーが押されたことを検知した場合
      if (event.getAction() == KeyEvent.ACTION_DOWN) {
        backKeyDown = true;
      }
      // The release is acted on only after this layout has seen a press.
      if (backKeyDown && event.getAction() == KeyEvent.ACTION_UP) {
        //バックキーが離された場合
        WebView wView = (WebView) findViewById(ResourceHelper.getResourceId(getContext(), "jp_co_privonia_messaging_sdk_webview", "id"));
        if (wView != null && wView.canGoBack()) {
          //戻れるページがある場合は前のページへ戻る
          wView.goBack();
        } else {
          //ポップアップを閉じる
          MessagingManager.dismissPopup(getContext());
        }
      }
    } else {
      ret = super.dispatchKeyEvent(event);
    }
    return ret;
  }

}
