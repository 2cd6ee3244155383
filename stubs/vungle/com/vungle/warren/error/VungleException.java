// Stand-in for the Vungle SDK: a plain ad SDK that lets the adapter run; no ad is fetched.
package com.vungle.warren.error;

public class VungleException extends Exception {
    private int code;

    public int getExceptionCode() {
        return code;
    }
}
