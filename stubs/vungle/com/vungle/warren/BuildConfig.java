// Stand-in for the Vungle SDK: a plain ad SDK that lets the adapter run; no ad is fetched.
package com.vungle.warren;

public final class BuildConfig {
    public static final String VERSION_NAME = "6.5.3";
}
