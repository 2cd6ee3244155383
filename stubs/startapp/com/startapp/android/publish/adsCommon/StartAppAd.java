// Stand-in for the StartApp SDK: a plain ad SDK that lets the adapter run; no ad is fetched.
package com.startapp.android.publish.adsCommon;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.startapp.android.publish.adsCommon.adListeners.AdDisplayListener;
import com.startapp.android.publish.adsCommon.adListeners.AdEventListener;
import com.startapp.android.publish.common.model.AdPreferences;

public class StartAppAd extends Ad {
    public enum AdMode { AUTOMATIC, REWARDED_VIDEO }

    private final Handler main = new Handler(Looper.getMainLooper());
    private AdMode mode;
    private VideoListener videoListener;
    private boolean loaded;

    public StartAppAd(Context context) {
    }

    public static void disableSplash() {
    }

    public static void disableAutoInterstitial() {
    }

    public void setVideoListener(VideoListener listener) {
        videoListener = listener;
    }

    /**
     * Every load succeeds here and the preferences are ignored; the real SDK can call
     * onFailedToReceiveAd.
     */
    public void loadAd(AdMode mode, AdPreferences preferences, AdEventListener listener) {
        this.mode = mode;
        main.post(() -> {
            loaded = true;
            if (listener != null) listener.onReceiveAd(this);
        });
    }

    // An ad not loaded is reported through adNotDisplayed.
    public void showAd(String tag, AdDisplayListener listener) {
        boolean shown = loaded;
        loaded = false;
        main.post(() -> {
            if (listener == null) return;
            if (!shown) {
                listener.adNotDisplayed(this);
                return;
            }
            listener.adDisplayed(this);
            if (mode == AdMode.REWARDED_VIDEO && videoListener != null) videoListener.onVideoCompleted();
            listener.adHidden(this);
        });
    }
}
