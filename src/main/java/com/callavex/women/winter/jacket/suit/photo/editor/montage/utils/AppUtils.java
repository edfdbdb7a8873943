/*
 * Collects the helpers the editor's screens share around one Context: toasts, snackbars and a
 * single progress dialog, unlock records kept per session in SharedPreferences, working and
 * saved-picture folders, banner and native ad wiring, the Retrofit posts service built from remote
 * config, a signed time token, and small text, bitmap and file helpers. SESSION_ID is static and
 * changes on every process start, so unlock records written in one run count only in that run.
 * showLoading and hideLoading share progressDialog, and writeWorkingFile and release go through
 * them, so an instance holds at most one dialog. Every construction calls createApiService, so the
 * config value present at that moment decides the posts base URL.
 */
package com.callavex.women.winter.jacket.suit.photo.editor.montage.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.callavex.women.winter.jacket.suit.photo.editor.montage.MyApplication;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.R;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.constants.AppConstants;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.material.snackbar.Snackbar;
import com.orm.SugarRecord;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.observers.DisposableObserver;
import io.reactivex.rxjava3.schedulers.Schedulers;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import wwjdbmodel.UserDetail;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;
import java.util.UUID;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Helpers the screens share: messages, unlock state and the app's config values.
 */
public class AppUtils {

    /** One id for each run of the app; unlocks stored under another id have expired. */
    private static final String SESSION_ID = UUID.randomUUID().toString();

    /**
     * Used for every preference, resource, system service and dialog call; showLoading and
     * writeWorkingFile put up a ProgressDialog, which needs an Activity context to show a window.
     */
    private final Context context;
    /**
     * Set by setupAds and destroyed by release; only the banner from the latest setupAds call is
     * held here.
     */
    private AdView bannerView;
    /**
     * Null whenever no dialog is held, because hideLoading always resets it.
     */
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
        // Example: stored "3#7,abc" with session "abc" splits into "3#7" and "abc", so position 7
        // is open and 5 is not; an empty stored value splits into one part and fails the length
        // check.
        if (position == 0 || position == 1) return true;
        SharedPreferences prefs = context.getSharedPreferences(AppConstants.PREFS_KEY, Context.MODE_PRIVATE);
        String stored = prefs.getString(AppConstants.PREFS_KEY, "");
        String[] parts = stored.split(",");
        if (parts.length < 2 || !parts[1].equals(getSessionId())) return false;
        // Indices are compared as text, so a stored "07" does not match position 7.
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
        // Any dialog still up is dismissed first, so the field never loses track of an earlier
        // one.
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
        // Cleared even when the dialog had already stopped showing, so a later showLoading starts
        // from nothing.
        progressDialog = null;
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both a missing service and no active network give false.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The drawables whose names are the prefix and a number, in the order of that number, so
     * lists such as suit_small1… and suit_large1… line up entry for entry.
     */
    public ArrayList<Integer> getDrawableIds(String prefix) {
        // Keyed by the numeric suffix, so suit10 sorts after suit9, where a plain name sort would
        // put it before suit2.
        TreeMap<Integer, Integer> ids = new TreeMap<>();
        for (Field field : R.drawable.class.getFields()) {
            String name = field.getName();
            // The length and digit checks skip the prefix on its own and names with letters after
            // it, e.g. prefix "suit_small" skips "suit_small_bg".
            if (name.startsWith(prefix) && name.length() > prefix.length()
                    && name.substring(prefix.length()).matches("\\d+")) {
                try {
                    // getInt(null) reads the static resource id; suffixes such as "01" and "1"
                    // parse to the same key, and the field read later replaces the earlier one.
                    ids.put(Integer.parseInt(name.substring(prefix.length())), field.getInt(null));
                } catch (IllegalAccessException ignored) {
                }
            }
        }
        return new ArrayList<>(ids.values());
    }

    /** The app's working folder, ending in a separator; tools share their working file here. */
    public String getImageDirectory() {
        // Each call creates the folder if it is missing, so callers can write straight into the
        // returned path.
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
        // getExternalFilesDir returns null when shared storage is not available; internal files
        // are used then.
        File external = context.getExternalFilesDir(null);
        return external != null ? external : context.getFilesDir();
    }

