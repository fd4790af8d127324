// Stand-in for the ad service's InterstitialAd, which is not served here: every load brings an ad,
// and showing it only logs.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;

public class InterstitialAd {
    private final String adUnitId;

    private InterstitialAd(String adUnitId){
        this.adUnitId=adUnitId;
    }

    /** Hands the callback an ad on the main thread, as a loaded ad arrives. */
    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback){
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onAdLoaded(new InterstitialAd(adUnitId));
            }
        });
    }

    public void show(Activity activity){
        Log.i("InterstitialAd","Interstitial "+adUnitId+" shown over "+activity.getClass().getSimpleName());
    }
}
