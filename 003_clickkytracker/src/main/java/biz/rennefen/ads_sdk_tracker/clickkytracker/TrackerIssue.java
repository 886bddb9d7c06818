/*
 * Holds one queued event as a database id, a type (TrackerDatabase.TYPE_OPEN or TYPE_ACTION) and
 * an optional action string, and can be parcelled so it can travel inside IssueTask.
 */
package biz.rennefen.ads_sdk_tracker.clickkytracker;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Data, that can be send to serve
 */
class TrackerIssue implements Parcelable {

  /**
   * Database uniq id
   */
  public final int id;
  /**
   * Message type
   */
  public final String type;
  /**
   * Action string
   */
  public final String action;

  /**
   * Callers that are about to insert a new row pass 0 as the id, and only rows read back by
   * getIssues carry their real database id.
   */
  public TrackerIssue(int id, String type, String action) {
    this.id = id;
    this.type = type;
    this.action = action;
  }

  protected TrackerIssue(Parcel in) {
    // The reads follow the order used in writeToParcel: the int id first, then the type, then the
    // action.
    id = in.readInt();
    type = in.readString();
    action = in.readString();
  }

  @Override
  public String toString() {
    return "TrackerIssue{" +
        "id=" + id +
        ", type='" + type + '\'' +
        ", action='" + action + '\'' +
        '}';
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(id);
    dest.writeString(type);
    dest.writeString(action);
  }

  public static final Parcelable.Creator<TrackerIssue> CREATOR =
      new Parcelable.Creator<TrackerIssue>() {
        @Override
        public TrackerIssue createFromParcel(Parcel source) {
          return new TrackerIssue(source);
        }

        @Override
        public TrackerIssue[] newArray(int size) {
          return new TrackerIssue[size];
        }
      };

  public String getUrl() {
    // Only OPEN has a fixed endpoint here; ACTION and any other type return null.
    if (TrackerDatabase.TYPE_OPEN.equals(type)) {
      return "http://events.example/api/v1.0/clk/track/event";
    } else if (TrackerDatabase.TYPE_ACTION.equals(type)) {
      return null;
    }
    return null;
  }
}
