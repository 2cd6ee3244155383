// Stand-in for the Kidoz SDK: a plain ad SDK that lets the adapter run; no ad is fetched.
package com.kidoz.sdk.api.interfaces;

public interface SDKEventListener {
    void onInitSuccess();

    void onInitError(String error);
}
