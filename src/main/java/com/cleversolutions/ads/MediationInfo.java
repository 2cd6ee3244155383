package com.cleversolutions.ads;

/**
 * One entry of a waterfall: its identifier, label and the network's own settings.
 */
public interface MediationInfo {
    String getLabel();

    String getIdentifier();

    /**
     * The network's own settings, a JSON object (or a keyword) as a string.
     */
    String getSettings();

    boolean isDemo();

    int getLoadingModeDefault();

    void setLoadingModeDefault(int mode);

    String getString(String key, String defaultValue);

    int getInt(String key, int defaultValue);

    long getLong(String key, long defaultValue);

    <T> T parse(Class<T> type, T defaultValue);
}
