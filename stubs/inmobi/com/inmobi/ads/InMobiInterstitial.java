// Stand-in for the InMobi SDK: a plain ad SDK that lets the adapter run; no ad is fetched.
package com.inmobi.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.inmobi.ads.listeners.InterstitialAdEventListener;
import java.util.HashMap;

public class InMobiInterstitial {
    private static final Handler main = new Handler(Looper.getMainLooper());
    private final InterstitialAdEventListener listener;
    private boolean ready;

    public InMobiInterstitial(Context context, long placementId, InterstitialAdEventListener listener) {
        this.listener = listener;
    }

    public void load() {
        ready = true;
        main.post(() -> listener.onAdLoadSucceeded(this));
    }

    public boolean isReady() {
        return ready;
    }

    // The stand-in knows no placement kinds, so every shown ad unlocks its rewards.
    public void show() {
        if (!ready) return;
        ready = false;
        main.post(() -> {
            listener.onAdDisplayed(this);
            listener.onRewardsUnlocked(this, new HashMap<>());
            listener.onAdDismissed(this);
        });
    }
}
