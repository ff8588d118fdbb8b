/*
 * Holds shared static settings: row colours used by SongAdapter, plus ad unit ids, update link and
 * ad-network switch that Splash overwrites from remote config.
 */
package tj.fsociety.zk;

import android.app.Activity;
import android.graphics.Color;

import com.snappydb.DB;

public class AdConfig {
    static DB database;
    static int rowTextColor = Color.parseColor("#6D6D6D");
    static int selectedRowColor = Color.parseColor("#3466D5");
    static String bannerAdId = "YOUR_BANNER_AD_UNIT_ID";
    static String interstitialAdId = "YOUR_INTERSTITIAL_AD_UNIT_ID";
    static String updateUrl = "";
    static Boolean useAlternateAds = false;

    static Activity activity;
}
