// Stand-in for the Vungle SDK: a plain ad SDK that lets the adapter run; no ad is fetched.
package com.vungle.warren;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * init always posts success; loadAd marks the id playable, playAd clears it and posts start then a
 * completed end.
 */
public class Vungle {
    public enum Consent { OPTED_IN, OPTED_OUT }

    static final Handler main = new Handler(Looper.getMainLooper());
    static Context context;
    private static final Set<String> loaded = ConcurrentHashMap.newKeySet();

    public static void init(String appId, Context context, InitCallback callback) {
        Vungle.context = context;
        main.post(callback::onSuccess);
    }

    public static void updateConsentStatus(Consent status, String consentMessageVersion) {
    }

    public static boolean canPlayAd(String id) {
        return loaded.contains(id);
    }

    public static void loadAd(String id, LoadAdCallback callback) {
        main.post(() -> {
            loaded.add(id);
            callback.onAdLoad(id);
        });
    }

    public static void playAd(String id, AdConfig settings, PlayAdCallback callback) {
        loaded.remove(id);
        main.post(() -> callback.onAdStart(id));
        main.post(() -> callback.onAdEnd(id, true, false));
    }
}
