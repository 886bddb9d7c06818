/*
 * Takes a broadcast whose extra is keyed by the referrer string resource. The extra holds a
 * referral string, which is parsed and passed to the tracker for storage.
 */
package biz.rennefen.ads_sdk_tracker.clickkytracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

public class ReferralReciever extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = context.getString(R.string.referrer);
        // The same resource string serves as the extra's key, and an intent without that extra is
        // ignored.
        if (intent != null && intent.hasExtra(context.getString(R.string.referrer))) {
            saveReferrer(intent.getStringExtra(referrer));
        }
    }

    private void saveReferrer(String referrer) {
        // Null or empty strings never reach Referrer.parse. A non-empty one is stored only if the
        // tracker is initialized.
        if (!TextUtils.isEmpty(referrer)) {
            RennefenTracker.saveReferrer(Referrer.parse(referrer));
        }
    }
}
