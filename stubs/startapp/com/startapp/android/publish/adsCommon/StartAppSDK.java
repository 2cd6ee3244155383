// Stand-in for the StartApp SDK: a plain ad SDK that lets the adapter run; no ad is fetched.
package com.startapp.android.publish.adsCommon;

import android.app.Activity;
import android.content.Context;

public class StartAppSDK {
    // This SDK reports no init result: the adapter reports a delayed initialization.
    public static void init(Activity activity, String appId, boolean returnAds) {
    }

    public static void setUserConsent(Context context, String consentType, long timestamp, boolean enabled) {
    }
}
