/*
 * Opens the main screen after a splash delay, showing an interstitial ad first when one has
 * loaded. onCreate starts the ad load and posts a 5-second timer on the main looper. When the
 * timer fires, showAdAndOpenMain either shows the ad and navigates from its callbacks, or
 * navigates at once. onPause cancels the timer and nulls the handler; onResume then uses that null
 * handler, together with adShown, to navigate right after a pause unless an ad is already on
 * screen.
 */
package com.callavex.women.winter.jacket.suit.photo.editor.montage.wwjactivities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.R;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.utils.AppUtils;

public class SplashActivity extends AppCompatActivity {

    /**
     * Null until the load callback delivers an ad, and reset after the ad is dismissed.
     */
    private InterstitialAd interstitialAd;
    private Handler handler;
    private boolean adShown;
    /**
     * removeCallbacks needs this same instance to cancel the posted timer.
     */
    private Runnable showAdRunnable = () -> showAdAndOpenMain();

    private void showAdAndOpenMain() {
        if (interstitialAd != null) {
            // When an ad is shown, navigation happens only in these callbacks, after the ad is
            // dismissed or fails to show.
            adShown = true;
            interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    super.onAdDismissedFullScreenContent();
                    interstitialAd = null;
                    loadInterstitialAd(); // preload next
                    startActivity(new Intent(SplashActivity.this, WwjMActivity.class));
                    finish();
                }

                @Override
                public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                    // A failure to show takes the dismissal path, so the user still reaches the
                    // main screen.
                    onAdDismissedFullScreenContent();
                }
            });
            interstitialAd.show(this);
        } else {
            // No ad has loaded by now, so navigation does not wait for one.
            startActivity(new Intent(this, WwjMActivity.class));
            finish();
        }
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        loadInterstitialAd();
        handler = new Handler(Looper.getMainLooper());
        scheduleSplashTimeout();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            handler.removeCallbacks(showAdRunnable);
            handler = null;
        }
        showAdRunnable = null;
    }

    @Override
    protected void onPause() {

        super.onPause();
        // A null handler afterwards tells onResume that the timer was cancelled.
        if(handler != null)
        {
            handler.removeCallbacks(showAdRunnable);
            handler = null;
        }
    }
    private void scheduleSplashTimeout() {

        handler.postDelayed(showAdRunnable, 5000);
    }

    @Override
    protected void onResume() {

        super.onResume();
        if (handler == null && !adShown) {
            // After a pause the timer has been cancelled, so navigation happens at once instead of
            // waiting another 5 seconds. A pause by the shown ad is left to the ad's callbacks.
            showAdAndOpenMain();  // Trigger ad and navigation when returning after a pause
        }
    }

    private void loadInterstitialAd() {
        // Only loads when no ad is held. A load failure leaves interstitialAd null, and the splash
        // then navigates without an ad.
        if (interstitialAd == null) {
            InterstitialAd.load(this,
                    getString(R.string.interstitial_id),
                    AppUtils.getAdRequest(),
                    new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdLoaded(@NonNull InterstitialAd ad) {
                            // An ad that arrives after the timer fired is stored but not shown by
                            // this screen unless showAdAndOpenMain runs again.
                            interstitialAd = ad;
                        }
                    });
        }
    }

}
