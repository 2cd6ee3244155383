// Stand-in for the AdColony SDK: a plain ad SDK that lets the adapter run; no ad is fetched.
package com.adcolony.sdk;

public class AdColonyInterstitial {
    private final String zoneId;
    private final AdColonyInterstitialListener listener;
    private boolean shown;

    AdColonyInterstitial(String zoneId, AdColonyInterstitialListener listener) {
        this.zoneId = zoneId;
        this.listener = listener;
    }

    public String getZoneID() {
        return zoneId;
    }

    // Shows once: opened, then the reward for the zone, then closed.
    public boolean show() {
        if (shown) return false;
        shown = true;
        AdColony.main.post(() -> {
            listener.onOpened(this);
            if (AdColony.rewardListener != null) AdColony.rewardListener.onReward(new AdColonyReward(zoneId));
            listener.onClosed(this);
        });
        return true;
    }

    public boolean destroy() {
        return true;
    }
}
