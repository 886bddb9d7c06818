/*
 * Receives a broadcast carrying a referrer string, logs it when the tracker allows logging, parses
 * it into a Referrer and passes that to RennefenTracker to store.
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
        // This resource string is the name of the extra, not the referrer value; the same key is
        // looked up again in the check below.
        String referrer = context.getString(R.string.referrer);
        if (intent != null && intent.hasExtra(context.getString(R.string.referrer))) {
            saveReferrer(intent.getStringExtra(referrer));
        }
    }

    private void saveReferrer(String referrer) {
        if (RennefenTracker.isLoggable()) {
            Log.d(TAG, "Referrer dtring" + referrer);
        }
        Referrer referrerObj = Referrer.parse(referrer);
        // A null or empty extra is never saved, so such a broadcast leaves any earlier stored
        // referrer untouched.
        if (!TextUtils.isEmpty(referrer)) {
            RennefenTracker.saveReferrer(referrerObj);
            if (RennefenTracker.isLoggable()) {
                Log.d(TAG, "Refferer object" + referrerObj);
            }
        }
    }
}
