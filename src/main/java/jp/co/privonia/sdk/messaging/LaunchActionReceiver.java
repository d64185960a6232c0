/*
 * Handles taps on SDK notifications. A cancel action only clears the notification history. A
 * launch action parses the original message, clears history and removes the tapped notification.
 * It then schedules the callback and LAUNCH event for when the dispatcher is ready, pauses the SDK
 * and opens the launch activity. Any exception on that path is logged and the activity is still
 * opened through fallbackLaunch. Static factories build the matching intents and pending intents,
 * and newFilter lists the three actions handled here.
 */
package jp.co.privonia.sdk.messaging;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.Map;

import jp.co.privonia.sdk.internal.PrivoniaInternalLogger;

import org.json.JSONObject;

/**
 * PUSHアクションレセイブクラス
 *
 */
public class LaunchActionReceiver extends BroadcastReceiver {

  private Intent getLaunchIntent(Context context) {
    String packageName = context.getPackageName();
    return context.getPackageManager().getLaunchIntentForPackage(packageName);
  }

  private void handleIntent(final Context context, Intent intent) {
    if (!MessagingManager.isConfigured()) {
        // A receiver may run where the app never initialized the SDK, so saved configuration is
        // restored first.
        MessagingManager.restoreConfiguration(context.getApplicationContext());
    }
    final String action = intent.getAction();
    if (action.equals("jp.co.privonia.sdk.messaging.action.launch_cancel")) {
      // clear notification
      PreferenceStore.NotificationHistoryStore.clearNotifications(context);
      return;
    }

    // launchIntent == null の場合は launch しない
    final Intent launchIntent = resolveLaunchIntent(context);
    if (launchIntent == null) {
      return;
    }

    String jsonString = intent.getStringExtra("message_original");
    // Local push intents carry no notification_id, so they get -1 and skip the cancel below.
    int notificationId = intent.getIntExtra("notification_id", -1);
    PushMessage tempMessage;
    try {
      tempMessage = new PushMessage(jsonString);
    } catch (IllegalArgumentException e) {
      // unexpected json, just launch
      MessagingHelper.logError(e);
      // A message that cannot be parsed still opens the app, but sends no event and leaves history
      // untouched.
      startLaunchActivity(context, launchIntent);
      return;
    }
    final PushMessage pushMessage = tempMessage;
    final boolean isLocal = isLocalPushAction(action);

    PreferenceStore.NotificationHistoryStore.clearNotifications(context);

    if (notificationId >= 0) {
      NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      notificationManager.cancel(notificationId);
    }

    MessagingManager.ActionDispatcher.runWhenReady(new SafeTask() {
      @Override
      public void execute() {
        // notify the app callback on the main thread
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
          public void run() {
            PrivoniaMessaging.Callback callback = MessagingManager.getCallback();
            if (callback != null) {
              // Local messages give the callback no extra JSON and are flagged as not remote.
              JSONObject extra = isLocal ? null : pushMessage.getExtraJson();
              callback.onLaunchFromNotification(new PrivoniaMessaging.NotificationEvent(pushMessage.messageId, pushMessage.body, extra, !isLocal));
            }
          }
        });

        // Local launches use the numeric notificationId as text, so 7 becomes "7"; only remote
        // launches add the id to params as sched.
        String scheduleId = isLocal ? String.valueOf(pushMessage.notificationId) : pushMessage.scheduleId;
        recordLaunch(scheduleId);
        Map<String, Object> params = MessagingRegistration.buildLaunchParams();
        if (!isLocal) {
          params.put("sched", scheduleId);
        }
        MessagingManager.sendEvent(new TrackingEvent(TrackingEvent.EventType.LAUNCH, params));
      }
    });

    // Pausing before the activity starts means ForegroundTracker.notifyForeground resumes the SDK
    // instead of sending its own LAUNCH event, leaving only the one queued above.
    MessagingManager.pause();
    startLaunchActivity(context, launchIntent);
  }

  private boolean isLocalPushAction(String action) {
    return action.equals("jp.co.privonia.sdk.messaging.action.launch_from_local_push");
  }

  private Intent resolveLaunchIntent(Context context) {
    Intent launchIntent;
    String name = PrivoniaMessaging.Configuration.getNotificationLaunchActivity(context);
    // An empty setting, or a class name that does not resolve, falls back to the package's
    // launcher intent, which may be null.
    if (TextUtils.isEmpty(name)) {
      launchIntent = getLaunchIntent(context);
    } else {
      try {
        launchIntent = new Intent(context, Class.forName(name));
      } catch (ClassNotFoundException e) {
        launchIntent = getLaunchIntent(context);
      }
    }
    return launchIntent;
  }

  private void startLaunchActivity(final Context context, final Intent launchIntent) {
    // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a context that is not an
    // activity; setFlags also replaces any flags already set.
    launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    MainThread.runOnMainThread(new SafeTask() {
      @Override
      public void execute() {
        context.startActivity(launchIntent);
      }
    });
  }

  private void recordLaunch(String scheduleId) {
    // Empty or null ids are not recorded.
    if (TextUtils.isEmpty(scheduleId)) {
      return;
    } else {
      MessagingManager.getDeviceIdentity().setScheduleId(scheduleId);
    }
  }

  private void fallbackLaunch(Context context) {
    // Swallows everything so onReceive never throws, even if the fallback itself fails.
    try {
      Intent intent = resolveLaunchIntent(context);
      if (intent != null) {
        startLaunchActivity(context, intent);
      }
    } catch (Throwable t) {
      PrivoniaInternalLogger.logError(t);
    }
  }

  public static Intent newCancelIntent(Context context) {
    Intent intent = new Intent(context, LaunchActionReceiver.class);
    intent.setAction("jp.co.privonia.sdk.messaging.action.launch_cancel");
    return intent;
  }

  public static PendingIntent newCancelPendingIntent(Context context) {
    Intent intent = newCancelIntent(context);
    // Request code 0 with FLAG_UPDATE_CURRENT makes every cancel pending intent the same one,
    // updated in place.
    return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
  }

  public static IntentFilter newFilter() {
    IntentFilter filter = new IntentFilter();
    filter.addAction("jp.co.privonia.sdk.messaging.action.launch_from_push");
    filter.addAction("jp.co.privonia.sdk.messaging.action.launch_from_local_push");
    filter.addAction("jp.co.privonia.sdk.messaging.action.launch_cancel");

    return filter;
  }

  public static Intent newLaunchFromLocalPushIntent(Context context, PushMessage pushMessage) {
    Intent intent = new Intent(context, LaunchActionReceiver.class);
    intent.setAction("jp.co.privonia.sdk.messaging.action.launch_from_local_push");
    intent.putExtra("message_original", pushMessage.original);
    return intent;
  }

  public static PendingIntent newLaunchFromLocalPushPendingIntent(Context context, PushMessage pushMessage) {
    Intent intent = newLaunchFromLocalPushIntent(context, pushMessage);
    // Using notificationId as the request code keeps pending intents for different local messages
    // apart, since extras alone do not make them distinct.
    return PendingIntent.getBroadcast(context, pushMessage.notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
  }

  public static Intent newLaunchFromPushIntent(Context context, PushMessage pushMessage) {
    Intent intent = new Intent(context, LaunchActionReceiver.class);

    intent.setAction("jp.co.privonia.sdk.messaging.action.launch_from_push");
    intent.putExtra("message_original", pushMessage.original);
    intent.putExtra("notification_id", pushMessage.notificationId);

    return intent;

  }

  public static PendingIntent newLaunchFromPushPendingIntent(Context context, PushMessage pushMessage) {
    Intent intent = newLaunchFromPushIntent(context, pushMessage);
    // Remote pushes are keyed by getScheduleIdInt; two pushes with the same value share one
    // pending intent, whose extras are replaced by the newer message.
    return PendingIntent.getBroadcast(context, pushMessage.getScheduleIdInt(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
  }

  @Override
  public void onReceive(final Context context, Intent intent) {
    try {
      handleIntent(context, intent);
    } catch (Throwable e) {
      PrivoniaInternalLogger.logError(e);
      fallbackLaunch(context);
    }
  }
}
