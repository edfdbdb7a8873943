package com.sangcomz.fishbun;

import android.app.Activity;

import com.sangcomz.fishbun.adapter.image.impl.GlideAdapter;

/*
 * Stand-in for the FishBun multi-image picker (com.sangcomz:fishbun, not served here), with the
 * names the app calls: FishBun. with(activity), then setImageAdapter, which starts the option chain
 * (FishBunCreator).
 */
public class FishBun {

    public static final int FISHBUN_REQUEST_CODE = 27;
    public static final String INTENT_PATH = "intent_path";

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
