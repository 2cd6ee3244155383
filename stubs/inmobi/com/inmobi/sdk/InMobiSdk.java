// Stand-in for the InMobi SDK: a plain ad SDK that lets the adapter run; no ad is fetched.
package com.inmobi.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import org.json.JSONObject;

public class InMobiSdk {
    public enum LogLevel { NONE, DEBUG }

    public enum AgeGroup { BELOW_18 }

    public enum Education { HIGH_SCHOOL_OR_LESS }

    public static String getVersion() {
        return "9.0.4";
    }

    /**
     * Init always reports success with a null error here; the real SDK can pass a non-null Error.
     */
    public static void init(Context context, String accountId, JSONObject consent, SdkInitializationListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationComplete(null));
    }

    public static void updateGDPRConsent(JSONObject consent) {
    }

    public static void setApplicationMuted(boolean muted) {
    }

    public static void setLogLevel(LogLevel level) {
    }

    public static void setAge(int age) {
    }

    public static void setAgeGroup(AgeGroup group) {
    }

    public static void setEducation(Education education) {
    }
}
