// Stand-in for the Google Mobile Ads SDK: a plain ad SDK that lets the adapter run; no ad is fetched.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
