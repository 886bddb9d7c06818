/*
 * Records how the app was opened and reports it over HTTPS, one GET request per stored issue. The
 * four identifiers come from Tracker.trackReferrer, either through the package constructor or
 * rebuilt from a Parcel after TrackerService delivers the task. When run() executes on the
 * service's worker thread, it reads every queued TrackerIssue from TrackerDatabase and sends each
 * one. An issue is deleted only after a 200 or 201 reply, so any other result leaves it queued for
 * the next run. The issue supplies only its type, and the URL is built from this sender's own
 * fields.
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

public class EventSender implements Task {
  private static final String TAG =EventSender.class.getSimpleName();

  private final String androidId;
  private final String bundleId;
  private final String clickId;
  private  final String adId;

  /**
   * The reads must keep the same order as writeToParcel (bundleId, androidId, clickId, adId),
   * because strings in a Parcel are read back by position, not by name.
   */
  private EventSender(Parcel parcel){
    this.bundleId = parcel.readString();
    this.androidId = parcel.readString();
    this.clickId = parcel.readString();
    this.adId= parcel.readString();
  }

  EventSender(String androidId, String bundleId, String clickId, String adId) {
    this.bundleId = bundleId;
    this.androidId = androidId;
    this.clickId = clickId;
    this.adId = adId;
  }
  /**
   * Uri.Builder percent-encodes each query value, and a null value such as a missing click id is
   * passed on to the builder as is.
   */
  private static URL buildUrl(String androidId, String bundleId, String clickId, String adId){
    final Uri.Builder builder = new Uri.Builder();
    try {
      // The hash parameter is the SHA-1 hex of the click id joined to a fixed suffix, so a change
      // to either side changes the hash sent for the same click.
      builder
          .scheme("https")
          .authority("www.events.example")
          .appendPath("api")
          .appendPath("v1.0")
          .appendPath("clk")
          .appendPath("track")
          .appendPath("event")
          .appendQueryParameter("bundle_id", bundleId)
          .appendQueryParameter("event", "open")
          .appendQueryParameter("rr_event", "enable")
          .appendQueryParameter("android_id", androidId)
          .appendQueryParameter("click_id", clickId)
          .appendQueryParameter("hash", sha1(clickId + "acmeads_sdk"))
          .appendQueryParameter("ad_id", adId);
      return new URL(builder.build().toString());
    }
    catch(Throwable thrown){
        // Any failure, including MalformedURLException from the URL constructor, leaves this
        // method as an undeclared throw instead of a return value.
        throw rethrow(thrown);
    }
  }

  // Rethrows a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // At the call site T is inferred as RuntimeException, so the cast is unchecked and the
    // original throwable propagates unchanged; the declared return type only lets callers write
    // throw rethrow(...).
    throw (T) thrown;
  }

  /**
   * The digest bytes are read as a positive BigInteger and printed in base 16; if either checked
   * exception occurs, the stack trace is printed and null is returned.
   */
  private static String sha1(String str) {
    String sha1 = null;
    try {
    MessageDigest crypt = MessageDigest.getInstance("SHA-1");
    crypt.reset();
    crypt.update(str.getBytes("UTF-8"));
    sha1 = new BigInteger(1, crypt.digest()).toString(16);
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    return sha1;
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

  public static final Parcelable.Creator<EventSender> CREATOR = new Parcelable.Creator<EventSender>()
  {
    @Override
    public EventSender createFromParcel(Parcel source) {
      return new EventSender(source);
    }

    @Override
    public EventSender[] newArray(int size) {
      return new EventSender[size];
    }

  };

  @Override
  public void run() {
    // Every stored issue is sent, including issues enqueued by earlier calls that were never
    // accepted, not only the one added just before this task.
    List<TrackerIssue> issues = TrackerDatabase.getInstance().getIssues();
    for (TrackerIssue issue : issues) {
      send(issue);
    }
  }

  /**
   * Send update on api service
   *
   * @param issue issue to send
   */
  private void send(TrackerIssue issue) {
    HttpURLConnection urlConnection = null;
    try {
      if (Tracker.isDebug()) {
        Log.d(TAG, "Start sent");
      }
      URL url = getUrl(issue);
      Log.d(TAG, url.toString());
      urlConnection = (HttpURLConnection) url.openConnection();
      urlConnection.setRequestMethod("GET");
      urlConnection.connect();
      int responseCode = urlConnection.getResponseCode();
      // Only 200 and 201 count as delivered; a redirect or error status keeps the row so a later
      // run retries it.
      if (responseCode == HttpURLConnection.HTTP_OK
          || responseCode == HttpURLConnection.HTTP_CREATED) {
        if (Tracker.isDebug()) {
          Log.d(TAG, "Task sent :" + issue.id);
        }
        TrackerDatabase.getInstance().deleteIssue(issue.id);
      }
    } catch (Exception e) {
      // Any failure is logged here, from URL building to the network; the issue stays in the
      // database and the connection is still closed in finally.
      Log.e(TAG, "Bad request ", e);
    } finally {
      if (urlConnection != null) {
        urlConnection.disconnect();
      }
    }
  }

  /**
   * An OPEN issue uses this sender's referrer fields, not data from the issue, and an unknown type
   * returns null, which then fails inside send's try block.
   */
  private URL getUrl(TrackerIssue issue) throws MalformedURLException {
    if ( issue != null && TrackerDatabase.TYPE_OPEN.equals(issue.type)) {
      return buildUrl(androidId, bundleId, clickId, adId);
    } else if ( issue != null && TrackerDatabase.TYPE_ACTION.equals(issue.type)){
      return getActionUrl(issue);
    }
    return null;
  }

  private URL getActionUrl(TrackerIssue issue) throws MalformedURLException {
    return new URL("");
  }
}
