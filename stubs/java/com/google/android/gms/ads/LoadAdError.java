/*
 * Stand-in for the Google Mobile Ads SDK (its API package is not served by Maven Central): an ad
 * service is not rebuilt here. It answers every ad request with no fill.
 */
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(int code, String message) {
        super(code, message);
    }
}
