package com.sangcomz.fishbun;

import android.app.Activity;

import com.sangcomz.fishbun.adapter.image.impl.GlideAdapter;

/*
 * Stand-in for the FishBun multi-image picker (com.sangcomz:fishbun, not served here), with the
 * names the app calls: FishBun. with(activity), then setImageAdapter, which starts the option chain
 * (FishBunCreator).
 */
public class FishBun {

    private final Activity activity;

    private FishBun(Activity activity) {
        this.activity = activity;
    }

    public static FishBun with(Activity activity) {
        return new FishBun(activity);
    }

    public FishBunCreator setImageAdapter(GlideAdapter imageAdapter) {
        return new FishBunCreator(activity, imageAdapter);
    }
}
