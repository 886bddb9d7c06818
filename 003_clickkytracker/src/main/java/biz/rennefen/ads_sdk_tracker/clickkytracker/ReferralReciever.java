/*
 * Receives the referrer broadcast, parses its string extra into a Referrer and hands it to Tracker
 * for storage.
 */
package biz.rennefen.ads_sdk_tracker.clickkytracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

public class ReferralReciever extends BroadcastReceiver {
  private static final String TAG = "ReferralReciever";

  @Override
  public void onReceive(Context context, Intent intent) {
    // The extra's key is read from a string resource, so the same name must be used when checking
    // for the extra and when reading it.
    String referrer = context.getString(R.string.referrer);
    if (intent != null && intent.hasExtra(context.getString(R.string.referrer))) {
      processReferrer(intent.getStringExtra(referrer));
    }
  }

  private void processReferrer(String referer) {
    if (Tracker.isDebug()) {
      Log.d(TAG, "Referrer dtring" + referer);
    }
    Referrer ref = Referrer.parse(referer);
    // The raw string is checked rather than the parsed object, and Tracker.saveReferrer drops a
    // null Referrer.
    if (!TextUtils.isEmpty(referer)) {
      Tracker.saveReferrer(ref);
      if (Tracker.isDebug()) {
        Log.d(TAG, "Refferer object" + ref);
      }
    }
  }
}
