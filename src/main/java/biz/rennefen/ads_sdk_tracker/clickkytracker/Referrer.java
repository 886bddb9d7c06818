/*
 * Parses a referrer query string into campaign id, click id and company, and tells whether the
 * company is the tracked source. The utm_term, utm_medium and utm_source parameters map to those
 * three fields. Fields are final and can be parcelled, and ReferrerStorage saves and loads them as
 * plain strings.
 */
package biz.rennefen.ads_sdk_tracker.clickkytracker;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Campaign reffer information
 */
class Referrer implements Parcelable {

  /**
   * Campaign id
   */
  public final String campaignId;

  /**
   * Click id
   */
  public final String clickId;

  /**
   * Company name
   */
  public final String company;

  private static final String TAG ="Referrer";

  public Referrer(String campaignId, String clickId, String company) {
    this.campaignId = campaignId;
    this.clickId = clickId;
    this.company = company;
  }

  protected Referrer(Parcel in) {
    campaignId = in.readString();
    clickId = in.readString();
    company = in.readString();
  }

  private final static String KEY_SOURCE = "utm_source";
  private final static String KEY_TERM = "utm_term";
  private final static String KEY_MEDIUM = "utm_medium";


  /**
   * Example: a string that decodes to "utm_source=s&utm_medium=m&utm_term=t" gives campaignId "t",
   * clickId "m" and company "s"; a missing key gives a null field.
   */
  public static Referrer parse(String refererQuery) {
    try {
      // The whole string is decoded once before splitting, so an encoded "%26" or "%3D" becomes a
      // real separator, and each part is then decoded a second time in parseQuery.
      refererQuery = URLDecoder.decode(refererQuery, "UTF-8");
      Map<String, String> params = parseQuery(refererQuery);
      String campaingId = params.get(KEY_TERM);
      String clickId = params.get(KEY_MEDIUM);
      String company = params.get(KEY_SOURCE);
      return new Referrer(campaingId, clickId, company);
    } catch (UnsupportedEncodingException e) {
      Log.e(TAG, "Bad encoding of referrer", e);
      return null;
    }
  }

  /**
   * A LinkedHashMap keeps pairs in input order, and a repeated key keeps its last value.
   */
  public static Map<String, String> parseQuery(String query) {

    Map<String, String> params = new LinkedHashMap<>();

    String[] keyValueArray = query.split("&");
    for (String keyValues : keyValueArray) {
      if (isEmpty(keyValues)) {
        continue;
      }
      int delimiterIndex = keyValues.indexOf("=");
      // A pair is kept only when "=" is neither first nor last, so "a=" and "=b" are dropped;
      // "a=b=c" keeps "b=c" as the value.
      if ((delimiterIndex > 0) && (delimiterIndex < keyValues.length() - 1)) {
        try {
          params.put(URLDecoder.decode(keyValues.substring(0, delimiterIndex), "UTF-8"),
              URLDecoder.decode(keyValues.substring(delimiterIndex + 1), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
          Log.e(TAG, "Error parsing referer", e);
        }
      }
    }
    return params;
  }

  public static boolean isEmpty(CharSequence str) {
    return str == null || str.length() == 0;
  }

  /**
   * Prints the parse of a fixed sample string to standard output, so the parser can be run outside
   * Android.
   */
  public static void main(String[] args){
    System.out.print(Referrer.parse(URLDecoder.decode("utm_source%3Dacmeads%26utm_medium%3Dclick%26utm_term%3Dadid")));
  }

  public boolean isTrackedSource() {
    // The comparison ignores case, and a null company is never a tracked source.
    return this.company != null && company.equalsIgnoreCase("acmeads");
  }


  @Override
  public String toString() {
    return "Referrer{" +
        "campaignId='" + campaignId + '\'' +
        ", clickId='" + clickId + '\'' +
        ", company='" + company + '\'' +
        '}';
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(this.campaignId);
    dest.writeString(this.clickId);
    dest.writeString(this.company);
  }

  public static final Parcelable.Creator<Referrer> CREATOR = new Parcelable.Creator<Referrer>() {
    @Override
    public Referrer createFromParcel(Parcel source) {
      return new Referrer(source);
    }

    @Override
    public Referrer[] newArray(int size) {
      return new Referrer[size];
    }
  };
}
