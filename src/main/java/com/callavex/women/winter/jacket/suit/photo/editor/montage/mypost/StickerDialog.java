/*
 * Shows a bottom sheet with two swipeable tabs: a grid of sticker images and a grid of emoji
 * characters. setupDialog builds the sheet, attaches a state callback, then calls setupPages,
 * whose pager adapter inflates each page when the pager asks for it. The sticker page gets
 * drawable ids through the resource helper and loads them with Glide. The emoji page decodes a
 * string array into characters. Tapping an item passes it to the matching static listener and
 * dismisses the sheet, while hiding or cancelling the sheet notifies the cancel listener.
 */
package com.callavex.women.winter.jacket.suit.photo.editor.montage.mypost;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.tabs.TabLayout;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.R;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.listeners.CancelListener;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.listeners.DialogListener;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.listeners.EmojiListener;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.utils.AppUtils;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.wwjbottomsheet.BottomSheetFragment;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.wwjbottomsheet.BottomSheetHelper;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.wwjbottomsheet.WwjViewPagerBottomSheetBehavior;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;

/**
 * Listeners are held in static fields, so the last setter call from any instance applies to every
 * instance, and the reference stays until it is replaced or the host sets null when destroyed.
 */
public class StickerDialog extends BottomSheetFragment {

    private static DialogListener stickerListener;
    private static EmojiListener emojiListener;
    private static CancelListener cancelListener;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * Created in setupDialog and later read by setupStickerGrid, so it is null until the dialog
     * has been set up.
     */
    private AppUtils resourceHelper;

