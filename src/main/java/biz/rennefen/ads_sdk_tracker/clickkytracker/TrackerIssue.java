/*
 * Immutable value for one tracking event: its row id, its type, matched against DataManager.OPEN
 * and ACTION, and optional action text. It is Parcelable so AddDatabaseItemTask can carry it in a
 * service Intent. DataManager.getIssues also builds one from each row it reads.
 */
package biz.rennefen.ads_sdk_tracker.clickkytracker;

import android.os.Parcel;
import android.os.Parcelable;

class TrackerIssue implements Parcelable {
    public final int id;
    public final String type;
    public final String action;

    /**
     * New events use id 0; the database assigns the real id on insert.
     */
    public TrackerIssue(int id, String type, String action) {
        this.id = id;
        this.type = type;
        this.action = action;
    }

    protected TrackerIssue(Parcel in) {
        // Reads in the order writeToParcel writes: id, then type, then action.
        id = in.readInt();
        type = in.readString();
        action = in.readString();
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("TrackerIssue{");
        sb.append("id=").append(id);
        sb.append(", type='").append(type).append('\'');
        sb.append(", action='").append(action).append('\'');
        sb.append('}');
        return sb.toString();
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

    public static final Creator<TrackerIssue> CREATOR = new Creator<TrackerIssue>() {
        @Override
        public TrackerIssue createFromParcel(Parcel in) {
            return new TrackerIssue(in);
        }

        @Override
        public TrackerIssue[] newArray(int size) {
            return new TrackerIssue[size];
        }
    };

    public String getBaseUrl() {
        // Only the OPEN type yields a URL; any other type, including null, falls through to null.
        if (DataManager.OPEN.equals(type)) {
            return "http://tracker.example/api/v1.0/clk/track/event";

        }
        if (DataManager.ACTION.equals(type)) {

        }
        return null;
    }
}
