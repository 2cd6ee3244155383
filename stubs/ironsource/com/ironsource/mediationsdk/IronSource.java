// Stand-in for the IronSource SDK: a plain ad SDK that lets the adapter run; no ad is fetched.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyInterstitialListener;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyRewardedVideoListener;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class IronSource {
    public enum AD_UNIT { INTERSTITIAL, REWARDED_VIDEO, BANNER }

    private static final Handler main = new Handler(Looper.getMainLooper());
    private static final Set<String> interstitials = ConcurrentHashMap.newKeySet();
    private static final Set<String> rewarded = ConcurrentHashMap.newKeySet();
    private static ISDemandOnlyInterstitialListener interstitialListener;
    private static ISDemandOnlyRewardedVideoListener rewardedListener;

    public static void setISDemandOnlyInterstitialListener(ISDemandOnlyInterstitialListener listener) {
        interstitialListener = listener;
    }

    public static void setISDemandOnlyRewardedVideoListener(ISDemandOnlyRewardedVideoListener listener) {
        rewardedListener = listener;
    }

    // This SDK reports no init result: the adapter waits a fixed delay.
    public static void initISDemandOnly(Activity activity, String appKey, AD_UNIT... units) {
    }

    public static void init(Activity activity, String appKey, AD_UNIT... units) {
    }

    public static void setConsent(boolean consent) {
    }

    public static void setAdaptersDebug(boolean debug) {
    }

    public static void onPause(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }

    public static IronSourceBannerLayout createBanner(Activity activity, ISBannerSize size) {
        return new IronSourceBannerLayout(activity, size);
    }

    /**
     * Banner loads always succeed here without a network request; the real SDK can call
     * onBannerAdLoadFailed.
     */
    public static void loadBanner(IronSourceBannerLayout banner, String placement) {
        main.post(() -> {
            if (banner.listener != null) banner.listener.onBannerAdLoaded();
        });
    }

    public static void destroyBanner(IronSourceBannerLayout banner) {
        banner.listener = null;
    }

    /**
     * Every load in this stub succeeds and marks the id ready on the main thread; the real SDK
     * fetches the ad and can call onInterstitialAdLoadFailed.
     */
    public static void loadISDemandOnlyInterstitial(String id) {
        main.post(() -> {
            interstitials.add(id);
            if (interstitialListener != null) interstitialListener.onInterstitialAdReady(id);
        });
    }

    public static boolean isISDemandOnlyInterstitialReady(String id) {
        return interstitials.contains(id);
    }

    public static void showISDemandOnlyInterstitial(String id) {
        main.post(() -> {
            ISDemandOnlyInterstitialListener listener = interstitialListener;
            if (listener == null) return;
            if (!interstitials.remove(id)) {
                listener.onInterstitialAdShowFailed(id, new IronSourceError(509, "No ads to show"));
                return;
            }
            listener.onInterstitialAdOpened(id);
            listener.onInterstitialAdClosed(id);
        });
    }

    /**
     * Rewarded loads likewise always succeed here; the real SDK can call
     * onRewardedVideoAdLoadFailed.
     */
    public static void loadISDemandOnlyRewardedVideo(String id) {
        main.post(() -> {
            rewarded.add(id);
            if (rewardedListener != null) rewardedListener.onRewardedVideoAdLoadSuccess(id);
        });
    }

    public static boolean isISDemandOnlyRewardedVideoAvailable(String id) {
        return rewarded.contains(id);
    }

    public static void showISDemandOnlyRewardedVideo(String id) {
        main.post(() -> {
            ISDemandOnlyRewardedVideoListener listener = rewardedListener;
            if (listener == null) return;
            if (!rewarded.remove(id)) {
                listener.onRewardedVideoAdShowFailed(id, new IronSourceError(509, "No ads to show"));
                return;
            }
            listener.onRewardedVideoAdOpened(id);
            listener.onRewardedVideoAdRewarded(id);
            listener.onRewardedVideoAdClosed(id);
        });
    }
}
