// Stand-in for the Kidoz SDK: a plain ad SDK that lets the adapter run; no ad is fetched.
package com.kidoz.sdk.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import com.kidoz.sdk.api.interfaces.SDKEventListener;
import com.kidoz.sdk.api.ui_views.new_kidoz_banner.KidozBannerView;

public class KidozSDK {
    private static SDKEventListener listener;

    public static String getSDKVersion() {
        return "8.8.0";
    }

    public static void setSDKListener(SDKEventListener sdkListener) {
        listener = sdkListener;
    }

    public static void initialize(Activity activity, String publisherId, String token) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) listener.onInitSuccess();
        });
    }

    public static void setLoggingEnabled(boolean enabled) {
    }

    public static KidozBannerView getKidozBanner(Activity activity) {
        return new KidozBannerView(activity);
    }
}
