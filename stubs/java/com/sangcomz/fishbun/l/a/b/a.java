package com.sangcomz.fishbun.l.a.b;

import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

/*
 * Stand-in for the FishBun multi-image picker (com.sangcomz:fishbun, not served here), under the
 * short names the app calls: GlideAdapter, which loads the picker's thumbnails with Glide.
 */
public class a {

    public void a(ImageView target, Uri uri) {
        Glide.with(target).load(uri).apply(new RequestOptions().centerCrop()).into(target);
    }
}
