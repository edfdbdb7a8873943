/*
 * Gives the posts tests shared steps against a PostsServer run inside the test process. The steps
 * start the server and point the app's remote config at it, wait on the main looper, sign in
 * through the login screen, and create users and posts through the app's apiService. startServer
 * must run before the others, since they talk to the URL it installs.
 */
package com.callavex.women.winter.jacket.suit.photo.editor.montage.wwjactivities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import com.callavex.women.winter.jacket.suit.photo.editor.montage.MyApplication;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.R;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.utils.AppUtils;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import stubserver.PostsServer;
import wwjdbmodel.UserDetail;

/** The posts tests' stand-in server on a free port, and steps they share. */
class PostsTestSupport {

    static PostsServer startServer() throws Exception {
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class); // as Android starts it
        // Each start gets a new temporary directory, so uploaded files never carry over between
        // tests.
        PostsServer server = new PostsServer(0, Files.createTempDirectory("posts").toFile()).start();
        setConfig(java.util.Collections.singletonMap("api_base_url", server.url()));
        // init runs only after the config names the server's URL.
        appUtils().init();
        return server;
    }

    /**
     * setConfig carries over only these keys; any key missing here is dropped from the defaults on
     * every call.
     */
    private static final String[] CONFIG_KEYS = {"app_link", "is_privacy_enabled", "recycle_ad", "game_url",
            "terms_and_conditions", "api_base_url", "art_url", "art_url_key", "art_file_to_upload_key",
            "art_output_file_link_key", "art_output_file_link_key_folder"};

    /** Sets config values over the current ones (the config, as Firebase's, takes all its defaults at once). */
    static void setConfig(Map<String, Object> values) {
        Map<String, Object> config = new HashMap<>();
        // Copies each key's current value first, so putAll then replaces only the keys given in
        // values.
        for (String key : CONFIG_KEYS) config.put(key, AppUtils.getConfigValue(key));
        config.putAll(values);
        MyApplication.remoteConfig.setDefaultsAsync(config);
    }

    static AppUtils appUtils() {
        return new AppUtils(RuntimeEnvironment.getApplication());
    }

    /** Runs the main looper until the condition holds (background calls answer meanwhile). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Runs at most 800 rounds with a 25 ms sleep each, about 20 seconds, before the final
        // check fails with "timed out".
        for (int i = 0; i < 800 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // One last idle runs any callback queued during the final sleep before the condition is
        // judged.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Signs in through the login screen as a user would. */
    static UserDetail signIn(String name) throws InterruptedException {
        WwjLoginActivity login = Robolectric.buildActivity(WwjLoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_name)).setText(name);
        login.findViewById(R.id.bt_sign_in).performClick();
        waitFor(login::isFinishing);
        // Returns the user the sign-in stored, read back through AppUtils.
        return appUtils().getUserDetail();
    }

    /** Registers another user with the server (not signed in here). */
    static UserDetail register(String socialId) throws Exception {
        HashMap<String, String> params = new HashMap<>();
        params.put("social_id", socialId);
        params.put("full_name", socialId);
        // The server answers AddUser with the new user's uid in responseMsg.
        String uid = appUtils().apiService.AddUser(AppUtils.token, params).execute().body().getResponseMsg();
        // The returned UserDetail is built in memory and never saved, so the signed-in user stays
        // unchanged.
        return new UserDetail(uid, socialId, "0");
    }

    /** A picture of one colour saved as PNG. */
    static File makeImage(String name, int color) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        // Files go into the cache directory under the given name, so a second call with the same
        // name overwrites the first.
        File file = new File(context.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Puts a post of the user on the server through the app's API (upload, then AddPost). */
    static void addPost(UserDetail user, String description) throws Exception {
        AppUtils utils = appUtils();
        File image = makeImage("seed.png", 0xFF3366CC);
        // The upload sends the uid as a text part and the image as part file named image.jpg;
        // responseMsg returns the stored name, which AddPost then refers to.
        String name = utils.apiService.uploadPost(AppUtils.token,
                RequestBody.create(MediaType.parse("text/plain"), user.uid),
                MultipartBody.Part.createFormData("file", "image.jpg", RequestBody.create(MediaType.parse("image/*"), image)))
                .execute().body().getResponseMsg();
        HashMap<String, String> params = new HashMap<>();
        params.put("social_id", user.social_id);
        params.put("user_id", user.uid);
        params.put("post_description", description);
        params.put("post_image_url", name);
        params.put("post_app_url", "http://127.0.0.1/app");
        params.put("app_name", "Winter Jacket Suit");
        // The AddPost response is not read, so a rejected post shows up only when a test looks for
        // it.
        utils.apiService.AddPost(AppUtils.token, params).execute();
    }
}
