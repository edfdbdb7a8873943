/*
 * Shows a list of drawable resource ids as image thumbnails, with layout and binding chosen by a
 * mode fixed at construction. Mode 1 inflates the suit item layout, and every other mode inflates
 * the background item layout. In mode 2 the first row is a fixed tile with no image, and the
 * remaining rows load their resource with Glide. In any other mode each row loads its image and
 * shows a lock overlay unless AppUtils reports that position as unlocked.
 */
package com.callavex.women.winter.jacket.suit.photo.editor.montage.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.R;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.utils.AppUtils;

import java.util.List;

public class ImageListAdapter extends RecyclerView.Adapter<ImageListAdapter.ImageViewHolder> {

    private final List<Integer> items;
    /**
     * Set by the caller and never changed. Value 1 selects the suit layout, and value 2 selects
     * the background binding with its special first row.
     */
    private final int mode;
    private final AppUtils messageHelper;
    private final Activity activity;

    public ImageListAdapter(Activity activity, List<Integer> items, int mode) {
        this.activity = activity;
        this.items = items;
        this.mode = mode;
        messageHelper = new AppUtils(activity);
    }

    @Override
    public void onBindViewHolder(@NonNull ImageViewHolder holder, int position) {
        // Example: with mode 2 and five items, row 0 shows only the back_back background, while
        // rows 1 to 4 load items.get(1) through items.get(4). items.get(0) is never loaded.
        if (mode == 2) {
            if (position == 0) {
                try {
                    holder.loader.setVisibility(View.GONE);
                    holder.background.setBackgroundResource(R.drawable.back_back);
                    holder.image.setVisibility(View.GONE);
                } catch (Exception | OutOfMemoryError exception) {
                    exception.printStackTrace();
                }
            } else {
                // The image visibility and background are set again here because a holder recycled
                // from row 0 arrives with its image hidden and back_back as its background.
                holder.image.setVisibility(View.VISIBLE);
                holder.background.setBackgroundColor(ContextCompat.getColor(activity, R.color.maincolor));

                // DiskCacheStrategy.ALL keeps both the source data and the decoded result in
                // Glide's disk cache. A failed load shows the placeholder drawable.
                Glide.with(activity)
                        .load(items.get(position))
                        .apply(new RequestOptions()
                                .error(R.drawable.wwjno_image)
                                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL))
                        .into(holder.image);
            }
        } else {

            // Overlay visibility is set in both cases because holders are reused between locked
            // and unlocked positions. Which positions count as unlocked is decided by
            // AppUtils.isUnlocked, called with the adapter position.
            if (messageHelper.isUnlocked(position)) {
                holder.lockedOverlay.setVisibility(View.GONE);
            } else {
                holder.lockedOverlay.setVisibility(View.VISIBLE);
            }
            holder.image.setVisibility(View.VISIBLE);

            Glide.with(activity)
                    .load(items.get(position))
                    .apply(new RequestOptions()
                            .error(R.drawable.wwjno_image))
                    .into(holder.image);
        }
    }

    @NonNull
    @Override
    public ImageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        // The layout depends only on mode, never on viewType, so one adapter never mixes the two
        // item layouts.
        if (mode == 1) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.wwjitem_suit, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.wwjitem_background, parent, false);
        }
        return new ImageViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ImageViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        RelativeLayout background, lockedOverlay;
        ProgressBar loader;

        /**
         * Looks up all four views whichever layout was inflated. findViewById leaves a field null
         * when that id is absent from the inflated layout.
         */
        ImageViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.iv_suit_small);
            background = itemView.findViewById(R.id.ll_back);
            loader = itemView.findViewById(R.id.pb_loader);
            lockedOverlay = itemView.findViewById(R.id.rl_locked_suit);
        }
    }
}
