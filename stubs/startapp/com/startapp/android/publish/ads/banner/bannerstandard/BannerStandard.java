// Stand-in for the StartApp SDK: a plain ad SDK that lets the adapter run; no ad is fetched.
package com.startapp.android.publish.ads.banner.bannerstandard;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import com.startapp.android.publish.ads.banner.BannerListener;
import com.startapp.android.publish.common.model.AdPreferences;

public class BannerStandard extends FrameLayout {
    private BannerListener listener;

    public BannerStandard(Activity activity, boolean autoLoad, AdPreferences preferences) {
        super(activity);
    }

    public void setBannerListener(BannerListener listener) {
        this.listener = listener;
    }

    public void loadAd(int width, int height) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) listener.onReceiveAd(this);
        });
    }

    public void showBanner() {
        setVisibility(View.VISIBLE);
    }

    public void hideBanner() {
        setVisibility(View.GONE);
    }

    // No web content is loaded.
    public WebView getWebView() {
        return null;
    }

    public String getErrorMessage() {
        return null;
    }
}
