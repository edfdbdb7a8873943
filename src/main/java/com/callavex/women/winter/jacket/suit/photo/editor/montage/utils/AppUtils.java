package com.callavex.women.winter.jacket.suit.photo.editor.montage.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.callavex.women.winter.jacket.suit.photo.editor.montage.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.material.snackbar.Snackbar;

import com.callavex.women.winter.jacket.suit.photo.editor.montage.MyApplication;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.constants.AppConstants;

import java.io.File;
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

    // --- eraser ---

    public void showError(String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    // --- final ---

    /** Notes the screen shown in the log (no analytics service is served). */
    public void logScreen(String screenName) {
        Log.i("Screen", screenName);
    }

    /** The view drawn at its own size. */
    public static Bitmap getBitmapFromView(View view) {
        return getBitmapFromView(view, view.getWidth(), view.getHeight());
    }

    /** The view drawn into a width x height bitmap. */
    public static Bitmap getBitmapFromView(View view, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Deletes the files left in the cache folder (its sub-folders, such as Glide's, stay). */
    public void clearCache() {
        File[] files = getCacheDirectory().listFiles();
        if (files == null) return;
        for (File file : files) {
            if (file.isFile()) file.delete();
        }
    }

    /** The file path of a file: or media content: Uri; IllegalArgumentException when it has none. */
    public static String getPathFromUri(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) return uri.getPath();
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            if (cursor == null || !cursor.moveToFirst() || cursor.getString(0) == null) {
                throw new IllegalArgumentException("No file for " + uri);
            }
            return cursor.getString(0);
        }
    }

    public static boolean isListEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }

    public static boolean isNullOrEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
