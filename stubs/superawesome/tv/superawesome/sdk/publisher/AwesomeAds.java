// Stand-in for the SuperAwesome SDK: a plain ad SDK that lets the adapter run; no ad is fetched.
package tv.superawesome.sdk.publisher;

import android.app.Application;

public class AwesomeAds {
    // This SDK reports no init result: the adapter reports a delayed initialization.
    public static void init(Application application, boolean loggingEnabled) {
    }
}
