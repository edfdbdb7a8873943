package com.callavex.women.winter.jacket.suit.photo.editor.montage.wwjactivities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.callavex.women.winter.jacket.suit.photo.editor.montage.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * The app's start as its users start it: the launcher splash, then the home screen. The README's
 * start command runs this class; it prints what the home screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void splashShowsTheAdAfterFiveSecondsThenOpensTheHomeScreen() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertEquals(null, shadowOf(splash.get()).getNextStartedActivity());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(WwjMActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());

        WwjMActivity home = Robolectric.buildActivity(WwjMActivity.class, next).setup().get();
        StringBuilder shown = new StringBuilder("Home screen opened with cards:");
        for (int id : new int[]{R.id.cardViewGallery, R.id.cardViewFolder, R.id.cardViewPost, R.id.cardViewPrivacy}) {
            assertTrue(home.findViewById(id).isShown());
        }
        shown.append(" Gallery, Folder, Post, ")
                .append(((TextView) home.findViewById(R.id.textViewThree)).getText());
        System.out.println(shown);
    }
}
