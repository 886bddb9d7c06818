/*
 * A Parcelable Task that carries the device id and package name. When run, it reads every pending
 * record from DataManager and sends one GET per record. A record is deleted only on a 200 or 201
 * reply, so failed ones stay for a later run. The record's type picks the address: an open address
 * is built from the fields, and actions use a fixed address.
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
     * Parameter order is androidId, bundleId, the reverse of the parcel order.
     */
    SendTask(String androidId, String bundleId) {
        this.bundleId = bundleId;
        this.androidId = androidId;
    }

    /**
     * Read order must match writeToParcel: bundleId, then androidId.
     */
    private SendTask(Parcel in) {
        bundleId = in.readString();
        androidId = in.readString();
    }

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

    @Override
    public int describeContents() {
        // Zero means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(bundleId);
        dest.writeString(androidId);
    }

    @Override
    public void run() {
        // Records are sent one after another on the calling thread, and each request blocks until
        // it finishes.
        List<TrackerIssue> issues = DataManager.getInstance().getIssues();
        for (TrackerIssue issue : issues) {
            send(issue);
        }
    }

    private void send(TrackerIssue issue) {
        HttpURLConnection connection = null;
        try {
            if (RennefenTracker.isLoggable()) {
                Log.d(TAG, "Start sent");
            }
            URL url = generateUrl(issue);
            Log.d(TAG, url.toString());
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.connect();
            int code = connection.getResponseCode();
            // Any other status, such as 500, keeps the record for a later retry.
            if (code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_CREATED) {
                if (RennefenTracker.isLoggable()) {
                    Log.d(TAG, "Task sent :" + issue.action);
                }
                DataManager.getInstance().deleteItem(issue.id);
            }
        } catch (Exception e) {
            // This also catches the null URL that an unknown record type gives, so that record is
            // logged and kept.
            Log.e(TAG, "Bad request ", e);
        } finally {
            // Runs on both success and failure, so each connection is released.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private URL generateUrl(TrackerIssue issue) throws MalformedURLException {
        // A null record, or one of any other type, yields null.
        if (issue != null && DataManager.OPEN.equals(issue.type)) {
            return generateOpenUrl(androidId, bundleId);
        } else if (issue != null && DataManager.ACTION.equals(issue.type)) {
            return generateActionUrl(issue);
        }
        return null;
    }

    private URL generateActionUrl(TrackerIssue issue) throws MalformedURLException {
        // Returns the same fixed address for every action record.
        return new URL("http://dev.tracker.example/api/v1.0/clk/track/event?app_id=YOUR_APP_ID&bundle_id=com.example.demo&event=open&rr_event=enable&android_id=testSDK&uid=YOUR_UID");
    }

    private URL generateOpenUrl(String androidId, String bundleId) throws MalformedURLException {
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

        // Converts the Android Uri into the java.net.URL that openConnection needs.
        return new URL(builder.build().toString());
    }
}
