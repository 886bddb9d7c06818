/*
 * IntentService that runs Task objects passed as Parcelable Intent extras. It handles them one at
 * a time on its worker thread, so database and network work stays off the main thread.
 */
package biz.rennefen.ads_sdk_tracker.clickkytracker;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public class TrackerService extends IntentService {
    private static final String TASK_KEY = "biz.rennefen.ads_sdk_tracker.clickkytracker.TASK_KEY";

    public TrackerService() {
        super("TrackerService");
    }

    public static void startTask(Context context, Task task) {
        Intent intent = new Intent(context, TrackerService.class);
        // The task goes in as a Parcelable extra, and the service gets a copy rebuilt through that
        // task's CREATOR.
        intent.putExtra(TASK_KEY, task);
        context.startService(intent);
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final Task task = intent.getParcelableExtra(TASK_KEY);
            // A missing extra is skipped without an error.
            if (task != null) {
                task.run();
            }
        }
    }
}
