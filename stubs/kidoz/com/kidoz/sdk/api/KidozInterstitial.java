// Stand-in for the Kidoz SDK: a plain ad SDK that lets the adapter run; no ad is fetched.
package com.kidoz.sdk.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import com.kidoz.sdk.api.ui_views.interstitial.BaseInterstitial;

public class KidozInterstitial {
    public enum AD_TYPE { INTERSTITIAL, REWARDED_VIDEO }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final AD_TYPE type;
    private BaseInterstitial.IOnInterstitialEventListener listener;
    private BaseInterstitial.IOnInterstitialRewardedEventListener rewardedListener;
    private boolean loaded;

    public KidozInterstitial(Activity activity, AD_TYPE type) {
        this.type = type;
    }

    public void setOnInterstitialEventListener(BaseInterstitial.IOnInterstitialEventListener listener) {
        this.listener = listener;
    }

    public void setOnInterstitialRewardedEventListener(BaseInterstitial.IOnInterstitialRewardedEventListener listener) {
        rewardedListener = listener;
    }

    /**
     * Every load becomes ready here with no request; the real Kidoz SDK can call onLoadFailed or
     * onNoOffers instead of onReady.
     */
    public void loadAd() {
        main.post(() -> {
            loaded = true;
            if (listener != null) listener.onReady();
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) return;
        loaded = false;
        main.post(() -> {
            if (listener != null) listener.onOpened();
            if (type == AD_TYPE.REWARDED_VIDEO && rewardedListener != null) {
                rewardedListener.onRewardedStarted();
                rewardedListener.onRewardReceived();
            }
            if (listener != null) listener.onClosed();
        });
    }
}
