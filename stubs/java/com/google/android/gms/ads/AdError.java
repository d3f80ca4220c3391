/*
 * Stand-in for the Google Mobile Ads SDK (its API package is not served by Maven Central): an ad
 * service is not rebuilt here. It answers every ad request with no fill.
 */
package com.google.android.gms.ads;

public class AdError {
    private final int code;
    private final String message;

    public AdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
