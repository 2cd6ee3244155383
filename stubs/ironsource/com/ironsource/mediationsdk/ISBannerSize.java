// Stand-in for the IronSource SDK: a plain ad SDK that lets the adapter run; no ad is fetched.
package com.ironsource.mediationsdk;

public class ISBannerSize {
    public static final ISBannerSize BANNER = new ISBannerSize(320, 50);

    public ISBannerSize(int width, int height) {
    }
}
