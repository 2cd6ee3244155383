// Stand-in for the Chartboost SDK: a plain ad SDK that lets the adapter run; no ad is fetched.
package com.chartboost.sdk.Model;

public class CBError {
    public enum CBImpressionError {}
}
