/*
 * Material's behaviour with two additions: a callback type of its own for listeners, and from(),
 * which returns a sheet's behaviour only when it is this class. Nothing of the behaviour itself is
 * overridden.
 */
package com.callavex.women.winter.jacket.suit.photo.editor.montage.wwjbottomsheet;

import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

/**
 * Material's bottom sheet behaviour for a sheet that holds a ViewPager. The behaviour scrolls the
 * first view it finds with nested scrolling on; BottomSheetHelper keeps that on for the current
 * page only, so the sheet follows the page in view. States and callbacks are Material's.
 */
public class WwjViewPagerBottomSheetBehavior<V extends View> extends BottomSheetBehavior<V> {

    /**
     * Declares no members; it only lets callbacks be typed against this class.
     */
    public abstract static class BottomSheetCallback extends BottomSheetBehavior.BottomSheetCallback {
    }

    /** The behaviour of a sheet that BottomSheetFragment's dialog made. */
    @SuppressWarnings("unchecked")
    public static <V extends View> WwjViewPagerBottomSheetBehavior<V> from(V view) {
        // Throws IllegalArgumentException unless the view sits in a CoordinatorLayout and carries
        // this behaviour; the cast below relies on that check.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (!(params instanceof CoordinatorLayout.LayoutParams)
                || !(((CoordinatorLayout.LayoutParams) params).getBehavior() instanceof WwjViewPagerBottomSheetBehavior)) {
            throw new IllegalArgumentException("The view is not a sheet with WwjViewPagerBottomSheetBehavior");
        }
        return (WwjViewPagerBottomSheetBehavior<V>) ((CoordinatorLayout.LayoutParams) params).getBehavior();
    }
}
