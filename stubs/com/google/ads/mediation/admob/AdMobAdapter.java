// Stand-in for the AdMob mediation adapter, named only as the key of the ad request's extras.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
