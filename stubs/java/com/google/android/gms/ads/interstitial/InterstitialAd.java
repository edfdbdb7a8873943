package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAd;

/*
 * Stand-in for Google Mobile Ads (not served here in a version that fits the code; an ad service is
 * not rebuilt). Interstitial and rewarded ads load at once and, when shown, report shown and then
 * dismissed (a rewarded ad earns its reward first); banner and native loads fail, so their places
 * stay empty.
 */
public abstract class InterstitialAd extends FullScreenAd {

    /**
     * The ad unit ID and request are ignored here; the SDK uses them to fetch an ad from its
     * service.
     */
    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
        deliver(context, new InterstitialAd() {
        }, callback);
    }

    public void show(Activity activity) {
        present(activity, null);
    }
}
