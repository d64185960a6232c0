/*
 * Detects when the app returns to the foreground by counting started and stopped activities.
 * Moving from zero to one started activity either resumes a paused SDK or sends a launch event,
 * queuing a re-registration first when one is needed. The orientation saved on each resume lets a
 * restart caused only by rotation be ignored.
 */
package jp.co.privonia.sdk.messaging;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;

import java.util.Map;

/**
 * アクティビティのライフサイクル監視
 *
 */

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
class ForegroundTracker implements Application.ActivityLifecycleCallbacks {
  private int startedActivityCount;
  private int lastOrientation = 0; // 0 means never

  public ForegroundTracker() {
    // Starting at 1 when isUnityFirstBoot reports true means the first activity start does not
    // fire notifyForeground.
    startedActivityCount = MessagingManager.getDeviceIdentity().isUnityFirstBoot() ? 1 : 0;
  }

  private int getOrientation(Activity activity) {
    return activity.getResources().getConfiguration().orientation;
  }

  private void notifyForeground() {
    if (MessagingManager.isPaused()) {
      // auto-resume paused SDK
      MessagingManager.resume();
    } else {
      // send launch events
      MessagingManager.ActionDispatcher.runWhenReadyWithin(new SafeTask() {
        @Override
        public void execute() {
          if (MessagingRegistration.needsReregistration()) {
            MessagingManager.sendTask(new RegistrationHandler());
          }
          Map<String, Object> params = MessagingRegistration.buildLaunchParams();
          MessagingManager.sendEvent(new TrackingEvent(TrackingEvent.EventType.LAUNCH, params));
        }
      }, 100);
    }

  }

  public boolean isInBackground() {
    return startedActivityCount <= 0;
  }

  @Override
  public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

  }

  @Override
  public void onActivityDestroyed(Activity activity) {

  }

  @Override
  public void onActivityPaused(Activity activity) {

  }

  @Override
  public void onActivityResumed(Activity activity) {
    lastOrientation = getOrientation(activity);
  }

  @Override
  public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

  }

  @Override
  public void onActivityStarted(Activity activity) {
    int orientation = getOrientation(activity);
    // lastOrientation 0 means none was recorded, so the very first start is never treated as a
    // rotation; a last value of 1 with 2 now counts as rotated.
    boolean isRotated = lastOrientation != orientation && lastOrientation != 0;
    if (startedActivityCount <= 0 && !isRotated) {
      notifyForeground();
    }
    startedActivityCount++;
  }

  @Override
  public void onActivityStopped(Activity activity) {
    startedActivityCount--;
  }

}
