package lanleria.sbr.line;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.unity3d.player.UnityPlayer;

public class LineAccess {
    private final String LINE_APP_ID = "jp.naver.line.android";

    public void Post(final String in_gameObjectName, final String in_text)
    {
        // The activity is captured so the UI-thread runnable works with the activity that was
        // current at call time.
        final Activity currentActivity = UnityPlayer.currentActivity;


        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    PackageManager manager = currentActivity.getPackageManager();
                    // The result is unused because this call is only an existence check. A missing
                    // package throws NameNotFoundException, which skips the intent and goes
                    // straight to the catch.
                    manager.getApplicationInfo(LINE_APP_ID, PackageManager.GET_META_DATA);

                    // アプリが見つかった場合のみ送信処理を行う
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("line://msg/text/" + in_text));
                    currentActivity.startActivity(intent);

                } catch (PackageManager.NameNotFoundException e) {
                    // LINEアプリが存在しないときの処理
                    UnityPlayer.UnitySendMessage(in_gameObjectName, "OnLineNotInstalled", "LINE_NOT_INSTALLED");
                }
            }
        });
    }
}
