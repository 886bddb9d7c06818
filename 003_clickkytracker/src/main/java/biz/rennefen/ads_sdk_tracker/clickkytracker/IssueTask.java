/*
 * Stores one TrackerIssue in TrackerDatabase when run on TrackerService's worker thread, carrying
 * the issue inside the Intent as a nested Parcelable.
 */
package biz.rennefen.ads_sdk_tracker.clickkytracker;

import android.os.Parcel;
import android.os.Parcelable;

public class IssueTask implements Task {


  /**
   * Tracker issue to persist
   */
  private final TrackerIssue issue;

  public IssueTask(TrackerIssue issue) {
    this.issue = issue;
  }

  /**
   * TrackerIssue's class loader is passed so that readParcelable can find its CREATOR when the
   * Intent is unparcelled in the service.
   */
  protected IssueTask(Parcel in) {
    issue = in.readParcelable(TrackerIssue.class.getClassLoader());
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeParcelable(this.issue, flags);
  }

  public static final Parcelable.Creator<IssueTask> CREATOR = new Parcelable.Creator<IssueTask>() {
    @Override
    public IssueTask createFromParcel(Parcel source) {
      return new IssueTask(source);
    }

    @Override
    public IssueTask[] newArray(int size) {
      return new IssueTask[size];
    }
  };

  @Override
  public void run() {
    // Any id in the issue is ignored here, because insertIssue stores only the type and the
    // action.
    TrackerDatabase.getInstance().insertIssue(issue);
  }

}
