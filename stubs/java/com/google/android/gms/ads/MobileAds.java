/*
 * Stand-in for the Google Mobile Ads SDK (its API package is not served by Maven Central): an ad
 * service is not rebuilt here. It answers every ad request with no fill.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationComplete(() -> "stand-in"));
    }
}
