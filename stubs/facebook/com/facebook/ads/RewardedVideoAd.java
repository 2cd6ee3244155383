// Stand-in for the Facebook Audience Network SDK: a plain ad SDK that lets the adapter run; no ad is fetched.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class RewardedVideoAd implements Ad {
    private final Handler main = new Handler(Looper.getMainLooper());
    private RewardedVideoAdListener listener;
    private boolean loaded;

    public RewardedVideoAd(Context context, String placementId) {
    }

    public LoadConfigBuilder buildLoadAdConfig() {
        return new LoadConfigBuilder();
    }

    public void loadAd(LoadConfig config) {
        RewardedVideoAdListener l = listener = config.listener;
        main.post(() -> {
            loaded = true;
            if (l != null) l.onAdLoaded(this);
        });
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public boolean isAdInvalidated() {
        return false;
    }

    /**
     * Posts impression, completion and close with no video played, so the reward event always
     * fires; Audience Network reports completion only after the video has played.
     */
    public void show() {
        RewardedVideoAdListener l = listener;
        if (!loaded || l == null) return;
        loaded = false;
        main.post(() -> l.onLoggingImpression(this));
        main.post(() -> l.onRewardedVideoCompleted());
        main.post(() -> l.onRewardedVideoClosed());
    }

    public void destroy() {
        loaded = false;
        listener = null;
    }

    public static class LoadConfig {
        private final RewardedVideoAdListener listener;

        private LoadConfig(RewardedVideoAdListener listener) {
            this.listener = listener;
        }
    }

    public static class LoadConfigBuilder {
        private RewardedVideoAdListener listener;

        private LoadConfigBuilder() {
        }

        public LoadConfigBuilder withAdListener(RewardedVideoAdListener listener) {
            this.listener = listener;
            return this;
        }

        public LoadConfig build() {
            return new LoadConfig(listener);
        }
    }
}
