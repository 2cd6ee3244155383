// Stand-in for the Yandex Mobile Ads SDK: a plain ad SDK that lets the adapter run; no ad is fetched.
package com.yandex.mobile.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * loadAd always sets loaded and posts onInterstitialLoaded; show clears it, then posts shown and
 * dismissed even when nothing loaded.
 */
public class InterstitialAd {
    private final Handler main = new Handler(Looper.getMainLooper());
    private String blockId;
    private volatile boolean loaded;
    private InterstitialEventListener listener;

    public InterstitialAd(Context context) {
    }

    public String getBlockId() {
        return blockId;
    }

    public void setBlockId(String blockId) {
        this.blockId = blockId;
    }

    public void setInterstitialEventListener(InterstitialEventListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        main.post(() -> {
            loaded = true;
            if (listener != null) listener.onInterstitialLoaded();
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        loaded = false;
        main.post(() -> {
            if (listener != null) listener.onInterstitialShown();
        });
        main.post(() -> {
            if (listener != null) listener.onInterstitialDismissed();
        });
    }

    public void destroy() {
        loaded = false;
        listener = null;
    }
}
