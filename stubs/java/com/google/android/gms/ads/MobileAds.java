/*
 * Stand-in for Google Mobile Ads' MobileAds (com.google.android.gms.ads), which no registry
 * serves. There is no ad service here: initialize only logs the app id.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds {

    private MobileAds() {}

    public static void initialize(Context context, String applicationId) {
        Log.i("MobileAds", "stand-in: no ad service, initialize(" + applicationId + ") does nothing");
    }
}
