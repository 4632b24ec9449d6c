/*
 * Stand-in for Google Mobile Ads' AdRequest (com.google.android.gms.ads), which no registry
 * serves. A request carries nothing, as the stand-in AdView serves no ad.
 */
package com.google.android.gms.ads;

public class AdRequest {

    /** The error code AdListener.onAdFailedToLoad gets when no ad is there to show. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {}

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
