// Stand-in for the Chartboost SDK: a plain ad SDK that lets the adapter run; no ad is fetched.
package com.chartboost.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.chartboost.sdk.Libraries.CBLogging;
import java.util.HashSet;
import java.util.Set;

public class Chartboost {
    public enum CBFramework { CBFrameworkUnity }

    public enum CBPIDataUseConsent { NO_BEHAVIORAL, YES_BEHAVIORAL }

    static final Handler main = new Handler(Looper.getMainLooper());
    private static final Set<String> interstitials = new HashSet<>();
    private static final Set<String> rewarded = new HashSet<>();
    private static ChartboostDelegate delegate;

    public static String getSDKVersion() {
        return "8.0.3";
    }

    public static void setDelegate(ChartboostDelegate value) {
        delegate = value;
    }

    public static void startWithAppId(Context context, String appId, String appSignature) {
        main.post(() -> {
            if (delegate != null) delegate.didInitialize();
        });
    }

    public static void setLoggingLevel(CBLogging.Level level) {
    }

    public static void setFramework(CBFramework framework, String version) {
    }

    public static void setAutoCacheAds(boolean autoCache) {
    }

    public static void setPIDataUseConsent(Context context, CBPIDataUseConsent consent) {
    }

    /**
     * Marks the location cached at once and reports it on the main thread with nothing downloaded,
     * so loading never fails here.
     */
    public static void cacheInterstitial(String location) {
        interstitials.add(location);
        main.post(() -> {
            if (delegate != null) delegate.didCacheInterstitial(location);
        });
    }

    public static boolean hasInterstitial(String location) {
        return interstitials.contains(location);
    }

    public static void showInterstitial(String location) {
        if (!interstitials.remove(location)) return;
        main.post(() -> {
            if (delegate == null) return;
            delegate.didDisplayInterstitial(location);
            delegate.didCloseInterstitial(location);
        });
    }

    public static void cacheRewardedVideo(String location) {
        rewarded.add(location);
        main.post(() -> {
            if (delegate != null) delegate.didCacheRewardedVideo(location);
        });
    }

    public static boolean hasRewardedVideo(String location) {
        return rewarded.contains(location);
    }

    /**
     * Fires display, completion with a fixed reward of 1, and close in one main-thread task with
     * no video played.
     */
    public static void showRewardedVideo(String location) {
        if (!rewarded.remove(location)) return;
        main.post(() -> {
            if (delegate == null) return;
            delegate.didDisplayRewardedVideo(location);
            delegate.didCompleteRewardedVideo(location, 1);
            delegate.didCloseRewardedVideo(location);
        });
    }
}
