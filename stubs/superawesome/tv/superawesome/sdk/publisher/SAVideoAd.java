// Stand-in for the SuperAwesome SDK: a plain ad SDK that lets the adapter run; no ad is fetched.
package tv.superawesome.sdk.publisher;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Load always posts adLoaded; play removes the placement synchronously, so a second play fails,
 * then posts adShown, adEnded, adClosed or adFailedToShow.
 */
public class SAVideoAd {
    private static final Handler main = new Handler(Looper.getMainLooper());
    private static final Set<Integer> loaded = ConcurrentHashMap.newKeySet();
    private static SAInterface listener;

    public static void setListener(SAInterface value) {
        listener = value;
    }

    public static void enableTestMode() {
    }

    public static void load(int placementId, Context context) {
        main.post(() -> {
            loaded.add(placementId);
            if (listener != null) listener.onEvent(placementId, SAEvent.adLoaded);
        });
    }

    public static boolean hasAdAvailable(int placementId) {
        return loaded.contains(placementId);
    }

    public static void play(int placementId, Context context) {
        boolean shown = loaded.remove(placementId);
        main.post(() -> {
            if (listener == null) return;
            if (!shown) {
                listener.onEvent(placementId, SAEvent.adFailedToShow);
                return;
            }
            listener.onEvent(placementId, SAEvent.adShown);
            listener.onEvent(placementId, SAEvent.adEnded);
            listener.onEvent(placementId, SAEvent.adClosed);
        });
    }
}
