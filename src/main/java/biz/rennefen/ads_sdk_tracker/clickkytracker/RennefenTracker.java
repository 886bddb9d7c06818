/*
 * Reports an app open each time the count of started activities leaves zero, except after a
 * configuration change, and reports named actions through sendAction. Both go through
 * saveAndSendTask, which acts only for a referrer from a tracked source: it queues a database row
 * and then starts a SendTask through TrackerService. Static methods reach the one instance through
 * ourInstance, so before initialize they do nothing.
 */
package biz.rennefen.ads_sdk_tracker.clickkytracker;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class RennefenTracker {
    private final static String TAG = RennefenTracker.class.getSimpleName();
    private static boolean IS_LOGGABLE = false;
    private static RennefenTracker ourInstance;
    private final Context context;
    private final Settings settings;
    private Application.ActivityLifecycleCallbacks callback = new Application.ActivityLifecycleCallbacks() {
        // Activities started and not yet stopped; an open is sent only by a start that finds this
        // at zero.
        private int sessionDepth = 0;
        // Set when the last stop was for a configuration change, such as a rotation; the new
        // activity's start that follows it is no new open.
        private boolean changingConfigurations = false;

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {
            // Rotation example: the old activity stops with isChangingConfigurations true, the
            // depth goes from 1 to 0, and the recreated activity's start sees the flag and sends
            // nothing.
            if (sessionDepth == 0 && !changingConfigurations) {
                sendOpen(activity);
            }
            // Logged on every start, also when no open is sent.
            if (isLoggable()) {
                Log.d(TAG, "Open");
            }
            sessionDepth++;
        }

        @Override
        public void onActivityResumed(Activity activity) {

        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {
            // Overwritten on every stop, so a normal stop after a rotation clears it and the next
            // start from zero is an open again.
            changingConfigurations = activity.isChangingConfigurations();
            // Keeps the count at zero or above, for example for a stop whose start was never
            // counted.
            if (sessionDepth > 0) {
                sessionDepth--;
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    };

    private RennefenTracker(Application context) {
        this.context = context;
        context.registerActivityLifecycleCallbacks(this.callback);
        DataManager.initializeInstance(context);
        settings = new Settings(context);
    }

    /**
     * Only the first call builds the tracker; later calls are ignored, even with another
     * Application.
     */
    public static void initialize(Application context) {
        if (ourInstance == null) {
            ourInstance = new RennefenTracker(context);
        }
    }

    static RennefenTracker getInstance() {
        return ourInstance;
    }

    public static void sendAction(Context context, String action) {
        saveAndSendTask(context, DataManager.ACTION, action);
    }

    static private void send(Context context, Referrer referrer) {
        // The campaign id goes out as the ad id, and the ANDROID_ID setting goes out as the device
        // id.
        TrackerService.startTask(context, new SendTask(getUniqueId(context), context.getPackageName(), referrer.clickId, referrer.campaignId));
    }

    private static String getUniqueId(Context context) {
        return android.provider.Settings.Secure.getString(context.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);
    }

    static private void sendOpen(Context context) {
        saveAndSendTask(context, DataManager.OPEN, null);
    }

    private static void saveAndSendTask(Context context, String type, String action) {
        // The referrer is read at send time, so a referrer saved later applies only to later opens
        // and actions.
        Referrer referrer = isInitialized() ? getInstance().getReferrer() : null;
        if (isLoggable()) {
            Log.d(TAG, "Refferer" + referrer + "");
        }
        if (referrer != null && referrer.isTrackedSource()) {
            // Started before the SendTask so that, when tasks run in start order, the new row
            // exists when SendTask reads the queue.
            TrackerService.startTask(context, new AddDatabaseItemTask(new TrackerIssue(0, type, action)));
            send(context, referrer);
        }
    }

    static void saveReferrer(Referrer referrer) {
        // A null referrer, or a call before initialize, leaves the stored referrer unchanged.
        if (isInitialized() && referrer != null) {
            getInstance().settings.saveReferrer(referrer);
        }
    }

    public static boolean isLoggable() {
        return IS_LOGGABLE;
    }

    public static void setLoggable(boolean isLogable) {
        IS_LOGGABLE = isLogable;
    }

    private static boolean isInitialized() {
        return ourInstance != null;
    }

    public Referrer getReferrer() {
        if (isInitialized()) {
            if (isLoggable()) {
                Log.d(TAG, "Get refferer");
            }
            // Reads the singleton's settings, not this instance's, and gives null before
            // initialize.
            return getInstance().settings.getReferrer();
        }
        return null;
    }
}
