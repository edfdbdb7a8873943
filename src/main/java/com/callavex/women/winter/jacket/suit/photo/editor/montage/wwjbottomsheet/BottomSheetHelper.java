/*
 * setupViewPager registers a page listener and also posts a first selection, so nested scrolling
 * is set right at start and after every page change. selectPage works out which child sits at the
 * selected offset, enables nested scrolling in all its scrolling descendants and disables it in
 * every other page, then requests a new layout.
 */
package com.callavex.women.winter.jacket.suit.photo.editor.montage.wwjbottomsheet;

import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.ViewCompat;
import androidx.viewpager.widget.ViewPager;

/**
 * Lets a bottom sheet scroll the ViewPager page that is in view.
 */
public class BottomSheetHelper {

    public static void setupViewPager(ViewPager viewPager) {
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Posting waits until pending layout has run, so the children's positions match
                // the new page.
                viewPager.post(() -> selectPage(viewPager, position));
            }
        });
        // The listener does not fire for the page shown first, so it is selected by hand once.
        viewPager.post(() -> selectPage(viewPager, viewPager.getCurrentItem()));
    }

    /** Nested scrolling on in the page at position and off in the others, then a new layout. */
    private static void selectPage(ViewPager viewPager, int position) {
        // Example: a 1080-pixel-wide pager without padding and with a 20-pixel page margin gives
        // 1100, so page 2 sits at left 2200.
        int pageWidth = viewPager.getWidth() - viewPager.getPaddingLeft() - viewPager.getPaddingRight() + viewPager.getPageMargin();
        for (int i = 0; i < viewPager.getChildCount(); i++) {
            View page = viewPager.getChildAt(i);
            // The match is exact; a child not at a whole page offset, such as one mid-scroll, is
            // switched off.
            setNestedScrolling(page, page.getLeft() - viewPager.getPaddingLeft() == position * pageWidth);
        }
        viewPager.requestLayout();
    }

    private static void setNestedScrolling(View view, boolean enabled) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                setNestedScrolling(((ViewGroup) view).getChildAt(i), enabled);
            }
        }
        // Children are visited before the view itself, and only views that implement ScrollingView
        // are switched.
        if (view instanceof androidx.core.view.ScrollingView) {
            ViewCompat.setNestedScrollingEnabled(view, enabled);
        }
    }
}
