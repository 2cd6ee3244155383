// Stand-in for the Vungle SDK: a plain ad SDK that lets the adapter run; no ad is fetched.
package com.vungle.warren;

import com.vungle.warren.error.VungleException;

public interface InitCallback {
    void onSuccess();

    void onError(VungleException exception);

    void onAutoCacheAdAvailable(String placementId);
}
