package com.cleversolutions.ads.targetad;

import androidx.annotation.MainThread;
import androidx.annotation.Nullable;

import com.cleversolutions.ads.targetad.views.InterstitialBaseActivity;

/**
 * The content behind a full-screen ad activity: the activity reads the app through it and reports
 * its view events to it.
 */
public interface ContentViewHandler extends ContentObserver {
    @Nullable
    AdApp getCachedApp();

    /** Starts the activity for one content type; false when that content is not ready. */
    @MainThread
    boolean tryCreateAndShowView(int cacheType);

    @MainThread
    void onViewCreated(InterstitialBaseActivity handler);

    void onOpenedView();

    void onRestartView();

    @MainThread
    void onClickedView();

    void onCompletedView();

    void onClosedView();
}
