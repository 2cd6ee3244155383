// Stand-in for the Facebook Audience Network SDK: a plain ad SDK that lets the adapter run; no ad is fetched.
package com.facebook.ads;

import android.content.Context;

public class AdSettings {
    private AdSettings() {
    }

    public static void setDebugBuild(boolean debugBuild) {
    }

    public static void turnOnSDKDebugger(Context context) {
    }
}
