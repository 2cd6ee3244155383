// Stand-in for the SuperAwesome SDK: a plain ad SDK that lets the adapter run; no ad is fetched.
package tv.superawesome.sdk.publisher;

public class SAVersion {
    public static String getSDKVersion() {
        return "7.2.0";
    }
}
