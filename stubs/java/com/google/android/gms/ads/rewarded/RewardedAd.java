package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAd;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

/*
 * Stand-in for Google Mobile Ads (not served here in a version that fits the code; an ad service is
 * not rebuilt). Interstitial and rewarded ads load at once and, when shown, report shown and then
 * dismissed (a rewarded ad earns its reward first); banner and native loads fail, so their places
 * stay empty.
 */
public abstract class RewardedAd extends FullScreenAd {

    /**
     * The ad unit ID and request are ignored here; the SDK uses them to fetch an ad from its
     * service.
     */
    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback callback) {
        deliver(context, new RewardedAd() {
        }, callback);
    }

    /** The whole video is watched: the reward is earned before the ad is dismissed. */
    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        present(activity, () -> listener.onUserEarnedReward(new RewardItem()));
    }
}
