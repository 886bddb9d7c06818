/*
 * An IntentService that unparcels a Task from each start Intent and runs it on its single worker
 * thread. Intents are handled one after another, which is why Tracker's insert task always
 * finishes before the sender task that follows it.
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

  /**
   * Each call starts the service with a new Intent, and the task is parcelled into its extras, so
   * it must have a CREATOR.
   */
  public static void enqueueTask(Context context, Task task) {
    Intent intent = new Intent(context, TrackerService.class);
    intent.putExtra(TASK_KEY, task);
    context.startService(intent);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final Task task = intent.getParcelableExtra(TASK_KEY);
      // An Intent without the task extra is ignored.
      if (task != null) {
        task.run();
      }
    }
  }
}
