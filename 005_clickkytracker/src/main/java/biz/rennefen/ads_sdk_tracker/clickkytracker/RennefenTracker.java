/*
 * A process-wide singleton that, once initialized with the Application, counts started activities
 * and, when that count rises from zero outside a configuration change, queues an "open" record and
 * a send task, but only if a valid referrer is stored. sendAction queues an action record and then
 * a send task. Each record and send goes through TrackerService.startTask, and the send carries
 * the device's ANDROID_ID and package name.
 */
package biz.rennefen.ads_sdk_tracker.clickkytracker;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class RennefenTracker {
    private static final String TAG = RennefenTracker.class.getSimpleName();
    /**
     * Static and shared by every caller; setLoggable flips it and each debug log checks it.
     */
    private static boolean IS_LOGGABLE = false;
    private static RennefenTracker ourInstance;

    private final Context context;
    private final Settings settings;

    private RennefenTracker(Application context) {
        this.context = context;
        // Field initializers run before the constructor body, so callback is already set when it
        // is registered here.
        context.registerActivityLifecycleCallbacks(callback);
        DataManager.initializeInstance(context);
        settings = new Settings(context);
    }

    public static void initialize(Application context) {
        // Not synchronized; a second call is ignored, along with its Application.
        if (ourInstance == null) {
            ourInstance = new RennefenTracker(context);
        }
    }

    static RennefenTracker getInstance() {
        return ourInstance;
    }


    private Application.ActivityLifecycleCallbacks callback = new Application.ActivityLifecycleCallbacks() {
        // Number of activities started but not yet stopped. For example, A starts (0→1, open
        // sent), B starts (1→2), and both stop (→0); the next start sends another open.
        private int sessionDepth = 0;
        // Set when the last stop was for a configuration change, such as a rotation; the new
        // activity's start that follows it is no new open.
        private boolean changingConfigurations = false;

        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {}

        @Override
        public void onActivityStarted(Activity activity) {
            // After a rotation the old activity's stop leaves depth at 0 with the flag true, so
            // the recreated activity's start sends nothing. The flag is cleared only by the next
            // stop.
            if (sessionDepth == 0 && !changingConfigurations) {
                sendOpen(activity);
            }
            if (isLoggable()) {
                Log.d(TAG, "Open");
            }
            sessionDepth++;
        }

        @Override
        public void onActivityResumed(Activity activity) {}

        @Override
        public void onActivityPaused(Activity activity) {}

        @Override
        public void onActivityStopped(Activity activity) {
            changingConfigurations = activity.isChangingConfigurations();
            // Keeps depth from going negative when an activity that started before registration is
            // stopped.
            if (sessionDepth > 0) {
                sessionDepth--;
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}

        @Override
        public void onActivityDestroyed(Activity activity) {}
    };



    /**
     * Method of sending an event to the tracker.
     *
     * @param action An identifier for the particular user action.
     **/
    public static void sendAction(Context context, String action) {
        // The record is queued before the send task so that the send can pick it up.
        TrackerService.startTask(context, new AddDatabaseItemTask(new TrackerIssue(0, DataManager.ACTION, action)));
        send(context);
    }

    private static void send(Context context) {
        TrackerService.startTask(context, new SendTask(getUniqueId(context), context.getPackageName()));
    }

    private static String getUniqueId(Context context) {
        // Fully qualified because this package's own Settings class shadows the platform one.
        return android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
    }

    private static void sendOpen(Context context) {
        // Reached only from the registered callback, so an instance exists here.
        Referrer referrer = getInstance().getReferrer();
        if (isLoggable()) {
            Log.d(TAG, "Refferer" + referrer + "");
        }
        // Without a valid referrer no open record is stored and nothing is sent.
        if (referrer != null && referrer.isValid()) {
            TrackerService.startTask(context, new AddDatabaseItemTask(new TrackerIssue(0, DataManager.OPEN, null)));
            send(context);
        }
    }

    static void saveReferrer(Referrer referrer) {
        // Calls made before initialize, or with a null referrer, are dropped silently.
        if (isInitialized() && referrer != null) {
            getInstance().settings.saveReferrer(referrer);
        }
    }

    /**
     * @return is debug mode enabled
     */
    public static boolean isLoggable() {
        return IS_LOGGABLE;
    }

    /**
     * @param isLogable enable/disable debug mode
     */
    public static void setLoggable(boolean isLogable) {
        RennefenTracker.IS_LOGGABLE = isLogable;
    }

    private static boolean isInitialized() {
        return ourInstance != null;
    }

    public Referrer getReferrer() {
        if (isInitialized()) {
            if (isLoggable()) {
                Log.d(TAG, "Get refferer");
            }
            // Reads through the singleton rather than this object's own settings.
            return getInstance().settings.getReferrer();
        }
        return null;
    }


}
