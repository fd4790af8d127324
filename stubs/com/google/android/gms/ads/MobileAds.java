// Stand-in for the ad service's MobileAds, which is not served here: only what the app calls.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    /** The stand-in has no ad service to start. */
    public static void initialize(Context context){
    }
}
