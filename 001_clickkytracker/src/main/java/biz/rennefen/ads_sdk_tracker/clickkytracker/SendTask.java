/*
 * Parcelable task that, when run on TrackerService, uploads every queued tracking row as a GET
 * request. Each row the server answers with 200 or 201 is deleted. Rows are read from DataManager
 * in one query and then sent one by one, so a failed request leaves its row for the next run. OPEN
 * rows get a URL built from the device id and package name held by the task. ACTION rows use a
 * fixed URL.
 */
package biz.rennefen.ads_sdk_tracker.clickkytracker;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public class SendTask implements Task {
    private static final String TAG = SendTask.class.getSimpleName();
    private final String androidId;
    private final String bundleId;

    /**
     * androidId comes from Settings.Secure and bundleId is the app's package name, as passed by
     * RennefenTracker.
     */
    SendTask(String androidId, String bundleId) {
        this.bundleId = bundleId;
        this.androidId = androidId;
    }


    /**
     * Read order must match writeToParcel: bundleId first, then androidId.
     */
    private SendTask(Parcel in) {
        bundleId = in.readString();
        androidId = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(bundleId);
        dest.writeString(androidId);
    }

    @Override
    public void run() {
        // The list is a snapshot, so rows added while this loop runs wait for the next SendTask.
        List<TrackerIssue> issues = DataManager.getInstance().getIssues();
        for (TrackerIssue issue : issues) {
            send(issue);
        }
    }

    private void send(TrackerIssue issue) {
        HttpURLConnection connection = null;
        try {
            URL url = generateUrl(issue);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.connect();
            // Blocks until the response arrives; this runs on the IntentService worker thread, not
            // the main thread.
            int code = connection.getResponseCode();
            // Only 200 and 201 remove the row. Any other code, such as 500, keeps it so a later
            // send retries it.
            if (code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_CREATED) {
                DataManager.getInstance().deleteItem(issue.id);
            }

        } catch (Exception e) {
            // Any exception is logged and the row stays queued. This includes the one thrown when
            // generateUrl returns null.
            Log.e(TAG, "Bad request ", e);
        } finally {
            // connection is still null when building the URL or opening the connection failed.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private URL generateUrl(TrackerIssue issue) throws MalformedURLException {
        // Returns null for a null issue or for any type other than OPEN and ACTION.
        if (issue != null && DataManager.OPEN.equals(issue.type)) {
            return generateOpenUrl(androidId, bundleId);
        }
        if (issue != null && DataManager.ACTION.equals(issue.type)) {
            return generateActionUrl(issue);
        }
        return null;
    }

    private URL generateActionUrl(TrackerIssue issue) throws MalformedURLException {
        return new URL("http://staging.example/api/v1.0/clk/track/event?app_id=YOUR_APP_ID&bundle_id=com.example.demo&event=open&rr_event=enable&android_id=testSDK&uid=YOUR_UID");
    }

    private URL generateOpenUrl(String androidId, String bundleId) throws MalformedURLException {
        // Uri.Builder percent-encodes the query values, so an id or package name with reserved
        // characters stays a single parameter.
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https")
                .authority("www.tracker.example")
                .appendPath("api")
                .appendPath("v1.0")
                .appendPath("clk")
                .appendPath("track")
                .appendPath("event")
                .appendQueryParameter("bundle_id", bundleId)
                .appendQueryParameter("event", "open")
                .appendQueryParameter("rr_event", "enable")
                .appendQueryParameter("android_id", androidId);

        return new URL(builder.build().toString());
    }

    /**
     * TrackerService rebuilds the task from the Intent extra through this public static CREATOR.
     */
    public static final Parcelable.Creator<SendTask> CREATOR = new Parcelable.Creator<SendTask>() {
        @Override
        public SendTask createFromParcel(Parcel in) {
            return new SendTask(in);
        }

        @Override
        public SendTask[] newArray(int size) {
            return new SendTask[size];
        }
    };
}
