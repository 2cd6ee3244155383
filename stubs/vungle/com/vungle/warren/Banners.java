// Stand-in for the Vungle SDK: a plain ad SDK that lets the adapter run; no ad is fetched.
package com.vungle.warren;

public class Banners {
    public static void loadBanner(String id, AdConfig.AdSize size, LoadAdCallback callback) {
        Vungle.main.post(() -> callback.onAdLoad(id));
    }

    public static VungleBanner getBanner(String id, AdConfig.AdSize size, PlayAdCallback callback) {
        return new VungleBanner(Vungle.context, id, callback);
    }
}
