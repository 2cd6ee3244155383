// Stand-in for the SuperAwesome SDK: a plain ad SDK that lets the adapter run; no ad is fetched.
package tv.superawesome.sdk.publisher;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class SABannerAd extends FrameLayout {
    private final Handler main = new Handler(Looper.getMainLooper());
    private SAInterface listener;
    private int placementId;
    private boolean loaded;

    public SABannerAd(Context context) {
        super(context);
    }

    public void setListener(SAInterface listener) {
        this.listener = listener;
    }

    public void setTestMode(boolean testMode) {
    }

    public void setColorTransparent() {
    }

    /**
     * Every load succeeds here with no request; the real SDK can send a failed or empty event
     * instead of adLoaded.
     */
    public void load(int placementId) {
        this.placementId = placementId;
        main.post(() -> {
            loaded = true;
            if (listener != null) listener.onEvent(placementId, SAEvent.adLoaded);
        });
    }

    public boolean hasAdAvailable() {
        return loaded;
    }

    public void play(Context context) {
        main.post(() -> {
            if (listener != null) listener.onEvent(placementId, SAEvent.adShown);
        });
    }

    public void close() {
        loaded = false;
        listener = null;
    }
}
