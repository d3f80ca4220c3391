/*
 * Stand-in for the Google Mobile Ads SDK (its API package is not served by Maven Central): an ad
 * service is not rebuilt here. It answers every ad request with no fill.
 */
package com.google.android.gms.ads.rewarded;

import com.google.android.gms.ads.LoadAdError;

public abstract class RewardedAdLoadCallback {
    public void onAdLoaded(RewardedAd ad) {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }
}
