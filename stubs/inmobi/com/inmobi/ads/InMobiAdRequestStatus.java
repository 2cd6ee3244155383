// Stand-in for the InMobi SDK: a plain ad SDK that lets the adapter run; no ad is fetched.
package com.inmobi.ads;

public class InMobiAdRequestStatus {
    public enum StatusCode { NO_FILL, EARLY_REFRESH_REQUEST, GDPR_COMPLIANCE_ENFORCED, REPETITIVE_LOAD, REQUEST_TIMED_OUT }

    private final StatusCode code;

    public InMobiAdRequestStatus(StatusCode code) {
        this.code = code;
    }

    public StatusCode getStatusCode() {
        return code;
    }

    public String getMessage() {
        return code.name();
    }
}
