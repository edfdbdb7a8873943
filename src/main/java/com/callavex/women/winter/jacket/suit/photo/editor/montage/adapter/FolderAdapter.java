/*
 * Shows a list of image files given as path strings, one ImageView per row, each loaded with
 * Glide. Rows whose path is null or empty show a placeholder drawable instead. The adapter holds
 * the caller's list itself, so adding or removing paths in that list changes what getItemCount
 * reports and what later binds show.
 */
package com.callavex.women.winter.jacket.suit.photo.editor.montage.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.R;

import java.io.File;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;

public class FolderAdapter extends RecyclerView.Adapter<FolderAdapter.FolderViewHolder> {

    private final Activity activity;
    /**
     * Paths of the image files to show, in display order. The caller's list object is kept as
     * given.
     */
    private final ArrayList<String> imagePaths;

    public FolderAdapter(
            Activity activity,
            ArrayList<String> imagePaths
    ) {
        this.activity = activity;
        this.imagePaths = imagePaths;
    }

    @Override
    public void onBindViewHolder(@NonNull FolderViewHolder holder, int position) {
        try {
            String imagePath = imagePaths.get(position);
            // A null or empty entry falls to the placeholder branch instead of handing Glide a
            // File built from no path.
            if (imagePath != null && !imagePath.isEmpty()) {
                // A time-based signature forces the file to be reloaded instead of taken from the cache
                Glide.with(activity)
                        .load(new File(imagePath))
                        .apply(new RequestOptions().signature(new ObjectKey(String.valueOf(System.currentTimeMillis()))))
                        .into(holder.imageView);
            } else {
                Glide.with(activity)
                        .load(R.drawable.wwjno_image)
                        .into(holder.imageView);
            }
        } catch (ConcurrentModificationException ex) {
            // This exception is only logged. The row keeps whatever image it last showed.
            ex.printStackTrace();
        }
    }

    @NonNull
    @Override
    public FolderViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.wwjitem_folder, parent, false);
        return new FolderViewHolder(view);
    }

    @Override
    public int getItemCount() {
        // Read from the shared list on every call, so the count follows later changes to that
        // list.
        return imagePaths.size();
    }

    static class FolderViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;

        FolderViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.iv_image);
        }
    }
}
