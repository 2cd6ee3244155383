// Stand-in for the AdColony SDK: a plain ad SDK that lets the adapter run; no ad is fetched.
package com.adcolony.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AdColony {
    static final Handler main = new Handler(Looper.getMainLooper());
    static AdColonyRewardListener rewardListener;
    private static AdColonyAppOptions appOptions;
    private static Context context;

    // This SDK reports no init result: the adapter reports a delayed init.
    public static boolean configure(Context context, AdColonyAppOptions options, String appId, String... zones) {
        AdColony.context = context;
        appOptions = options;
        return true;
    }

    public static String getSDKVersion() {
        return "4.1.4";
    }

    public static AdColonyAppOptions getAppOptions() {
        return appOptions;
    }

    public static boolean setAppOptions(AdColonyAppOptions options) {
        appOptions = options;
        return true;
    }

    public static boolean setRewardListener(AdColonyRewardListener listener) {
        rewardListener = listener;
        return true;
    }

    public static AdColonyZone getZone(String zoneId) {
        return new AdColonyZone(zoneId);
    }

    public static boolean requestInterstitial(String zoneId, AdColonyInterstitialListener listener) {
        AdColonyInterstitial ad = new AdColonyInterstitial(zoneId, listener);
        // This stub fills every request with a post to the main looper, unlike the AdColony SDK,
        // which fetches an ad and may report no fill.
        main.post(() -> listener.onRequestFilled(ad));
        return true;
    }

    public static boolean requestAdView(String zoneId, AdColonyAdViewListener listener, AdColonyAdSize size) {
        if (context == null) return false;
        main.post(() -> listener.onRequestFilled(new AdColonyAdView(context, zoneId)));
        return true;
    }
}
