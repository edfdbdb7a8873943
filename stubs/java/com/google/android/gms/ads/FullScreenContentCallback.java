package com.google.android.gms.ads;

/*
 * Stand-in for Google Mobile Ads (not served here in a version that fits the code; an ad service is
 * not rebuilt). Interstitial and rewarded ads load at once and, when shown, report shown and then
 * dismissed (a rewarded ad earns its reward first); banner and native loads fail, so their places
 * stay empty.
 */
public abstract class FullScreenContentCallback {
    public void onAdDismissedFullScreenContent() {
    }

    public void onAdShowedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }
}
