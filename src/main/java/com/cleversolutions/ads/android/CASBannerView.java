package com.cleversolutions.ads.android;

import android.content.Context;
import android.util.AttributeSet;

import com.cleversolutions.ads.AdCallback;
import com.cleversolutions.ads.AdPosition;
import com.cleversolutions.ads.AdStatusHandler;
import com.cleversolutions.ads.MediationManager;
import com.cleversolutions.internal.CASBannerHandler;

/**
 * Shows the banner of a mediation manager (or of {@link CAS#getManager()}) while the view is shown.
 * From XML it reads {@code bannerSize} and {@code bannerPosition}.
 */
public class CASBannerView extends CASBannerHandler {

    private boolean failedShowOnInvisible;

    public CASBannerView(Context context) {
        super(context);
    }

    public CASBannerView(Context context, MediationManager manager) {
        super(context, manager);
    }

    public CASBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CASBannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AdPosition getPosition() {
        return getCurrPosition();
    }

    public void setPosition(AdPosition position) {
        onPositionChanged(position);
    }

    public void setListener(AdCallback listener) {
        setTargetListener(listener);
    }

    /**
     * With true, an ad shown while this view is not shown is reported to the listener as a failed show.
     */
    public void setFailedShowOnInvisible(boolean failed) {
        failedShowOnInvisible = failed;
    }

    @Override
    public void onShown(AdStatusHandler ad) {
        if (failedShowOnInvisible && !isShown()) onShowFailed("Banner view is not visible");
        else super.onShown(ad);
    }
}
