/*
 * Defines a unit of work that can be run and passed through an Android Parcel.
 */
package biz.rennefen.ads_sdk_tracker.clickkytracker;

import android.os.Parcelable;

public interface Task extends Parcelable{
    void run();
}
