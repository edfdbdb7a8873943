/*
 * Supplies the fragments for a ViewPager2, with the page count fixed by the caller. Position 1
 * gets AllPostFragment, and every other position gets MyPostFragment. Each fragment receives the
 * args Bundle passed to the constructor.
 */
package com.callavex.women.winter.jacket.suit.photo.editor.montage.adapter;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.callavex.women.winter.jacket.suit.photo.editor.montage.mypost.AllPostFragment;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.mypost.MyPostFragment;

public class TabPagerAdapter extends FragmentStateAdapter {

    private final int count;
    private final Bundle args;

    public TabPagerAdapter(FragmentManager manager, int count, Bundle args, FragmentActivity fragmentActivity) {
        super(fragmentActivity);
        this.count = count;
        this.args = args;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        Fragment fragment;

        // Example: with count 2, page 0 is MyPostFragment and page 1 is AllPostFragment. With
        // count 3, page 2 is also MyPostFragment.
        if (position == 1) {
            fragment = new AllPostFragment();
        } else {
            fragment = new MyPostFragment();
        }

        // The same args object given to the constructor is set on every fragment this adapter
        // creates.
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getItemCount() {
        return count;
    }
}
