// Stand-in for the Vungle SDK: a plain ad SDK that lets the adapter run; no ad is fetched.
package com.vungle.warren;

import android.content.Context;
import android.widget.RelativeLayout;

public class VungleBanner extends RelativeLayout {
    private final String id;
    private PlayAdCallback callback;

    VungleBanner(Context context, String id, PlayAdCallback callback) {
        super(context);
        this.id = id;
        this.callback = callback;
    }

    public void disableLifeCycleManagement(boolean disable) {
    }

    public void renderAd() {
        Vungle.main.post(() -> {
            if (callback != null) callback.onAdStart(id);
        });
    }

    public void setAdVisibility(boolean visible) {
        setVisibility(visible ? VISIBLE : GONE);
    }

    public void destroyAd() {
        callback = null;
    }
}
