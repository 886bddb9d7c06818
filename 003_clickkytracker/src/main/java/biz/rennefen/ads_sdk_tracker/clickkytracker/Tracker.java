/*
 * Single entry point that watches activity starts and reports app opens for installs whose stored
 * referrer comes from the tracked source. init registers lifecycle callbacks, initializes
 * TrackerDatabase and creates ReferrerStorage. When the first activity starts after the app was
 * fully backgrounded, trackEvent loads the saved Referrer. If the source matches, it enqueues an
 * IssueTask that stores the event and then an EventSender that uploads all stored events. Static
 * methods check isInitialized() first, so calls made before init do nothing.
 */
package biz.rennefen.ads_sdk_tracker.clickkytracker;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

public class Tracker {

    private static final String TAG = Tracker.class.getSimpleName();

    /**
     * A static flag shared by every class in the package, so log output is the same everywhere
     * whatever the instance state.
     */
    private static boolean DEBUG = false;
    private final Context appContext;
    private final ReferrerStorage storage;

    /**
     * Singleton instance
     */
    private static Tracker instance;

    private Application.ActivityLifecycleCallbacks lifecycleCallbacks =
        new Application.ActivityLifecycleCallbacks() {

          // Count of activities in "STARTED" state
          private int startedCount = 0;
          // Set when the last stop was for a configuration change, such as a rotation; the new
          // activity's start that follows it is no new open.
          private boolean changingConfigurations = false;

          @Override
          public void onActivityCreated(Activity activity, Bundle bundle) {

          }

          @Override
          public void onActivityStarted(Activity activity) {
            // Worked example: on rotation the old activity stops with changingConfigurations true
            // and the count goes from 1 to 0, then the new activity starts at 0 but no open is
            // tracked. After Home and a return, the stop sets the flag false, so the start counts
            // as an open.
            if (startedCount == 0 && !changingConfigurations) {
              trackOpen(activity);
            }
            if (isDebug()) {
              Log.d(TAG, "Open");
            }
            startedCount++;
          }

          @Override
          public void onActivityResumed(Activity activity) {

          }

          @Override
          public void onActivityPaused(Activity activity) {

          }

          @Override
          public void onActivityStopped(Activity activity) {
            changingConfigurations = activity.isChangingConfigurations();
            // The guard keeps the count from going below zero when a stop is seen without a
            // matching start.
            if (startedCount > 0) {
              startedCount--;
            }
          }

          @Override
          public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

          }

          @Override
          public void onActivityDestroyed(Activity activity) {

          }
        };

    /**
     * The callbacks are registered before the database exists, but they only fire on later
     * activity starts, after this constructor has finished.
     */
    private Tracker(Application appContext) {
      this.appContext = appContext;
      appContext.registerActivityLifecycleCallbacks(lifecycleCallbacks);

      TrackerDatabase.initialize(appContext);
      storage = new ReferrerStorage(appContext);
    }

    /**
     * Only the first call creates the instance; later calls, even with another Application, are
     * ignored.
     */
    public static void init(Application application) {
      if (instance == null) {
        instance = new Tracker(application);
      }
    }

    static Tracker getInstance() {
      return instance;
    }


    public static void trackAction(Context context, String action) {
      trackEvent(context, TrackerDatabase.TYPE_ACTION, action);
    }

    /**
     * Track open using click
     */
    private static void trackReferrer(Context context, Referrer referrer) {
      // The ad_id sent to the server is the referrer's campaign id, and the package name is sent
      // as the bundle id.
      EventSender src = new EventSender(getAndroidId(context), context.getPackageName(),
          referrer.clickId, referrer.campaignId);
      TrackerService.enqueueTask(context, src);
    }


    private static String getAndroidId(Context context) {
      return Settings.Secure.getString(
          context.getContentResolver(),
          Settings.Secure.ANDROID_ID);
    }

    private static void trackOpen(Context context) {
      trackEvent(context, TrackerDatabase.TYPE_OPEN, null);
    }

    /**
     * The action argument is stored only for ACTION events; trackOpen passes null.
     */
    private static void trackEvent(Context context, String type, String action) {

      Referrer referrer = isInitialized() ? getInstance().getReferrer() : null;

      if (isDebug()) {
        Log.d(TAG, "Refferer" + referrer + "");
      }
      if (referrer != null && referrer.isTrackedSource()) {
        // The id 0 is a placeholder, because the database assigns the real id. This task is
        // enqueued first, and the service handles intents one at a time, so the row exists before
        // EventSender reads the table.
        TrackerService.enqueueTask(context, new IssueTask(new TrackerIssue(0, type, action)));
        trackReferrer(context, referrer);
      }
    }

    /**
     * Referrers received before init are dropped, not kept for later.
     */
    static void saveReferrer(Referrer referrer) {
      if (isInitialized() && referrer != null) {
        getInstance().storage.saveReferrer(referrer);
      }
    }

    public static boolean isDebug() {
      return DEBUG;
    }

    /**
     * Setup debug property and output logs
     *
     * @param DEBUG debug
     */
    public static void setDebug(boolean DEBUG) {
      Tracker.DEBUG = DEBUG;
    }

    private static boolean isInitialized() {
        return instance != null;
    }

    /**
     * The instance is ignored and the singleton's storage is read, so the result is the same on
     * any receiver.
     */
    public Referrer getReferrer() {
        if (isInitialized()) {
            if (isDebug()) {
                Log.d(TAG, "Get refferer");
            }
            return getInstance().storage.loadReferrer();
        }
        return null;
    }
}