    /**
     * Starts empty and is filled on the first sticker page that is built; later sticker pages
     * reuse the filled list instead of looking it up again.
     */
    private ArrayList<Integer> stickerIds = new ArrayList<>();
    /**
     * Dragging the sheet fully down reaches STATE_HIDDEN, which reports a cancel and then removes
     * the fragment; other states and slide offsets are ignored.
     */
    private final WwjViewPagerBottomSheetBehavior.BottomSheetCallback behaviorCallback = new WwjViewPagerBottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                if (cancelListener != null) {
                    cancelListener.onDialogCancelled();
                }
                // Uses the state-loss variant, so the dismiss does not throw if it runs after the
                // host has saved its state.
                StickerDialog.this.dismissAllowingStateLoss();
            }
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {
        }
    };

    public void setStickerListener(DialogListener stickerListener) {
        StickerDialog.stickerListener = stickerListener;
    }

    public void setEmojiListener(EmojiListener emojiListener) {
        StickerDialog.emojiListener = emojiListener;
    }

    public void setCancelListener(CancelListener cancelListener) {
        StickerDialog.cancelListener = cancelListener;
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialogInterface) {
        // Reached when the dialog itself is cancelled, such as by back press, rather than by the
        // hidden-state callback.
        super.onCancel(dialogInterface);
        if (cancelListener != null) {
            cancelListener.onDialogCancelled();
        }
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void setupDialog(@NonNull Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        // Must come before setContentView at the step below, because a window feature cannot be
        // requested once content has been set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Must exist before setupPages runs, because building the sticker page calls
        // setupStickerGrid, which reads resourceHelper.
        resourceHelper = new AppUtils(getHostContext());
        resourceHelper.logScreen("Sticker dialog");

        View contentView = View.inflate(getContext(), R.layout.wwjdialog_bottom_sheet, null);

        Toolbar toolbar = contentView.findViewById(R.id.bottom_sheet_toolbar);
        // Only the tabs and pager are shown; the toolbar from the shared layout is hidden.
        toolbar.setVisibility(View.GONE);

        tabLayout = contentView.findViewById(R.id.bottom_sheet_tabs);
        viewPager = contentView.findViewById(R.id.bottom_sheet_viewpager);

        tabLayout.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.colorPrimary));
        dialog.setContentView(contentView);

        // The parent of contentView is only assigned by setContentView above, so the behavior can
        // only be looked up after that call.
        WwjViewPagerBottomSheetBehavior<View> bottomSheetBehavior = WwjViewPagerBottomSheetBehavior.from((View) contentView.getParent());
        bottomSheetBehavior.setBottomSheetCallback(behaviorCallback);

        ((View) contentView.getParent()).setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.white_trans));

        setupPages();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Nothing is saved.
    }

    // Turns an entry such as "0x1F600" into the character for that code point.
    private static String decodeEmoji(@NonNull String sticker) {
        // Stays empty if any step fails. An entry shorter than two characters, text that is not
        // hex, or a value above the highest code point throws, the exception is caught, and "" is
        // returned.
        String ret = "";
        try {
            // Drops the first two characters, which for "0x1F600" leaves "1F600" to be parsed in
            // base 16.
            sticker = sticker.substring(2);
            final int utfIndex = Integer.parseInt(sticker, 16);
            ret = codePointToString(utfIndex);
        } catch (OutOfMemoryError e) {
        } catch (Exception e) {
        }
        return ret;
    }

    private static String codePointToString(int utfIndex) {
        // Character.toChars returns one char for code points up to 0xFFFF and a surrogate pair
        // above it, so 0x1F600 yields a two-char string.
        return new String(Character.toChars(utfIndex));
    }

    /**
     * Inner class, because it needs the enclosing fragment to call requireActivity and to dismiss
     * the sheet. The emoji list is decoded once, in the constructor.
     */
    public class EmojiAdapter extends RecyclerView.Adapter<EmojiAdapter.EmojiViewHolder> {

        ArrayList<String> emojis;

        public EmojiAdapter() {
            emojis = loadEmojis(requireActivity());
        }

        class EmojiViewHolder extends RecyclerView.ViewHolder {
            TextView text;

            EmojiViewHolder(View view) {
                super(view);
                text = view.findViewById(R.id.txtEmoji);
                view.setOnClickListener(this::onItemClick);
            }

            private void onItemClick(View view) {
                if (emojiListener != null) {
                    // getLayoutPosition indexes the same list that onBindViewHolder displays, so
                    // the reported string matches the tapped cell.
                    emojiListener.onEmojiSelected(emojis.get(getLayoutPosition()));
                }
                StickerDialog.this.dismissAllowingStateLoss();
            }
        }

        @Override
        public EmojiViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.wwjrow_emoji, parent, false);
            return new EmojiViewHolder(view);
        }

        @Override
        public void onBindViewHolder(EmojiViewHolder holder, int position) {
            holder.text.setText(emojis.get(position));
        }

        @Override
        public int getItemCount() {
            return emojis.size();
        }
    }

    /**
     * Reads the enclosing stickerIds list for both count and content, so it should only be created
     * after that list is filled.
     */
    public class StickerAdapter extends RecyclerView.Adapter<StickerAdapter.StickerViewHolder> {

        class StickerViewHolder extends RecyclerView.ViewHolder {
            ImageView image;
            ProgressBar progress;

            StickerViewHolder(View view) {
                super(view);
                image = view.findViewById(R.id.imgSticker);
                progress = view.findViewById(R.id.pb_loading);
                view.setOnClickListener(this::onItemClick);
            }


            private void onItemClick(View view) {
                if (stickerListener != null) {
                    // Reports the drawable resource id of the tapped cell, taken from the same
                    // list used for binding.
                    stickerListener.onStickerSelected(stickerIds.get(getLayoutPosition()));
                }
                StickerDialog.this.dismissAllowingStateLoss();
            }
        }

        @NonNull
        @Override
        public StickerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.wwjrow_sticker, parent, false);
            return new StickerViewHolder(view);
        }

        @SuppressLint("CheckResult")
        @Override
        public void onBindViewHolder(@NonNull StickerViewHolder holder, int position) {
            // Glide loads the image from the resource id stored at this position, and the listener
            // only changes the progress bar.
            Glide.with(requireActivity())
                    .load(stickerIds.get(position))
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            // Returning false lets Glide carry out its normal failure handling.
                            // The progress bar is left visible, because only a successful load
                            // hides it.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            holder.progress.setVisibility(View.GONE);
                            // Returning false lets Glide set the drawable on the ImageView itself,
                            // after the spinner has been hidden.
                            return false;
                        }
                    })
                    .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL))
                    .into(holder.image);
        }

        @Override
        public int getItemCount() {
            return stickerIds.size();
        }
    }

    private void setupStickerGrid(RecyclerView stickerRV) {
        // Looks up ids only while the list is empty. If the lookup returns null or an empty list,
        // no adapter is attached and the grid stays blank.
        if (stickerIds != null && stickerIds.size() <= 0) {
            // Replaces the list with the ids the resource helper returns for the "emoji_" prefix.
            stickerIds = resourceHelper.getDrawableIds("emoji_");
        }

        if (stickerIds != null && stickerIds.size() > 0) {
            stickerRV.setAdapter(new StickerAdapter());
        }
    }

    private void setupPages() {
        // The pager has two pages, so a limit of one keeps both pages built once both have been
        // visited.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setAdapter(new TabPagerAdapter());
        // Builds one tab per pager page, labelled by getPageTitle.
        tabLayout.setupWithViewPager(viewPager);

        // Runs after the adapter is set, so the helper sees a pager that already has its pages.
        BottomSheetHelper.setupViewPager(viewPager);
    }

    class TabPagerAdapter extends PagerAdapter {

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            View view;
            switch (position) {
                case 0: // sticker
                    view = LayoutInflater
                            .from(container.getContext())
                            .inflate(R.layout.wwjfragment_sticker, container, false);

                    RecyclerView stickerRV = view.findViewById(R.id.rvEmoji);

                    // Four cells per row. The RecyclerView id is rvEmoji in both page layouts.
                    stickerRV.setLayoutManager(new GridLayoutManager(getHostContext(), 4));
                    setupStickerGrid(stickerRV);
                    break;
                case 1: // emoji
                    view = LayoutInflater
                            .from(container.getContext())
                            .inflate(R.layout.wwjfragment_emoji, container, false);

                    RecyclerView rvEmoji = view.findViewById(R.id.rvEmoji);
                    rvEmoji.setLayoutManager(new GridLayoutManager(getHostContext(), 4));
                    rvEmoji.setAdapter(new EmojiAdapter());
                    break;
                default:
                    view = LayoutInflater
                            .from(container.getContext())
                            .inflate(R.layout.wwjfragment_sticker, container, false);

                    RecyclerView stickerRV2 = view.findViewById(R.id.rvEmoji);
                    stickerRV2.setLayoutManager(new GridLayoutManager(getHostContext(), 4));
                    setupStickerGrid(stickerRV2);
                    break;
            }
            // The PagerAdapter contract requires instantiateItem to add the view to the container.
            // The returned view is the key that isViewFromObject compares and destroyItem removes.
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // Identity comparison works because instantiateItem returns the page view itself as
            // its key.
            return object == view;
        }

        @Override
        public int getCount() {
            // Fixed at two pages, so the pager asks for positions 0 (stickers) and 1 (emoji).
            return 2;
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getString(R.string.sticker);
                case 1:
                    return getString(R.string.emoji);
                default:
                    return " ";
            }
        }
    }

    /**
     * Decodes the entries in array order. A failed decode adds "" rather than skipping, so list
     * positions stay aligned with the array.
     */
    private static ArrayList<String> loadEmojis(Context context) {
        ArrayList<String> emojis = new ArrayList<>();
        try {
            String[] emojiRaw = context.getResources().getStringArray(R.array.emoji_item);
            for (String emoRaw : emojiRaw) {
                emojis.add(decodeEmoji(emoRaw));
            }
        } catch (ConcurrentModificationException e) {
        }
        return emojis;
    }

    @Override
    public void show(@NonNull FragmentManager manager, String tag) {
        try {
            // Skipping the add when the fragment is already attached keeps a second show call from
            // adding the same fragment twice.
            if (!isAdded()) {
                FragmentTransaction transaction = manager.beginTransaction();
                transaction.add(this, tag);
                // Allows showing even after the host has saved its state, when a normal commit
                // would throw.
                transaction.commitAllowingStateLoss();
            }
        } catch (Exception e) {
           // Any failure is printed and swallowed, so a failed show returns normally and no sheet
           // appears.
           e.printStackTrace();

        }
    }
}
