// Stand-in for the StartApp SDK: a plain ad SDK that lets the adapter run; no ad is fetched.
package com.startapp.android.publish.common.model;

public class AdPreferences {
    public void setTestMode(boolean testMode) {
    }

    public void muteVideo() {
    }
}