    private static String directory(File folder) {
        // The mkdirs result is not checked; it is false for a folder that already exists, which is
        // the usual case.
        folder.mkdirs();
        return folder.getAbsolutePath() + File.separator;
    }

    public static AdRequest getAdRequest() {
        return new AdRequest.Builder().build();
    }

    /** An adaptive banner as wide as the screen. */
    public static AdSize getAdSize(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // Width in dp, truncated: 1080 pixels at density 2.75 gives 392.
        int width = (int) (metrics.widthPixels / metrics.density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, width);
    }

    /** A config value, or "" when neither the config nor its defaults hold the key. */
    public static String getConfigValue(String key) {
        return MyApplication.remoteConfig.getString(key);
    }

    public static boolean isNumeric(String value) {
        // One to nine digits only, so the value always fits Integer.parseInt; null, signs, blanks
        // and ten or more digits give false.
        return value != null && value.matches("\\d{1,9}");
    }

    /** A banner at the bottom of the screen's root layout; it stays empty while no ad fills. */
    public void setupAds(Activity activity, RelativeLayout layout, String screen) {
        bannerView = new AdView(activity);
        bannerView.setAdUnitId(activity.getString(R.string.banner_google));
        bannerView.setAdSize(getAdSize(activity));
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Anchored to the bottom of the RelativeLayout, drawn over whatever else sits there.
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layout.addView(bannerView, params);
        bannerView.loadAd(getAdRequest());
    }

