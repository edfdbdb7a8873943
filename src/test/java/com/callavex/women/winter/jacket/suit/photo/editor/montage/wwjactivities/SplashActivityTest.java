/*
 * Drives the launcher splash and then the home screen under Robolectric's paused main looper,
 * advancing virtual time so the splash's delayed ad and hand-off can be checked on either side of
 * the five-second mark. The first test starts the posts server through PostsTestSupport and stops
 * it in a finally block, so a failing assertion still shuts it down. The second test sets the
 * static FullScreenAd.failToShow switch and clears it in a finally block, because every later test
 * sees that static. Both tests check started activities by popping the splash's started-intent
 * queue.
 */
package com.callavex.women.winter.jacket.suit.photo.editor.montage.wwjactivities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.callavex.women.winter.jacket.suit.photo.editor.montage.R;
import com.google.android.gms.ads.FullScreenAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import stubserver.PostsServer;

/**
 * The app's start as its users start it, with the posts server stand-in running beside it: the
 * launcher splash, then the home screen. The README's start command runs this class; it prints
 * what the home screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void splashShowsTheAdAfterFiveSecondsThenOpensTheHomeScreen() throws Exception {
        // Started before the splash is built and stopped only in the finally block below.
        PostsServer server = PostsTestSupport.startServer();
        try {
            ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
            // 4900 ms of virtual time stays just under five seconds, so nothing may have been
            // started yet; the next 200 ms brings the total to 5100 ms and past it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
            // getNextStartedActivity removes the intent it returns, so the null here also leaves
            // the queue empty for the check below.
            assertNull(shadowOf(splash.get()).getNextStartedActivity());

            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            // If the splash started nothing, next is null and the line below fails with a
            // NullPointerException rather than an assertion message.
            Intent next = shadowOf(splash.get()).getNextStartedActivity();
            assertEquals(WwjMActivity.class.getName(), next.getComponent().getClassName());
            // The splash must finish itself after handing off, so it is not left beneath the home
            // screen.
            assertTrue(splash.get().isFinishing());

            // The home screen is built from the very intent the splash sent, so any extras it
            // carried are kept.
            WwjMActivity home = Robolectric.buildActivity(WwjMActivity.class, next).setup().get();
            StringBuilder shown = new StringBuilder("Home screen opened (posts server at " + server.url() + "), cards:");
            // Each card must be on screen; a card with no text anywhere in its tree is printed as
            // "null".
            for (int id : new int[]{R.id.cardViewGallery, R.id.cardViewFolder, R.id.cardViewPost, R.id.cardViewPrivacy}) {
                View card = home.findViewById(id);
                assertTrue(card.isShown());
                shown.append(" [").append(label(card)).append(']');
            }
            System.out.println(shown);
        } finally {
            server.stop();
        }
    }

    @Test
    public void anAdShownOrFailingToShowOpensTheHomeScreenOnce() {
        // Closing the shown ad resumes the splash; that resume neither shows the ad again nor
        // opens the home screen a second time.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // 5100 ms passes the five-second delay, so the ad shows; the pause and resume stand for
        // the ad being closed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100));
        splash.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one: a second hand-off on resume would make this 2.
        assertEquals(1, homeScreensStarted(splash.get()));

        // Set only for this block: the ad now fails to show, and that failure must also hand off
        // exactly once.
        FullScreenAd.failToShow = true;
        try {
            ActivityController<SplashActivity> failed = Robolectric.buildActivity(SplashActivity.class).setup();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100));
            assertEquals(1, homeScreensStarted(failed.get()));
            assertTrue(failed.get().isFinishing());
        } finally {
            FullScreenAd.failToShow = false;
        }
    }

    /**
     * Pops every intent the activity started until the queue returns null, and counts only those
     * aimed at WwjMActivity. Because popping empties the queue, a second call on the same activity
     * returns 0.
     */
    private static int homeScreensStarted(Activity activity) {
        int count = 0;
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (WwjMActivity.class.getName().equals(next.getComponent().getClassName())) count++;
        }
        return count;
    }

    /**
     * Depth-first search that returns the first TextView's text, even if that text is empty. It
     * returns null when the tree holds no TextView.
     */
    private static CharSequence label(View view) {
        if (view instanceof TextView) return ((TextView) view).getText();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                CharSequence text = label(((ViewGroup) view).getChildAt(i));
                if (text != null) return text;
            }
        }
        return null;
    }
}
