// Stand-in for the ad service's AdRequest, which is not served here: only what the app calls.
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest(){
    }

    public static class Builder {
        public AdRequest build(){
            return new AdRequest();
        }
    }
}
