/*
 * Robolectric tests that drive RennefenTracker end to end. A referrer broadcast stores the
 * campaign, activities built through ActivityController fire the lifecycle callbacks, and
 * runStartedTasks replays each service start into TrackerService. TrackerServer records the
 * requests that arrive, so the tests check each query and that sent rows leave DataManager's
 * queue. setUp clears both singletons so that each test begins with no referrer, no queued rows
 * and logging off.
 */
package biz.rennefen.ads_sdk_tracker.clickkytracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.util.Log;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import tracker.TrackerServer;

@RunWith(RobolectricTestRunner.class)
public class RennefenTrackerTest {
    /**
     * Percent-encoded referrer whose utm_medium becomes the click id and whose utm_term becomes
     * the campaign id, as installReferrerStoresTheCampaign asserts.
     */
    private static final String ACMEADS_REFERRER =
            "utm_source%3Dacmeads%26utm_medium%3Dclick42%26utm_term%3Dcamp7";
    private static final String ANDROID_ID = "a1b2c3";

    private final TrackerServer server = new TrackerServer();
    private Application app;

    @Before
    public void setUp() throws Exception {
        // The tracker and its database are process-wide singletons; each test starts a new app.
        clearStatic(RennefenTracker.class, "ourInstance");
        clearStatic(DataManager.class, "instance");
        // The flag is static and outlives each test, so it is reset here.
        RennefenTracker.setLoggable(false);
        app = RuntimeEnvironment.getApplication();
        // Gives getUniqueId a known value for the android_id check.
        android.provider.Settings.Secure.putString(app.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, ANDROID_ID);
        // Runs after the singletons are cleared, so a new tracker registers its callbacks on this
        // test's Application.
        RennefenTracker.initialize(app);
        server.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void installReferrerStoresTheCampaign() {
        receiveReferrer(ACMEADS_REFERRER);

        Referrer referrer = RennefenTracker.getInstance().getReferrer();
        assertEquals("camp7", referrer.campaignId);
        assertEquals("click42", referrer.clickId);
        assertEquals("acmeads", referrer.company);
    }

    @Test
    public void emptyInstallReferrerStoresNothing() {
        receiveReferrer("");

        // An empty referrer still yields a Referrer object, with every field null.
        Referrer referrer = RennefenTracker.getInstance().getReferrer();
        assertNull(referrer.company);
        assertNull(referrer.clickId);
        assertNull(referrer.campaignId);
    }

    @Test
    public void appOpenIsSentOnceAndItsRowDeleted() {
        receiveReferrer(ACMEADS_REFERRER);

        // setup() starts one activity from depth zero, which queues two tasks: the database row
        // and the SendTask.
        Robolectric.buildActivity(Activity.class).setup();
        assertEquals(2, runStartedTasks());

        assertEquals(1, server.requests().size());
        TrackerServer.Request open = server.requests().get(0);
        assertEquals("tracker.example", open.host);
        assertEquals("/api/v1.0/clk/track/event", open.path);
        Map<String, String> query = Referrer.parseQuery(open.query);
        assertEquals(app.getPackageName(), query.get("bundle_id"));
        assertEquals("open", query.get("event"));
        assertEquals("enable", query.get("rr_event"));
        assertEquals(ANDROID_ID, query.get("android_id"));
        assertEquals("click42", query.get("click_id"));
        assertTrue(query.get("hash").matches("[0-9a-f]+"));
        assertEquals("camp7", query.get("ad_id"));
        // The 200 answer from TrackerServer made SendTask delete the row.
        assertTrue(DataManager.getInstance().getIssues().isEmpty());

        // A second activity while the first is still started is not a new open.
        Robolectric.buildActivity(Activity.class).setup();
        // The depth is already 1, so this start queues no tasks.
        assertEquals(0, runStartedTasks());
        assertEquals(1, server.requests().size());
    }

    @Test
    public void rotatingTheScreenIsNoNewOpen() {
        receiveReferrer(ACMEADS_REFERRER);
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        runStartedTasks();

        // The old activity stops while changing configurations, so the new activity's start sends
        // nothing.
        activity.recreate();
        assertEquals(0, runStartedTasks());

        // Leaving the app and coming back is an open again.
        activity.pause().stop();
        Robolectric.buildActivity(Activity.class).setup();
        assertEquals(2, runStartedTasks());
    }

    @Test
    public void referrerFromAnotherSourceQueuesAndSendsNothing() {
        // The source is not tracked, so neither the open nor the action starts any task.
        receiveReferrer("utm_source%3Dotherads%26utm_medium%3Dclick42%26utm_term%3Dcamp7");

        Robolectric.buildActivity(Activity.class).setup();
        RennefenTracker.sendAction(app, "purchase");

        assertEquals(0, runStartedTasks());
        assertTrue(DataManager.getInstance().getIssues().isEmpty());
        assertTrue(server.requests().isEmpty());
    }

    @Test
    public void unsentRowIsDeliveredByTheNextSend() throws Exception {
        receiveReferrer(ACMEADS_REFERRER);
        // With no server listening, the request fails and the row stays queued.
        server.stop();

        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        runStartedTasks();
        assertEquals(1, DataManager.getInstance().getIssues().size());

        server.start();
        // The second open queues a second row, and its SendTask sends both rows with its own ids,
        // so two requests arrive and the queue ends empty.
        first.pause().stop();
        Robolectric.buildActivity(Activity.class).setup();
        runStartedTasks();

        assertEquals(2, server.requests().size());
        assertTrue(DataManager.getInstance().getIssues().isEmpty());
    }

    @Test
    public void sendActionReportsTheAction() {
        receiveReferrer(ACMEADS_REFERRER);

        // No activity is started, so only the tracked referrer is needed for an action.
        RennefenTracker.sendAction(app, "purchase");
        runStartedTasks();

        assertEquals(1, server.requests().size());
        Map<String, String> query = Referrer.parseQuery(server.requests().get(0).query);
        assertEquals("purchase", query.get("event"));
        assertEquals(app.getPackageName(), query.get("bundle_id"));
        assertEquals(ANDROID_ID, query.get("android_id"));
        assertEquals("click42", query.get("click_id"));
        assertEquals("camp7", query.get("ad_id"));
        assertTrue(DataManager.getInstance().getIssues().isEmpty());
    }

    @Test
    public void debugLinesAppearWhenLoggable() {
        List<String> lines = guardedDebugLinesOfAnOpen(true);

        assertTrue(lines.toString(), lines.contains("RennefenTracker: Open"));
        assertTrue(lines.toString(), lines.contains("ReferralReciever: Referrer dtring" + ACMEADS_REFERRER));
        assertTrue(lines.toString(), lines.contains("SendTask: Start sent"));
    }

    @Test
    public void noDebugLinesWhenNotLoggable() {
        assertEquals(new ArrayList<String>(), guardedDebugLinesOfAnOpen(false));
    }

    private List<String> guardedDebugLinesOfAnOpen(boolean loggable) {
        RennefenTracker.setLoggable(loggable);
        receiveReferrer(ACMEADS_REFERRER);
        Robolectric.buildActivity(Activity.class).setup();
        runStartedTasks();

        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // SendTask lines are matched by message only, because its other debug line, the URL,
            // is written whatever the flag says.
            boolean guarded = item.tag.equals("RennefenTracker") || item.tag.equals("ReferralReciever")
                    || item.msg.equals("Start sent");
            if (item.type == Log.DEBUG && guarded) {
                lines.add(item.tag + ": " + item.msg);
            }
        }
        return lines;
    }

    /** Play's INSTALL_REFERRER broadcast, delivered to the receiver that the manifest registers. */
    private void receiveReferrer(String referrer) {
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(app.getPackageName())
                .putExtra("referrer", referrer));
        // Runs the receiver before returning, so the referrer is stored when the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Hands each intent given to startService to TrackerService as Android does: through a Parcel,
     * so every Task is rebuilt by its CREATOR, one at a time in order. Returns how many ran.
     */
    private int runStartedTasks() {
        int count = 0;
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            Parcel parcel = Parcel.obtain();
            // The Parcel round trip makes each Task's writeToParcel and CREATOR read in matching
            // order, as on a device.
            started.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            Intent delivered = Intent.CREATOR.createFromParcel(parcel);
            parcel.recycle();
            // Without this class loader, the extras could not rebuild the Task classes.
            delivered.setExtrasClassLoader(TrackerService.class.getClassLoader());
            // onHandleIntent is called directly, so each task finishes before the next intent is
            // taken.
            Robolectric.buildService(TrackerService.class, delivered).create().get()
                    .onHandleIntent(delivered);
            count++;
        }
        return count;
    }

    private static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // The field name must match the static field as declared; a rename breaks setUp with
        // NoSuchFieldException.
        field.set(null, null);
    }
}