    /**
     * Drops the dialog and destroys the banner so neither outlives the screen; a second call does
     * nothing more because both fields are then null.
     */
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
     * content in the cache folder. IllegalArgumentException when the content can't be read.
     */
    public static String getFilePath(Context context, Uri uri) {
        // A file URI already names a path; any other scheme, such as content, is read through the
        // resolver and copied, since it need not map to a file.
        if ("file".equals(uri.getScheme())) return uri.getPath();
        // The timestamp gives each pick its own file in the cache folder, where clearCache later
        // deletes it.
        File copy = new File(context.getCacheDir(), "picked_" + System.currentTimeMillis() + ".jpg");
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(copy)) {
            copy(in, out);
            return copy.getAbsolutePath();
        } catch (IOException | NullPointerException e) {
            throw new IllegalArgumentException("No picture at " + uri, e);
        }
    }

    /** The request token sent with each post request; made at start by init(). */
    public static String token;
    /**
     * Shared by all instances, together with the URL it was built for in serviceUrl.
     */
    private static ApiService service;
    private static String serviceUrl;
    /**
     * Fetched at construction, so a changed "api_base_url" takes effect on the next AppUtils
     * created.
     */
    public final ApiService apiService = createApiService();

    /** The posts service at the config's "api_base_url", made again when that address changes. */
    private static synchronized ApiService createApiService() {
        String baseUrl = getConfigValue("api_base_url");
        // Rebuilt only on first use or when the config address differs; Retrofit's baseUrl rejects
        // an address that does not end in "/", so construction throws then.
        if (service == null || !baseUrl.equals(serviceUrl)) {
            serviceUrl = baseUrl;
            // Set as a side effect of building the service: a base ".../api/" gives
            // ".../api/images/".
            AppConstants.IMAGE_BASE_URL = baseUrl + "images/";
            // Retrofit callbacks are posted to the main looper, so response handlers can touch
            // views directly.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            service = new Retrofit.Builder().baseUrl(baseUrl)
                    .callbackExecutor(mainHandler::post)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build().create(ApiService.class);
        }
        return service;
    }

    public void init() {
        token = generateToken();
    }

    /** "time.signature": the time it was made, signed with AppConstants.TOKEN_SECRET. */
    public String generateToken() {
        String time = String.valueOf(System.currentTimeMillis());
        // HMAC-SHA256 gives 32 bytes, so the part after the dot is always 64 hex characters.
        return time + "." + sign(time);
    }

    public static boolean isValidToken(String token) {
        if (isNullOrEmpty(token) || !token.contains(".")) return false;
        try {
            // Only the digits before the first dot are read, as the millisecond time the token was
            // made; a prefix that is not a number gives false.
            long made = Long.parseLong(token.substring(0, token.indexOf('.')));
            // Valid while its age is under TOKEN_LIFETIME_MS: made 1000 ms ago, it passes whenever
            // the lifetime is over 1000.
            return System.currentTimeMillis() - made < AppConstants.TOKEN_LIFETIME_MS;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static String sign(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(AppConstants.TOKEN_SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            // "%02x" prints a byte's low 8 bits as two lowercase digits, so a negative byte such
            // as -1 becomes "ff".
            for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            // A missing algorithm or a rejected key becomes an unchecked error, so callers of
            // generateToken need no try block.
            throw new IllegalStateException(e);
        }
    }

    /** The signed-in user, or null before sign-in. */
    public UserDetail getUserDetail() {
        // Reads every stored row and keeps the first one in listAll's order.
        List<UserDetail> users = SugarRecord.listAll(UserDetail.class);
        return users.isEmpty() ? null : users.get(0);
    }

    /** Copies the image into the working folder as name + ".png"; returns the copy's path, or null. */
    public String copyImage(String sourcePath, String name) {
        File source = new File(sourcePath);
        File target = new File(getImageDirectory() + name + ".png");
        // Opening a FileOutputStream on the source itself would empty it before it is read, so a
        // copy onto the same path returns at once.
        if (target.getAbsolutePath().equals(source.getAbsolutePath())) return target.getAbsolutePath();
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            copy(in, out);
            return target.getAbsolutePath();
        } catch (IOException e) {
            // A failed read or write gives null rather than throwing; callers must check for it.
            e.printStackTrace();
            return null;
        }
    }

    public void logScreen(String screenName) {
        Log.i("Screen", screenName);
    }

    public void onPostsLoaded() {
        Log.i("Posts", "posts loaded");
    }

    public static boolean isNullOrEmpty(String text) {
        // Text made only of spaces counts as empty.
        return text == null || text.trim().isEmpty();
    }

    public static boolean isNullOrEmpty(Collection<?> list) {
        return list == null || list.isEmpty();
    }

    public static boolean isNotEmpty(String text) {
        return !isNullOrEmpty(text);
    }

    /** 999 stays 999, 1500 is "1.5K", 2000000 is "2M". */
    public static String formatCount(long count) {
        // Values below 1000 are shown as they are, negative values included.
        if (count < 1000) return String.valueOf(count);
        if (count < 1000000) return trimZero(count / 1000.0) + "K";
        return trimZero(count / 1000000.0) + "M";
    }

    private static String trimZero(double value) {
        // Math.floor cuts to one decimal instead of rounding, so 1599 gives "1.5K", not "1.6K",
        // and 999999 gives "999.9K"; Locale.US keeps the separator a dot.
        String text = String.format(Locale.US, "%.1f", Math.floor(value * 10) / 10);
        return text.endsWith(".0") ? text.substring(0, text.length() - 2) : text;
    }

    public void hideKeyboard(View view) {
        InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The window token comes from the view, so it must be attached to a window for the
        // keyboard to close.
        if (manager != null) manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /** Sent with every art request: the art effect list and the art server. */
    public static final String apiKey = "wwj-art-effects";

    /** The first art effect (id "1") is always open; any other once a reward unlocked it. */
    public boolean isUnlocked(String id) {
        return "1".equals(id) || isRewardEarned(id);
    }

    /**
     * True when a rewarded video unlocked the art effect with this id in this session: its id is
     * in the "id#id…,sessionId" value stored under AppConstants.ART_PREFS_KEY.
     */
    public boolean isRewardEarned(String id) {
        String[] parts = context.getSharedPreferences(AppConstants.ART_PREFS_KEY, Context.MODE_PRIVATE)
                .getString(AppConstants.ART_PREFS_KEY, "").split(",");
        // Exactly one comma is required; stored "4#9,abc" with session "abc" opens ids "4" and "9"
        // and nothing else.
        return parts.length == 2 && parts[1].equals(getSessionId()) && Arrays.asList(parts[0].split("#")).contains(id);
    }

    /** Records the art effect as unlocked for this session. */
    public void unlockItem(String id) {
        SharedPreferences prefs = context.getSharedPreferences(AppConstants.ART_PREFS_KEY, Context.MODE_PRIVATE);
        String[] parts = prefs.getString(AppConstants.ART_PREFS_KEY, "").split(",");
        // This session's list gets the id appended; an empty value or a value from another session
        // is replaced by the id alone, and an id already listed is appended again.
        String ids = parts.length == 2 && parts[1].equals(getSessionId()) ? parts[0] + "#" + id : id;
        // apply writes to disk later but updates the in-memory value at once, so isRewardEarned
        // sees the unlock straight away.
        prefs.edit().putString(AppConstants.ART_PREFS_KEY, ids + "," + getSessionId()).apply();
    }

    /** Shows the ad's headline, call to action and icon in the views of wwjad_unified_start_screen. */
    public void populateNativeAdView(NativeAd nativeAd, NativeAdView adView) {
        // Each asset view is looked up by id in the ad view; the casts below expect the layout to
        // use these view types.
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_app_icon));
        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
        ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
        // Ads without an icon keep whatever the icon view already showed.
        if (nativeAd.getIcon() != null) {
            ((ImageView) adView.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());
        }
        // Called after the asset views are set, so the SDK registers the views it tracks for this
        // ad.
        adView.setNativeAd(nativeAd);
    }

    /** Releases the native ads in a post list's items before the items are emptied. */
    public static void destroyNativeAds(List<Object> items) {
        for (Object item : items) {
            // Items that are not NativeAd, such as posts, are left as they are.
            if (item instanceof NativeAd) ((NativeAd) item).destroy();
        }
    }

    /** The view drawn at its own size. */
    public static Bitmap getBitmapFromView(View view) {
        // An unlaid-out view has width or height 0, and createBitmap throws
        // IllegalArgumentException for that.
        return getBitmapFromView(view, view.getWidth(), view.getHeight());
    }

    /** The view drawn into a width x height bitmap. */
    public static Bitmap getBitmapFromView(View view, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Drawn at the view's own origin: a larger bitmap leaves the rest transparent, a smaller
        // one crops the right and bottom.
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Deletes the files left in the cache folder (its sub-folders, such as Glide's, stay). */
    public void clearCache() {
        File[] files = getCacheDirectory().listFiles();
        // listFiles gives null when the folder is missing or unreadable.
        if (files == null) return;
        for (File file : files) {
            // Only plain files are deleted; folders and their contents stay.
            if (file.isFile()) file.delete();
        }
    }

    /**
     * Writes the picture (if any) to the working file off the main thread, with the progress
     * dialog up, then runs done on the main thread; an error shows something_went_wrong.
     */
    public DisposableObserver<Boolean> writeWorkingFile(Bitmap picture, Runnable done) {
        // The dialog goes up before any work starts and comes down in onNext or onError.
        showLoading(context.getString(R.string.please_wait));
        DisposableObserver<Boolean> observer = new DisposableObserver<Boolean>() {
            @Override
            public void onComplete() {
            }

            @Override
            public void onError(Throwable e) {
                hideLoading();
                showToast(context.getString(R.string.something_went_wrong));
            }

            @Override
            public void onNext(Boolean written) {
                hideLoading();
                done.run();
            }
        };
        // Emits one item, so onNext and done run exactly once on success.
        Observable.just(Boolean.TRUE)
                .map(value -> {
                    // With a null picture nothing is written, but done still runs.
                    if (picture != null) {
                        // The same working folder copyImage uses; an IOException thrown inside map
                        // reaches onError on the main thread.
                        try (FileOutputStream out = new FileOutputStream(new File(getImageDirectory(), AppConstants.IMAGE_FILE_NAME + ".png"))) {
                            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
                        }
                    }
                    return Boolean.TRUE;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
        // Returned so the caller can dispose it; after disposal neither onNext nor onError runs,
        // so neither hideLoading nor done is called.
        return observer;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        // Stops at end of stream, when read returns -1.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
    }
}
