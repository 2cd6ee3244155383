// Stand-in for the InMobi SDK: a plain ad SDK that lets the adapter run; no ad is fetched.
package com.inmobi.sdk;

public interface SdkInitializationListener {
    // A null error means success.
    void onInitializationComplete(Error error);
}
