// Stand-in for the Yandex Mobile Ads SDK: a plain ad SDK that lets the adapter run; no ad is fetched.
package com.yandex.mobile.ads;

public interface AdEventListener {
    void onAdLoaded();

    void onAdFailedToLoad(AdRequestError error);

    void onAdLeftApplication();

    void onAdClosed();

    void onAdOpened();
}
