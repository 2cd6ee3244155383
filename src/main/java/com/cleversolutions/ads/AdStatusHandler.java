package com.cleversolutions.ads;

/**
 * State of one network agent in a waterfall.
 */
public interface AdStatusHandler {
    AdNetwork getNetwork();

    Object getView();

    String getVersionInfo();

    AdStatus getStatus();

    String getError();

    String getIdentifier();

    AdType getAdType();

    boolean isAdCached();

    String getLoadingMode();

    void toggleIgnoreMode();
}
