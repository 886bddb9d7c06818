/*
 * Parcelable task that carries one TrackerIssue inside the Intent to TrackerService. When run
 * there, it inserts the issue as a row in the DataManager table.
 */
package biz.rennefen.ads_sdk_tracker.clickkytracker;

import android.os.Parcel;
import android.os.Parcelable;

public class AddDatabaseItemTask implements Task {
    private final TrackerIssue issue;

    public AddDatabaseItemTask(TrackerIssue issue) {
        this.issue = issue;
    }

    protected AddDatabaseItemTask(Parcel in) {
        // readParcelable needs a class loader that knows TrackerIssue to rebuild the nested issue.
        issue = in.readParcelable(TrackerIssue.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(issue, flags);
    }

    @Override
    public void run() {
        // Only type and action are stored. The issue's id, 0 for new events, is replaced by one
        // the database assigns.
        DataManager.getInstance().addItem(issue);
    }

    public static final Parcelable.Creator<AddDatabaseItemTask> CREATOR = new Parcelable.Creator<AddDatabaseItemTask>() {
        @Override
        public AddDatabaseItemTask createFromParcel(Parcel in) {
            return new AddDatabaseItemTask(in);
        }

        @Override
        public AddDatabaseItemTask[] newArray(int size) {
            return new AddDatabaseItemTask[size];
        }
    };
}
