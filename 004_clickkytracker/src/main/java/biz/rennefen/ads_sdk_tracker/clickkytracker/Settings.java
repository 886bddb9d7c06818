/*
 * Stores the single ad referrer in the app's private SharedPreferences file under three string
 * keys, so it survives restarts; saving again overwrites the previous one.
 */
package biz.rennefen.ads_sdk_tracker.clickkytracker;

import android.content.Context;
import android.content.SharedPreferences;

public class Settings {
    private SharedPreferences preferences;
    private final static String AD_ID = "AD_ID";
    private final static String CLICK_ID = "CLICK_ID";
    private final static String AD_COMPANY = "AD_COMPANY";

    Settings(Context context) {
        preferences = context.getSharedPreferences(context.getString(R.string.preferences_file_key),
                Context.MODE_PRIVATE);
    }

    public void saveReferrer(Referrer referrer) {
        SharedPreferences.Editor editor = getEditor();
        editor.putString(AD_COMPANY, referrer.company);
        editor.putString(AD_ID, referrer.campaignId);
        editor.putString(CLICK_ID, referrer.clickId);
        // commit writes synchronously, so the referrer is on disk before saveReferrer returns.
        editor.commit();

    }

    /**
     * Always returns a Referrer object; when nothing has been saved its fields are null, and
     * Referrer.isValid decides whether it is used.
     */
    public Referrer getReferrer() {
        String company = preferences.getString(AD_COMPANY, null);
        String campaignId = preferences.getString(AD_ID, null);
        String clickId = preferences.getString(CLICK_ID, null);

        return new Referrer(clickId, campaignId, company);

    }

    private SharedPreferences.Editor getEditor() {
        return preferences.edit();
    }

}
