// Stand-in for the IronSource SDK: a plain ad SDK that lets the adapter run; no ad is fetched.
package com.ironsource.mediationsdk.integration;

import android.app.Activity;

public class IntegrationHelper {
    public static void validateIntegration(Activity activity) {
    }
}
