package app.wifi.qr;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.misanex.wifiqr.MainActivity;

/**
 * Keeps a loaded interstitial in MainActivity.interstitialAd, where ResultActivity finds it.
 */
public class InterstitialLoadListener extends InterstitialAdLoadCallback {
    private final MainActivity activity;

    public InterstitialLoadListener(MainActivity activity){
        this.activity=activity;
    }

    @Override
    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
        // MainActivity clears the field in onDestroy, so an ad arriving later is dropped.
        if(!activity.isDestroyed())
            MainActivity.interstitialAd=interstitialAd;
    }
}
