// Stand-in for the Facebook Audience Network SDK: a plain ad SDK that lets the adapter run; no ad is fetched.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad {
    private final Handler main = new Handler(Looper.getMainLooper());
    private InterstitialAdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context, String placementId) {
    }

    public LoadConfigBuilder buildLoadAdConfig() {
        return new LoadConfigBuilder();
    }

    public void loadAd(LoadConfig config) {
        InterstitialAdListener l = listener = config.listener;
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
     * Posts displayed then dismissed with nothing drawn, and clears loaded so a second show does
     * nothing until reloaded; Audience Network shows a full-screen ad.
     */
    public void show() {
        InterstitialAdListener l = listener;
        if (!loaded || l == null) return;
        loaded = false;
        main.post(() -> l.onInterstitialDisplayed(this));
        main.post(() -> l.onInterstitialDismissed(this));
    }

    public void destroy() {
        loaded = false;
        listener = null;
    }

    public static class LoadConfig {
        private final InterstitialAdListener listener;

        private LoadConfig(InterstitialAdListener listener) {
            this.listener = listener;
        }
    }

    public static class LoadConfigBuilder {
        private InterstitialAdListener listener;

        private LoadConfigBuilder() {
        }

        public LoadConfigBuilder withAdListener(InterstitialAdListener listener) {
            this.listener = listener;
            return this;
        }

        public LoadConfig build() {
            return new LoadConfig(listener);
        }
    }
}
