// Stand-in for the Facebook Audience Network SDK: a plain ad SDK that lets the adapter run; no ad is fetched.
package com.facebook.ads;

public interface Ad {
}
