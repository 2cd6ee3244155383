// Stand-in for the Yandex Mobile Ads SDK: a plain ad SDK that lets the adapter run; no ad is fetched.
package com.yandex.mobile.ads.rewarded;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.yandex.mobile.ads.AdRequest;

/**
 * loadAd always sets loaded and posts onAdLoaded; show clears it, then posts onAdShown, onRewarded
 * with an empty Reward, then onAdDismissed.
 */
public class RewardedAd {
    private final Handler main = new Handler(Looper.getMainLooper());
    private String blockId;
    private volatile boolean loaded;
    private RewardedAdEventListener listener;

    public RewardedAd(Context context) {
    }

    public String getBlockId() {
        return blockId;
    }

    public void setBlockId(String blockId) {
        this.blockId = blockId;
    }

    public void setRewardedAdEventListener(RewardedAdEventListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        main.post(() -> {
            loaded = true;
            if (listener != null) listener.onAdLoaded();
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        loaded = false;
        main.post(() -> {
            if (listener != null) listener.onAdShown();
        });
        main.post(() -> {
            if (listener != null) listener.onRewarded(new Reward());
        });
        main.post(() -> {
            if (listener != null) listener.onAdDismissed();
        });
    }

    public void destroy() {
        loaded = false;
        listener = null;
    }
}
