// Stand-in for the Unity Ads SDK: a plain ad SDK that lets the adapter run; no ad is fetched.
package com.unity3d.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * load always readies a placement and posts onUnityAdsReady to every listener; initialize only
 * adds its listener; show consumes readiness, posting start then COMPLETED, or ERROR when the
 * activity is null or the placement unready.
 */
public class UnityAds {
    public enum UnityAdsError {}

    public enum FinishState { ERROR, SKIPPED, COMPLETED }

    public enum PlacementState { READY, NOT_AVAILABLE, DISABLED }

    private static final Handler main = new Handler(Looper.getMainLooper());
    private static final List<IUnityAdsListener> listeners = new CopyOnWriteArrayList<>();
    private static final Set<String> ready = ConcurrentHashMap.newKeySet();

    public static String getVersion() {
        return "3.4.2";
    }

    public static boolean isSupported() {
        return true;
    }

    // This SDK reports no init result: the adapter waits a fixed delay.
    public static void initialize(Activity activity, String gameId, IUnityAdsListener listener,
                                  boolean testMode, boolean enablePerPlacementLoad) {
        addListener(listener);
    }

    public static void setDebugMode(boolean debug) {
    }

    public static void addListener(IUnityAdsListener listener) {
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
    }

    public static void load(String placementId) {
        main.post(() -> {
            ready.add(placementId);
            for (IUnityAdsListener l : listeners) l.onUnityAdsReady(placementId);
        });
    }

    public static PlacementState getPlacementState(String placementId) {
        return ready.contains(placementId) ? PlacementState.READY : PlacementState.NOT_AVAILABLE;
    }

    public static boolean isReady(String placementId) {
        return ready.contains(placementId);
    }

    public static void show(Activity activity, String placementId) {
        if (activity == null || !ready.remove(placementId)) {
            main.post(() -> {
                for (IUnityAdsListener l : listeners) l.onUnityAdsFinish(placementId, FinishState.ERROR);
            });
            return;
        }
        main.post(() -> {
            for (IUnityAdsListener l : listeners) l.onUnityAdsStart(placementId);
        });
        main.post(() -> {
            for (IUnityAdsListener l : listeners) l.onUnityAdsFinish(placementId, FinishState.COMPLETED);
        });
    }
}
