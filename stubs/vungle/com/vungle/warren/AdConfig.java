// Stand-in for the Vungle SDK: a plain ad SDK that lets the adapter run; no ad is fetched.
package com.vungle.warren;

public class AdConfig {
    public enum AdSize { BANNER }
}
