package com.google.android.gms.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/*
 * Stand-in for Google Mobile Ads (not served here in a version that fits the code; an ad service is
 * not rebuilt). Interstitial and rewarded ads load at once and, when shown, report shown and then
 * dismissed (a rewarded ad earns its reward first); banner and native loads fail, so their places
 * stay empty.
 * A test may set failToShow: while it is true, showing reports failed to show instead.
 */
public abstract class FullScreenAd {
    /** Set (and reset) only by a test; false by default. */
    public static boolean failToShow;
    private FullScreenContentCallback callback;

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    /** Loads succeed at once: the callback gets the ad after the call returns. */
    protected static <T> void deliver(Context context, T ad, AdLoadCallback<T> loadCallback) {
        new Handler(Looper.getMainLooper()).post(() -> loadCallback.onAdLoaded(ad));
    }

    /** Showing reports shown, runs the reward step if any, then reports dismissed. */
    protected void present(Activity activity, Runnable reward) {
        FullScreenContentCallback current = callback;
        if (failToShow) {
            new Handler(Looper.getMainLooper()).post(() -> {
                // The library's AdError has a code and message; this one has none.
                if (current != null) current.onAdFailedToShowFullScreenContent(new AdError());
            });
            return;
        }
        if (current != null) current.onAdShowedFullScreenContent();
        if (reward != null) reward.run();
        // Dismissal comes at once here; the library reports it when the user closes the ad.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (current != null) current.onAdDismissedFullScreenContent();
        });
    }
}
