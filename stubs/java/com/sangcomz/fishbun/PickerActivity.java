package com.sangcomz.fishbun;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sangcomz.fishbun.adapter.image.impl.GlideAdapter;

import java.util.ArrayList;

/*
 * Stand-in for the FishBun multi-image picker (com.sangcomz:fishbun, not served here): a grid of
 * the device's pictures (MediaStore); a tap picks or unpicks one (picked ones are dimmed), Done
 * returns the picked Uris as the ArrayList<Uri> extra "intent_path" once at least the minimum is
 * picked. Asks for READ_EXTERNAL_STORAGE first where the system needs it.
 */
public class PickerActivity extends Activity {

    static GlideAdapter imageAdapter = new GlideAdapter();
    private final ArrayList<Uri> images = new ArrayList<>();
    private ArrayList<Uri> picked;
    private RecyclerView grid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        picked = getIntent().getParcelableArrayListExtra("selected");
        if (picked == null) picked = new ArrayList<>();

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackgroundColor(getIntent().getIntExtra("barColor", Color.BLACK));
        TextView title = new TextView(this);
        title.setText(getIntent().getStringExtra("title"));
        title.setTextColor(getIntent().getIntExtra("titleColor", Color.WHITE));
        title.setTextSize(18);
        title.setPadding(24, 24, 24, 24);
        bar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        Button done = new Button(this);
        done.setText(android.R.string.ok);
        done.setOnClickListener(v -> finishWithPicked());
        bar.addView(done);
        root.addView(bar);
        grid = new RecyclerView(this);
        grid.setLayoutManager(new GridLayoutManager(this, getIntent().getIntExtra("span", 4)));
        grid.setAdapter(new GridAdapter());
        root.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);

        if (Build.VERSION.SDK_INT >= 23 && Build.VERSION.SDK_INT < 33
                && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
        } else {
            loadImages();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] results) {
        super.onRequestPermissionsResult(requestCode, permissions, results);
        loadImages();
    }

    private void loadImages() {
        images.clear();
        Uri collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        try (Cursor cursor = getContentResolver().query(collection, new String[]{MediaStore.Images.Media._ID},
                null, null, MediaStore.Images.Media.DATE_ADDED + " DESC")) {
            while (cursor != null && cursor.moveToNext()) {
                images.add(ContentUris.withAppendedId(collection, cursor.getLong(0)));
            }
        } catch (SecurityException e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
        grid.getAdapter().notifyDataSetChanged();
    }

    private void toggle(Uri uri, int position) {
        if (picked.contains(uri)) {
            picked.remove(uri);
        } else if (picked.size() >= getIntent().getIntExtra("max", 10)) {
            Toast.makeText(this, getIntent().getStringExtra("limitMessage"), Toast.LENGTH_SHORT).show();
        } else {
            picked.add(uri);
        }
        grid.getAdapter().notifyItemChanged(position);
    }

    private void finishWithPicked() {
        if (picked.size() < getIntent().getIntExtra("min", 1)) {
            Toast.makeText(this, getIntent().getStringExtra("minMessage"), Toast.LENGTH_SHORT).show();
            return;
        }
        setResult(RESULT_OK, new Intent().putParcelableArrayListExtra(FishBun.INTENT_PATH, picked));
        finish();
    }

    private class GridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            ImageView image = new ImageView(parent.getContext());
            int side = parent.getWidth() / getIntent().getIntExtra("span", 4);
            image.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, side));
            image.setPadding(2, 2, 2, 2);
            return new RecyclerView.ViewHolder(image) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ImageView image = (ImageView) holder.itemView;
            Uri uri = images.get(position);
            imageAdapter.loadImage(image, uri);
            image.setAlpha(picked.contains(uri) ? 0.4f : 1f);
            image.setOnClickListener(v -> toggle(uri, holder.getAdapterPosition()));
        }

        @Override
        public int getItemCount() {
            return images.size();
        }
    }
}
