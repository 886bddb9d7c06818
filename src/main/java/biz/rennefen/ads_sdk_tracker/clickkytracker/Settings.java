/*
 * Keeps one referrer's company, campaign id and click id in a private preferences file and reads
 * them back as a Referrer; saveReferrer and getReferrer share the same three keys.
 */
package biz.rennefen.ads_sdk_tracker.clickkytracker;

import android.content.Context;
import android.content.SharedPreferences;

public class Settings {
    private static final String AD_COMPANY = "AD_COMPANY";
    private static final String AD_ID = "AD_ID";
    private static final String CLICK_ID = "CLICK_ID";
    private SharedPreferences preferences;

    Settings(Context context) {
        preferences = context.getSharedPreferences(
                context.getString(R.string.preferences_file_key), Context.MODE_PRIVATE);
    }

    public void saveReferrer(Referrer referrer) {
        SharedPreferences.Editor editor = getEditor();
        editor.putString(AD_COMPANY, referrer.company);
        editor.putString(AD_ID, referrer.campaignId);
        editor.putString(CLICK_ID, referrer.clickId);
        // commit writes synchronously on the calling thread, and its success result is ignored.
        editor.commit();
    }


    /**
     * With nothing saved, all three values come back null, yet a Referrer object is still
     * returned.
     */
    public Referrer getReferrer() {
        String company = preferences.getString(AD_COMPANY, null);
        String adId = preferences.getString(AD_ID, null);
        String clickId = preferences.getString(CLICK_ID, null);
        // campaignId was stored under AD_ID, so adId here carries that campaign value.
        return new Referrer(adId, clickId, company);
    }

    private SharedPreferences.Editor getEditor() {
        return preferences.edit();
    }
}
