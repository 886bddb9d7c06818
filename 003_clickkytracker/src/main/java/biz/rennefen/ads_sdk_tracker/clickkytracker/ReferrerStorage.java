/*
 * Saves the three Referrer fields to a private SharedPreferences file and reads them back.
 */
package biz.rennefen.ads_sdk_tracker.clickkytracker;

import android.content.Context;
import android.content.SharedPreferences;

public class ReferrerStorage {
  private SharedPreferences preferences;
  private static final String KEY_AD_ID = "AD_ID";
  private static final String KEY_AD_COMPANY= "AD_COMPANY";
  private static final String KEY_CLICK_ID = "CLICK_ID";

  ReferrerStorage(Context context) {
    this.preferences = context.getSharedPreferences(context.getString(R.string.preferences_file_key), Context.MODE_PRIVATE);
  }

  public void saveReferrer(Referrer referrer){
    SharedPreferences.Editor editor = edit();
    editor.putString(KEY_AD_COMPANY, referrer.company);
    // The campaign id is saved under KEY_AD_ID, and EventSender later sends it as the ad_id
    // parameter.
    editor.putString(KEY_AD_ID, referrer.campaignId);//campaign id
    editor.putString(KEY_CLICK_ID, referrer.clickId);// click id
    // commit() writes synchronously, so a load that follows on any thread sees the new values.
    editor.commit();
  }

  /**
   * The result is never null: when nothing has been saved yet, all three fields are null, and
   * isTrackedSource then returns false.
   */
  public Referrer loadReferrer(){
    String adCompany = preferences.getString(KEY_AD_COMPANY,null);
    String adId = preferences.getString(KEY_AD_ID, null);
    String clickId = preferences.getString(KEY_CLICK_ID, null);
    return new Referrer(adId, clickId, adCompany);
  }

  private SharedPreferences.Editor edit() {
    return this.preferences.edit();
  }

}
