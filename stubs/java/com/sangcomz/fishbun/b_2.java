package com.sangcomz.fishbun;

import android.app.Activity;

import com.sangcomz.fishbun.l.a.b.a;

/*
 * Stand-in for the FishBun multi-image picker (com.sangcomz:fishbun, not served here), under the
 * short names the app calls: FishBun. e = with(activity), d = setImageAdapter, which starts the
 * option chain (a_2).
 */
public class b_2 {

    private final Activity activity;

    private b_2(Activity activity) {
        this.activity = activity;
    }

    public static b_2 e(Activity activity) {
        return new b_2(activity);
    }

    public a_2 d(a imageAdapter) {
        return new a_2(activity, imageAdapter);
    }
}
