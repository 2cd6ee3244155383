// Stand-in for the Facebook Audience Network SDK: a plain ad SDK that lets the adapter run; no ad is fetched.
package com.facebook.ads;

public interface AdListener {
    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    void onLoggingImpression(Ad ad);
}
