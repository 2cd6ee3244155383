// Stand-in for the Unity Ads SDK: a plain ad SDK that lets the adapter run; no ad is fetched.
package com.unity3d.ads.metadata;

import android.content.Context;

public class MetaData {
    public MetaData(Context context) {
    }

    public void set(String key, Object value) {
    }

    public void commit() {
    }
}
