package com.sangcomz.fishbun.adapter.image.impl;

import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

/*
 * Stand-in for the FishBun multi-image picker (com.sangcomz:fishbun, not served here), with the
 * names the app calls: GlideAdapter, which loads the picker's thumbnails with Glide.
 */
public class GlideAdapter {

    public void loadImage(ImageView target, Uri uri) {
        Glide.with(target).load(uri).apply(new RequestOptions().centerCrop()).into(target);
    }
}
