// Stand-in for the Google Mobile Ads listener. No ad ever loads, so it is never told.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }
}
