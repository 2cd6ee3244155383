// Stand-in for the InMobi SDK: a plain ad SDK that lets the adapter run; no ad is fetched.
package com.inmobi.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;
import com.inmobi.ads.listeners.BannerAdEventListener;

public class InMobiBanner extends FrameLayout {
    public enum AnimationType { ANIMATION_OFF }

    private BannerAdEventListener listener;

    public InMobiBanner(Context context, long placementId) {
        super(context);
    }

    public void setListener(BannerAdEventListener listener) {
        this.listener = listener;
    }

    public void setRefreshInterval(int seconds) {
    }

    public void setAnimationType(AnimationType type) {
    }

    public void setBannerSize(int width, int height) {
    }

    /**
     * Each load succeeds here with no request; the real InMobi banner fetches over the network and
     * can call onAdLoadFailed.
     */
    public void load(Context context) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) listener.onAdLoadSucceeded(this);
        });
    }

    public void pause() {
    }

    public void destroy() {
    }
}
