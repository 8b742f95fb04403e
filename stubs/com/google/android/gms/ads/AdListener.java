/*
 * Stand-in for Google's mobile ads SDK (no registry here serves it, and an ad service is not
 * rebuilt): the listener that InterstitialAd reports its load results to.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
