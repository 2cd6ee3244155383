// Stand-in for the StartApp SDK: a plain ad SDK that lets the adapter run; no ad is fetched.
package com.startapp.android.publish;

public class GeneratedConstants {
    public static final String INAPP_VERSION = "4.4.1";
}
