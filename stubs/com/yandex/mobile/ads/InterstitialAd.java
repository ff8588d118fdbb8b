// Stand-in for the Yandex Mobile Ads interstitial: it loads and shows no ad.
package com.yandex.mobile.ads;

import android.content.Context;

public class InterstitialAd {
    public InterstitialAd(Context context) {
    }

    public void setBlockId(String blockId) {
    }

    public void setInterstitialEventListener(InterstitialEventListener listener) {
    }

    public void loadAd(AdRequest request) {
    }

    public void show() {
    }
}
