// Stand-in for the ad service's InterstitialAdLoadCallback, which is not served here: only what the
// app calls.
package com.google.android.gms.ads.interstitial;

public abstract class InterstitialAdLoadCallback {
    public void onAdLoaded(InterstitialAd interstitialAd){
    }
}
