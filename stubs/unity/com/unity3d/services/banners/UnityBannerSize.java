// Stand-in for the Unity Ads SDK: a plain ad SDK that lets the adapter run; no ad is fetched.
package com.unity3d.services.banners;

public class UnityBannerSize {
    public UnityBannerSize(int width, int height) {
    }
}
