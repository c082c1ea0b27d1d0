/*
 * Stand-in for the Google Mobile Ads listener; with no ad service here it is never called.
 */
package com.google.android.gms.ads;

/**
 * The real listener also has other callbacks, such as onAdClosed and onAdFailedToLoad.
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdLeftApplication() {
    }
}
