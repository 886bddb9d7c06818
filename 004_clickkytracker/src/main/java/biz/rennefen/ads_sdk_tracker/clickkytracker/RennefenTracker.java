/*
 * Tracks app opens and custom actions for an app reached through an ad click, tied to a stored
 * referrer. initialize builds one instance that registers activity lifecycle callbacks and sets up
 * DataManager and Settings; before it runs, every event is ignored. Each event reads the stored
 * referrer, then queues a task that saves the event and a SendTask that uploads all stored events
 * through TrackerService.
 */
package biz.rennefen.ads_sdk_tracker.clickkytracker;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class RennefenTracker {
    private static final String TAG = RennefenTracker.class.getSimpleName();

    private static boolean IS_LOGGABLE = false;

    private static RennefenTracker ourInstance;

    private final Settings settings;
    private final Context context;

    private RennefenTracker(Application context) {
        this.context = context;
        context.registerActivityLifecycleCallbacks(this.callback);
        DataManager.initializeInstance(context);
        this.settings = new Settings(context);
    }

    public static void initialize(Application context) {
        // Later calls keep the first instance, so only the first Application passed in has its
        // lifecycle watched.
        if (ourInstance == null)
            ourInstance = new RennefenTracker(context);
    }

    static RennefenTracker getInstance() {
        return ourInstance;
    }


    public static void sendAction(Context context, String actionId) {
        saveAndSendTask(context, DataManager.ACTION, actionId);
    }

    private static void send(Context context, Referrer referrer) {
        TrackerService.startTask(context, new SendTask(getUniqueId(context), context.getPackageName(), referrer.clickId));
    }

    private static String getUniqueId(Context context) {
        return android.provider.Settings.Secure.getString(context.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);
    }

    private static void sendOpen(Context context) {
        saveAndSendTask(context, DataManager.OPEN, null);
    }

    private static void saveAndSendTask(Context context, String actionType, String actionId) {
        // Before initialize there is no instance, so the referrer is null and the event is dropped
        // rather than kept for later.
        Referrer referrer = isInitialized() ? getInstance().getReferrer() : null;

        if(isLoggable())
            Log.d(TAG, "Refferer" + referrer +"");
        if (referrer != null && referrer.isValid()) {

            // The event is queued for storage before the send task; SendTask reads every stored
            // event, so events left over from earlier failed sends go out again alongside this
            // one.
            TrackerService.startTask(context, new AddDatabaseItemTask(new TrackerIssue(0, actionType, actionId)));
            send(context, referrer);
        }
    }

    static void saveReferrer(Referrer referrer) {
        if (isInitialized() && referrer != null)
            getInstance().settings.saveReferrer(referrer);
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
            if(isLoggable())
                Log.d(TAG, "Get refferer");
            return getInstance().settings.getReferrer();
        }
        return null;
    }

    private Application.ActivityLifecycleCallbacks callback = new Application.ActivityLifecycleCallbacks() {
        // Number of started activities not yet stopped; zero means no activity of the app is
        // visible.
        private int sessionDepth = 0;
        // Set when the last stop was for a configuration change, such as a rotation; the new
        // activity's start that follows it is no new open.
        private boolean changingConfigurations = false;

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {
            // Example: A starts (0 to 1, open sent); A opens B (B starts, 1 to 2; A stops, 2 to
            // 1); Home stops B (1 to 0); returning starts B at 0 and sends a new open.
            if (sessionDepth == 0 && !changingConfigurations)
                sendOpen(activity);
            if (isLoggable())
                Log.d(TAG, "Open");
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
            // Overwritten on every stop, so the flag only covers the start that follows this stop.
            changingConfigurations = activity.isChangingConfigurations();
            // Keeps the counter from going below zero when a stop arrives for an activity whose
            // start came before the callbacks were registered.
            if (sessionDepth > 0)
                sessionDepth--;
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    };


}
