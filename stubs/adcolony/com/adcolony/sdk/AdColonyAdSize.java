// Stand-in for the AdColony SDK: a plain ad SDK that lets the adapter run; no ad is fetched.
package com.adcolony.sdk;

public class AdColonyAdSize {
    public AdColonyAdSize(int width, int height) {
    }
}
