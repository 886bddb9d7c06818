/*
 * Uploads stored tracker events over HTTPS as a Parcelable Task that TrackerService can carry and
 * run. run takes every event DataManager holds and sends each one with its own GET request, built
 * from the device id, package name and click id fixed when the task was made. An event is deleted
 * only when the server answers 200 or 201, so failed ones stay stored for the next run.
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
    private final String androidId;
    private final String bundleId;
    private final String clickId;

    private static final String TAG = SendTask.class.getSimpleName();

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

    /**
     * Fields are read in the same order writeToParcel writes them: bundleId, androidId, clickId.
     * Changing one order without the other swaps the values.
     */
    private SendTask(Parcel in) {
        this.bundleId = in.readString();
        this.androidId = in.readString();
        this.clickId = in.readString();

    }

    /**
     * Parameter order is androidId, bundleId, clickId, unlike the parcel order; RennefenTracker
     * passes ANDROID_ID, the package name and the referrer's click id.
     */
    SendTask(String androidId, String bundleId, String clickId) {
        this.bundleId = bundleId;
        this.androidId = androidId;
        this.clickId = clickId;
    }


    /**
     * Built only from the task's own fields, so every open event in one run gives the same query.
     */
    private static URL generateOpenUrl(String androidId, String bundleId, String clickId) throws MalformedURLException {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https")
                .authority("www.cpactions.com")
                .appendPath("api")
                .appendPath("v1.0")
                .appendPath("clk")
                .appendPath("track")
                .appendPath("event")
                .appendQueryParameter("bundle_id", bundleId)
                .appendQueryParameter("event", "open")
                .appendQueryParameter("rr_event", "enable")
                .appendQueryParameter("android_id", androidId)
                .appendQueryParameter("click_id", clickId);
        return new URL(builder.build().toString());
    }

    @Override
    public int describeContents() {
        // Zero because the parcel holds only strings and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.bundleId);
        dest.writeString(this.androidId);
        dest.writeString(this.clickId);
    }

    @Override
    public void run() {
        List<TrackerIssue> issue_list = DataManager.getInstance().getIssues();

        // Events are sent one after another on the calling thread; a failure on one is caught
        // inside send and does not stop the rest.
        for (TrackerIssue item : issue_list)
            send(item);

    }

    private void send(TrackerIssue trackerIssue) {
        HttpURLConnection connection = null;
        try {

            if (RennefenTracker.isLoggable())
                Log.d(TAG, "Start sent");
            URL url = generateUrl(trackerIssue);
            Log.d(TAG, url.toString());
            // The cast holds because the generated URLs use https, whose connections are
            // HttpURLConnection subclasses.
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.connect();
            int responceCode = connection.getResponseCode();

            // Only these two codes count as delivered; redirects and errors leave the event in
            // storage.
            if (responceCode == HttpURLConnection.HTTP_OK || responceCode == HttpURLConnection.HTTP_CREATED) {
                if (RennefenTracker.isLoggable())
                    Log.d(TAG, "Task sent :" + trackerIssue.id);
                DataManager.getInstance().deleteItem(trackerIssue.id);
            }
        } catch (Exception e) {
            // Any failure, from URL building through I/O, is logged and swallowed, so the event
            // stays stored.
            Log.e(TAG, "Bad request ", e);
        } finally {
            // Runs on both success and failure so the connection is always released.
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * If issue type OPEN create URL for open event
     *
     * If issue type ACTION create URL for action
     *
     * @param trackerIssue
     * @throws MalformedURLException
     */
    private URL generateUrl(TrackerIssue trackerIssue) throws MalformedURLException {
        // Chooses by event type; a null issue or an unknown type returns null.
        if (trackerIssue != null && DataManager.OPEN.equals(trackerIssue.type))
            return generateOpenUrl(androidId, bundleId, clickId);
        else if (trackerIssue != null && DataManager.ACTION.equals(trackerIssue.type))
            return generateActionUrl(trackerIssue);
        else return null;
    }

    // todo Create action track url
    private URL generateActionUrl(TrackerIssue trackerIssue) throws MalformedURLException {
        return new URL("");
    }


}
