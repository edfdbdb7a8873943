/*
 * Builds a BottomSheetDialog whose setContentView installs a WwjViewPagerBottomSheetBehavior on
 * the content's parent, in place of the behaviour the dialog set up, so the sheet can follow the
 * page shown in a ViewPager.
 */
package com.callavex.women.winter.jacket.suit.photo.editor.montage.wwjbottomsheet;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

/**
 * A bottom sheet dialog fragment whose sheet has WwjViewPagerBottomSheetBehavior, so a ViewPager
 * in it can be scrolled page by page (see BottomSheetHelper).
 */
public class BottomSheetFragment extends BottomSheetDialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new BottomSheetDialog(requireContext(), getTheme()) {
            @Override
            public void setContentView(View view) {
                // The view has a parent only after super.setContentView, and the behaviour is set
                // on that parent's CoordinatorLayout params.
                super.setContentView(view);
                WwjViewPagerBottomSheetBehavior<View> behavior = new WwjViewPagerBottomSheetBehavior<>();
                // Hideable lets the sheet reach the hidden state when dragged down.
                behavior.setHideable(true);
                // A new behaviour peeks 0 px, which leaves the sheet below the screen.
                behavior.setPeekHeight(WwjViewPagerBottomSheetBehavior.PEEK_HEIGHT_AUTO);
                ((CoordinatorLayout.LayoutParams) ((View) view.getParent()).getLayoutParams()).setBehavior(behavior);
            }
        };
    }

    /** The activity the sheet is shown over. */
    public Context getHostContext() {
        // getActivity gives null once the fragment is detached.
        return getActivity();
    }
}
