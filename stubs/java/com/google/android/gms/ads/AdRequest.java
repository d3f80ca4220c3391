/*
 * Stand-in for the Google Mobile Ads SDK (its API package is not served by Maven Central): an ad
 * service is not rebuilt here. It answers every ad request with no fill.
 */
package com.google.android.gms.ads;

public class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
