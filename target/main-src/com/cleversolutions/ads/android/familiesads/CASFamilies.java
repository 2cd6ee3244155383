package com.cleversolutions.ads.android.familiesads;

/**
 * Holds only the version constant; final, so it cannot be subclassed.
 */
public final class CASFamilies {

    /**
     * Solution 2.1.4 build version
     */
    public static final String SOLUTION_VERSION = "2.1.4";

}
