// Stand-in for the ad service's request: carries nothing, since no ad network is asked.
package com.google.android.gms.ads;

public final class AdRequest {
    /** Error code every load reports: no ad to fill the request. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
