// Stand-in for the AdColony SDK: a plain ad SDK that lets the adapter run; no ad is fetched.
package com.adcolony.sdk;

public class AdColonyAppOptions {
    public AdColonyAppOptions setTestModeEnabled(boolean enabled) {
        return this;
    }

    public AdColonyAppOptions setGDPRRequired(boolean required) {
        return this;
    }

    public AdColonyAppOptions setGDPRConsentString(String consent) {
        return this;
    }

    public AdColonyAppOptions setKeepScreenOn(boolean keepScreenOn) {
        return this;
    }
}
