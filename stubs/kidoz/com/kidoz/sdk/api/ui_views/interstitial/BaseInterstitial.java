// Stand-in for the Kidoz SDK: a plain ad SDK that lets the adapter run; no ad is fetched.
package com.kidoz.sdk.api.ui_views.interstitial;

public class BaseInterstitial {
    public interface IOnInterstitialEventListener {
        void onReady();

        void onLoadFailed();

        void onNoOffers();

        void onOpened();

        void onClosed();
    }

    public interface IOnInterstitialRewardedEventListener {
        void onRewardedStarted();

        void onRewardReceived();
    }
}
