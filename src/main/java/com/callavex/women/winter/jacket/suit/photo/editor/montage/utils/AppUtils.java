package com.callavex.women.winter.jacket.suit.photo.editor.montage.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.callavex.women.winter.jacket.suit.photo.editor.montage.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.material.snackbar.Snackbar;

import com.callavex.women.winter.jacket.suit.photo.editor.montage.MyApplication;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.constants.AppConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Helpers the screens share: messages, unlock state and the app's config values.
 */
public class AppUtils {

    /** One id for each run of the app; unlocks stored under another id have expired. */
    private static final String SESSION_ID = UUID.randomUUID().toString();

    private final Context context;
    private AdView bannerView;
    public ProgressDialog progressDialog;

    public AppUtils(Context context) {
        this.context = context;
    }

    public String getSessionId() {
        return SESSION_ID;
    }

    /**
     * Entry 0 ("no suit") and entry 1 (the suit shown by default) are always open. Any other
     * entry is open when its index is in the "i#j…,sessionId" value stored under
     * AppConstants.PREFS_KEY by this session.
     */
    public boolean isUnlocked(int position) {
        if (position == 0 || position == 1) return true;
        SharedPreferences prefs = context.getSharedPreferences(AppConstants.PREFS_KEY, Context.MODE_PRIVATE);
        String stored = prefs.getString(AppConstants.PREFS_KEY, "");
        String[] parts = stored.split(",");
        if (parts.length < 2 || !parts[1].equals(getSessionId())) return false;
        for (String index : parts[0].split("#")) {
            if (index.equals(String.valueOf(position))) return true;
        }
        return false;
    }

    public void showToast(String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public void showSnackbar(View view, String message) {
        Snackbar.make(view, message, Snackbar.LENGTH_SHORT).show();
    }

    /** A modal progress dialog with the message; one at a time. */
    public void showLoading(String message) {
        hideLoading();
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public void hideLoading() {
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (IllegalArgumentException ignored) {
                // The window it was shown in is already gone.
            }
        }
        progressDialog = null;
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The drawables whose names are the prefix and a number, in the order of that number, so
     * lists such as suit_small1… and suit_large1… line up entry for entry.
     */
    public List<Integer> getDrawableIds(String prefix) {
        TreeMap<Integer, Integer> ids = new TreeMap<>();
        for (Field field : R.drawable.class.getFields()) {
            String name = field.getName();
            if (name.startsWith(prefix) && name.length() > prefix.length()
                    && name.substring(prefix.length()).matches("\\d+")) {
                try {
                    ids.put(Integer.parseInt(name.substring(prefix.length())), field.getInt(null));
                } catch (IllegalAccessException ignored) {
                }
            }
        }
        return new ArrayList<>(ids.values());
    }

    /** The app's working folder, ending in a separator; tools share their working file here. */
    public String getImageDirectory() {
        return directory(new File(appFilesDir(), "work"));
    }

    /** The folder of the pictures the user saved, ending in a separator. */
    public String getImageFolder() {
        return directory(new File(appFilesDir(), "WinterSuit"));
    }

    public File getCacheDirectory() {
        return context.getCacheDir();
    }

    private File appFilesDir() {
        File external = context.getExternalFilesDir(null);
        return external != null ? external : context.getFilesDir();
    }

    private static String directory(File folder) {
        folder.mkdirs();
        return folder.getAbsolutePath() + File.separator;
    }

    public static AdRequest getAdRequest() {
        return new AdRequest.Builder().build();
    }

    /** An adaptive banner as wide as the screen. */
    public static AdSize getAdSize(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        int width = (int) (metrics.widthPixels / metrics.density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, width);
    }

    /** A config value, or "" when neither the config nor its defaults hold the key. */
    public static String getConfigValue(String key) {
        return MyApplication.remoteConfig.getString(key);
    }

    // --- home ---

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNumeric(String value) {
        return value != null && value.matches("\\d{1,9}");
    }

    /** A banner at the bottom of the screen's root layout; it stays empty while no ad fills. */
    public void setupAds(Activity activity, RelativeLayout layout, String screen) {
        bannerView = new AdView(activity);
        bannerView.setAdUnitId(activity.getString(R.string.banner_google));
        bannerView.setAdSize(getAdSize(activity));
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layout.addView(bannerView, params);
        bannerView.loadAd(getAdRequest());
    }

    public void release() {
        hideLoading();
        if (bannerView != null) {
            bannerView.destroy();
            bannerView = null;
        }
    }

    /** The privacy policy text (HTML) from the app's config values. */
    public String getTermsAndConditions() {
        return getConfigValue("terms_and_conditions");
    }

    /**
     * A file path for a picked or cropped picture: a file URI's own path, or else a copy of the
     * content in the cache folder. Null when the content can't be read.
     */
    public static String getFilePath(Context context, Uri uri) {
        if (uri == null) return null;
        if ("file".equals(uri.getScheme())) return uri.getPath();
        File copy = new File(context.getCacheDir(), "picked_" + System.currentTimeMillis() + ".jpg");
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(copy)) {
            if (in == null) return null;
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return copy.getAbsolutePath();
        } catch (IOException e) {
            return null;
        }
    }

    // --- eraser ---

    /** Notes which screen the user opened in the app's log. */
    public void trackScreen(String screenName) {
        android.util.Log.i("Screen", screenName);
    }

    public void showError(String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
