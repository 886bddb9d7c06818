/*
 * Singleton entry point that stores the referral and queues tracking events for TrackerService.
 * initialize registers lifecycle callbacks that count started activities. When that count goes
 * from zero to one outside a configuration change, an OPEN event is queued, but only if a valid
 * referrer has been saved. sendAction queues an ACTION event the same way. Each event becomes two
 * tasks on TrackerService: one inserts the row, and the next sends every stored row.
 */
package biz.rennefen.ads_sdk_tracker.clickkytracker;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

public class RennefenTracker {
    private final Context context;
    private final Settings settings;

    private Application.ActivityLifecycleCallbacks callback = new Application.ActivityLifecycleCallbacks() {
        // Number of activities started and not yet stopped; zero means no activity of the app is
        // visible.
        private int sessionDepth = 0;
        // Set when the last stop was for a configuration change, such as a rotation; the new
        // activity's start that follows it is no new open.
        private boolean changingConfigurations = false;

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            //do nothing
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // Example: launching A moves 0 to 1 and sends an open, and starting B over A moves 1
            // to 2 with no open. On rotation, A stops with the flag set and the count goes to 0,
            // so the recreated A starts at 0 without an open.
            if (sessionDepth == 0 && !changingConfigurations) {
                sendOpen(activity);
            }
            sessionDepth++;
        }

        @Override
        public void onActivityResumed(Activity activity) {
            //do nothing
        }

        @Override
        public void onActivityPaused(Activity activity) {
            //do nothing
        }

        @Override
        public void onActivityStopped(Activity activity) {
            changingConfigurations = activity.isChangingConfigurations();
            // Keeps the count at zero or above, for instance when an activity started before the
            // callbacks were registered.
            if (sessionDepth > 0) {
                sessionDepth--;
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            //do nothing
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            //do nothing
        }
    };

    private static RennefenTracker ourInstance = null;

    private RennefenTracker(Application context) {
        this.context = context;
        context.registerActivityLifecycleCallbacks(callback);
        // Must happen here, because every task later started calls DataManager.getInstance, which
        // throws before initialization.
        DataManager.initializeInstance(context);
        settings = new Settings(context);

    }

    public static void initialize(Application context) {
        // Later calls keep the first instance and ignore the new Application.
        if (ourInstance == null) {
            ourInstance = new RennefenTracker(context);
        }
    }

    static RennefenTracker getInstance() {
        return ourInstance;
    }

    public static void sendAction(Context context, String action) {
        TrackerService.startTask(context, new AddDatabaseItemTask(new TrackerIssue(0, DataManager.ACTION, action)));
        // Both tasks go to the same IntentService, which handles intents one at a time in arrival
        // order, so the send sees the row just inserted.
        send(context);
    }

    private static void send(Context context) {
        TrackerService.startTask(context, new SendTask(getUniqueId(context), context.getPackageName()));
    }

    private static String getUniqueId(Context context) {
        // ANDROID_ID is the platform's per-device identifier. Only the OPEN URL uses it.
        return android.provider.Settings.Secure.getString(context.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);
    }

    private static void sendOpen(Context context) {
        Referrer referrer = getInstance().getReferrer();
        // Until a referrer that passes isValid is saved, app opens are neither queued nor sent.
        if (referrer != null && referrer.isValid()) {
            TrackerService.startTask(context, new AddDatabaseItemTask(new TrackerIssue(0, DataManager.OPEN, null)));
            send(context);
        }
    }

    public static void saveReferrer(Referrer referer) {
        // Before initialize, the referrer is dropped rather than stored.
        if (isInitialized()) {
            getInstance().settings.saveReferrer(referer);
        }
    }

    private static boolean isInitialized() {
        return ourInstance != null;
    }

    public Referrer getReferrer() {
        // Reads through the singleton, not through this, so it returns null only before
        // initialization.
        if (isInitialized()) {
            return getInstance().settings.getReferrer();
        } else {
            return null;
        }
    }
}
