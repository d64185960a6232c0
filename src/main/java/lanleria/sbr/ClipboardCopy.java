/*
 * Copies a given string to the system clipboard as plain text, doing the clipboard write on the
 * current Unity activity's UI thread.
 */
package lanleria.sbr;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;

import com.unity3d.player.UnityPlayer;

// クリップボード操作クラス
public class ClipboardCopy {
    // 渡された文字列をクリップボードにコピーする
    public void CopyToClipboard(final String in_text)
    {
        // The activity is captured before posting, so the runnable uses this one even if the
        // current activity changes before it runs.
        final Activity activity = UnityPlayer.currentActivity;

        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                ClipData clip = ClipData.newPlainText("my_invita_id", in_text);
                ClipboardManager cm = (ClipboardManager)activity.getSystemService(activity.CLIPBOARD_SERVICE);
                cm.setPrimaryClip(clip);
            }
        });
    }
}
