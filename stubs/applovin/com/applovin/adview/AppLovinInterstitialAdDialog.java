// Stand-in for the AppLovin SDK: a plain ad SDK that lets the adapter run; no ad is fetched.
package com.applovin.adview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinSdk;

public class AppLovinInterstitialAdDialog {
    private AppLovinAdDisplayListener displayListener;
    private AppLovinAdClickListener clickListener;

    public AppLovinInterstitialAdDialog(AppLovinSdk sdk, Context context) {
    }

    public void setAdDisplayListener(AppLovinAdDisplayListener listener) {
        displayListener = listener;
    }

    public void setAdClickListener(AppLovinAdClickListener listener) {
        clickListener = listener;
    }

    /**
     * Posts displayed and then hidden at once, with nothing drawn, where AppLovin renders the ad
     * full screen.
     */
    public void showAndRender(AppLovinAd ad) {
        AppLovinAdDisplayListener listener = displayListener;
        if (listener == null) return;
        Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> listener.adDisplayed(ad));
        main.post(() -> listener.adHidden(ad));
    }
}
