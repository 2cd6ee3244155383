// Stand-in for the AppLovin SDK: a plain ad SDK that lets the adapter run; no ad is fetched.
package com.applovin.sdk;

public class AppLovinSdkConfiguration {
    AppLovinSdkConfiguration() {
    }
}
