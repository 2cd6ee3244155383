// Stand-in for the Yandex Mobile Ads SDK: a plain ad SDK that lets the adapter run; no ad is fetched.
package com.yandex.mobile.ads;

public class MobileAds {
    public static String getLibraryVersion() {
        return "2.100";
    }

    public static void setUserConsent(boolean consent) {
    }

    public static void enableLogging(boolean enable) {
    }
}
