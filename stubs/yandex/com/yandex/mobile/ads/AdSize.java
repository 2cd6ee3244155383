// Stand-in for the Yandex Mobile Ads SDK: a plain ad SDK that lets the adapter run; no ad is fetched.
package com.yandex.mobile.ads;

public class AdSize {
    public static final AdSize BANNER_320x50 = new AdSize();

    public static AdSize flexibleSize(int width, int height) {
        return new AdSize();
    }
}
