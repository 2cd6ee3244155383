package com.cleversolutions.internal;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;

/**
 * Tells whether the internet is reachable.
 */
public interface NetworkStateManager {
    boolean isConnected();

    final class Builder {
        /**
         * The callback-based listener where the API has it, the checker of the active network otherwise.
         */
        public NetworkStateManager build(Context context, Handler handler) {
            ConnectivityManager manager =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                return new NetworkStateListener(manager, handler);
            }
            return new NetworkStateChecker(manager);
        }
    }
}
