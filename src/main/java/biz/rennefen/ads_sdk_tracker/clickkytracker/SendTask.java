/*
 * Carries the device id, package name, click id and ad id of one send across a Parcel. When run,
 * it sends every row queued in DataManager as an HTTPS GET to the tracking event URL, all rows
 * using this task's ids. An open row sends the event name open, and an action row sends its own
 * action text. A row is deleted only after a 200 or 201 answer, so rows that fail stay queued for
 * the next SendTask.
 */
package biz.rennefen.ads_sdk_tracker.clickkytracker;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public class SendTask implements Task {
    /**
     * Lets TrackerService rebuild the task, through the private constructor, from the Parcel its
     * Intent travels in.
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
    private final static String TAG = SendTask.class.getSimpleName();
    private final String androidId;
    private final String bundleId;
    private final String clickId;
    private final String adId;

    /**
     * Reads in writeToParcel's order, bundleId first, which differs from the other constructor's
     * parameter order; change the two methods together.
     */
    private SendTask(Parcel in) {
        bundleId = in.readString();
        androidId = in.readString();
        clickId = in.readString();
        adId = in.readString();
    }

    SendTask(String androidId, String bundleId, String clickId, String adId) {
        this.bundleId = bundleId;
        this.androidId = androidId;
        this.clickId = clickId;
        this.adId = adId;
    }

    private static URL generateEventUrl(String androidId, String bundleId, String clickId, String adId, String event) throws MalformedURLException {
        // Tracking URL for an event ("open" or a user action); hash is SHA-1 of click_id plus a fixed suffix
        Uri.Builder builder = new Uri.Builder();

        // The path is api/v1.0/clk/track/event on tracker.example, and appendQueryParameter
        // encodes each value, so an action text containing spaces or ampersands stays one
        // parameter.
        builder.scheme("https")
                .authority("tracker.example")
                .appendPath("api")
                .appendPath("v1.0")
                .appendPath("clk")
                .appendPath("track")
                .appendPath("event")
                .appendQueryParameter("bundle_id", bundleId)
                .appendQueryParameter("event", event)
                .appendQueryParameter("rr_event", "enable")
                .appendQueryParameter("android_id", androidId)
                .appendQueryParameter("click_id", clickId)
                .appendQueryParameter("hash", generateHash(clickId + "SALT_PLACEHOLDER"))
                .appendQueryParameter("ad_id", adId);

        return new URL(builder.build().toString());
    }

    private static String generateHash(String clickId) {
        String sha1hash = null;
        try {
            MessageDigest crypt = MessageDigest.getInstance("SHA-1");
            crypt.reset();
            crypt.update(clickId.getBytes("UTF-8"));
            // Signum 1 makes BigInteger read the digest bytes as a non-negative number, so
            // toString(16) gives lowercase hex with no sign; either caught exception leaves the
            // result null.
            sha1hash = new BigInteger(1, crypt.digest()).toString(16);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return sha1hash;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(bundleId);
        dest.writeString(androidId);
        dest.writeString(clickId);
        dest.writeString(adId);
    }

    @Override
    public void run() {
        // Sends every queued row, not only the one queued with this task, one request at a time in
        // list order.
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
            // Any other status leaves the row queued, and so does any exception. The exception is
            // caught and logged below, so one failing row does not stop the loop in run.
            if (code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_CREATED) {
                if (RennefenTracker.isLoggable()) {
                    Log.d(TAG, "Task sent :" + issue.id);
                }
                DataManager.getInstance().deleteItem(issue.id);
            }
        } catch (Exception e) {
            Log.e(TAG, "Bad request ", e);
        } finally {
            // Still null when building the URL or opening the connection failed.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private URL generateUrl(TrackerIssue issue) throws MalformedURLException {
        // A null issue, or a row of any other type, gives null.
        if (issue!=null && DataManager.OPEN.equals(issue.type)) {
            return generateEventUrl(androidId, bundleId, clickId, adId, "open");
        } else if (issue!=null && DataManager.ACTION.equals(issue.type)) {
            return generateActionUrl(issue);
        }
        return null;
    }

    private URL generateActionUrl(TrackerIssue issue) throws MalformedURLException {
        return generateEventUrl(androidId, bundleId, clickId, adId, issue.action);
    }
}
