// Stand-in for the Chartboost SDK: a plain ad SDK that lets the adapter run; no ad is fetched.
package com.chartboost.sdk;

import android.content.Context;
import android.widget.FrameLayout;
import com.chartboost.sdk.Banner.BannerSize;
import com.chartboost.sdk.Events.ChartboostCacheEvent;
import com.chartboost.sdk.Events.ChartboostShowEvent;

public class ChartboostBanner extends FrameLayout {
    private final String location;
    private final ChartboostBannerListener listener;
    private boolean refreshes = true;

    public ChartboostBanner(Context context, String location, BannerSize size, ChartboostBannerListener listener) {
        super(context);
        this.location = location;
        this.listener = listener;
    }

    public boolean getAutomaticallyRefreshesContent() {
        return refreshes;
    }

    public void setAutomaticallyRefreshesContent(boolean value) {
        refreshes = value;
    }

    /**
     * Always reports success with a null error and nothing downloaded, where Chartboost fetches a
     * banner first.
     */
    public void cache() {
        Chartboost.main.post(() -> listener.onAdCached(new ChartboostCacheEvent(), null));
    }

    public void show() {
        Chartboost.main.post(() -> listener.onAdShown(new ChartboostShowEvent(location), null));
    }
}
