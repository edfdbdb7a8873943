/*
 * Runs WwjUploadActivity against a local PostsServer that is started and signed in as "Uma" before
 * each test and stopped after it. Each upload builds the screen from an image path and a "from"
 * extra, types the description and clicks upload; the click returns at once, so every check first
 * waits. A success is awaited through isFinishing and checked on the server's posts, the stored
 * upload count and the next started screen. A failure is awaited through the button becoming
 * enabled again, then checked for a hidden loader dialog and a toast.
 */
package com.callavex.women.winter.jacket.suit.photo.editor.montage.wwjactivities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import com.callavex.women.winter.jacket.suit.photo.editor.montage.R;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.utils.AppUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import com.orm.SugarRecord;
import wwjdbmodel.UserDetail;

import stubserver.PostsServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WwjUploadActivityTest {

    /**
     * Started afresh in setUp and stopped in tearDown, so posts and stored files never carry over
     * from one test to the next.
     */
    private PostsServer server;

    @Before
    public void setUp() throws Exception {
        server = PostsTestSupport.startServer();
        // Every test starts signed in; the signed-out case deletes the UserDetail rows itself.
        PostsTestSupport.signIn("Uma");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Uploads that don't care where they come from are sent as from "home".
     */
    private WwjUploadActivity upload(File image, String description) {
        return upload(image, description, "home");
    }

    private WwjUploadActivity upload(File image, String description, String from) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WwjUploadActivity.class)
                .putExtra("filePath", image.getAbsolutePath()).putExtra("from", from);
        // setup() takes the screen through create, start and resume, so its views exist before the
        // description is typed and the button clicked.
        WwjUploadActivity activity = Robolectric.buildActivity(WwjUploadActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.et_post_description)).setText(description);
        activity.findViewById(R.id.bt_upload).performClick();
        return activity;
    }

    @Test
    public void uploadPutsThePostWithItsDescriptionOnTheServer() throws Exception {
        WwjUploadActivity activity = upload(PostsTestSupport.makeImage("a.png", 0xFF2E7D32), "Snow day");
        // A successful upload finishes the screen, so waiting for that also waits for the server
        // to have the post.
        PostsTestSupport.waitFor(activity::isFinishing);

        Map<String, String> post = server.getPosts().get(0);
        assertEquals("Snow day", post.get("post_description"));
        // The picture is stored in the server's folder under the name the post gives in
        // post_image, and it must hold bytes.
        assertTrue(new File(server.getFolder(), post.get("post_image")).length() > 0);
        // The count is kept as text, so the first upload makes it "1" and the second "2".
        assertEquals("1", PostsTestSupport.appUtils().getUserDetail().uploads);

        // The second upload has an empty description and comes from "folder", which decides where
        // the screen goes next.
        WwjUploadActivity second = upload(PostsTestSupport.makeImage("b.png", 0xFFC62828), "", "folder");
        PostsTestSupport.waitFor(second::isFinishing);
        assertEquals(2, server.getPosts().size());
        assertEquals("2", PostsTestSupport.appUtils().getUserDetail().uploads);
        // From the folder screen it goes on to the posts screen, told the post is up.
        Intent posts = shadowOf(second).getNextStartedActivity();
        assertEquals(WwjPostActivity.class.getName(), posts.getComponent().getClassName());
        assertTrue(posts.getBooleanExtra("isUploaded", false));
    }

    @Test
    public void missingTokenSendsNothingAndSaysInvalidRequest() throws Exception {
        // With no token the upload is refused before anything reaches the server.
        AppUtils.token = null;
        WwjUploadActivity activity = upload(PostsTestSupport.makeImage("c.png", 0xFF1565C0), "No token");
        // Waits for the button, not for any toast: sign-in in setUp has shown one already.
        assertRetryable(activity, RuntimeEnvironment.getApplication().getString(R.string.invalid_request));
        // Only plain files are counted, so folders the server may keep there don't matter; zero
        // means no picture was sent.
        assertEquals(0, server.getFolder().listFiles(File::isFile).length);
        assertTrue(server.getPosts().isEmpty());
        // By the time the button is usable again the static token holds a valid value, so a retry
        // isn't refused in the same way.
        assertTrue(AppUtils.isValidToken(AppUtils.token));
    }

    @Test
    public void failedUploadsHideTheLoaderAndLetTheUserRetry() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File text = new File(app.getCacheDir(), "text.png");
        // A file named .png that holds only text, so it can't be read as a picture and fails with
        // invalid_image.
        Files.write(text.toPath(), "not a picture".getBytes());
        assertRetryable(upload(text, ""), app.getString(R.string.invalid_image));

        // The server answers 404 (no such path).
        PostsTestSupport.setConfig(Collections.singletonMap("api_base_url", server.url() + "missing/"));
        assertRetryable(upload(PostsTestSupport.makeImage("d.png", 0xFF6A1B9A), ""), app.getString(R.string.something_went_wrong));
        assertTrue(server.getPosts().isEmpty());

        // Signed out: the login screen opens, and the upload can be tried again after it.
        SugarRecord.deleteAll(UserDetail.class);
        WwjUploadActivity signedOut = upload(PostsTestSupport.makeImage("e.png", 0xFF6A1B9A), "");
        assertRetryable(signedOut, app.getString(R.string.please_login_first));
        assertEquals(WwjLoginActivity.class.getName(), shadowOf(signedOut).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * A failed upload counts as retryable once the button is enabled again, the loader dialog is
     * hidden and the latest toast shows the expected message. getLatestDialog() gives null if no
     * dialog was ever shown, so this also needs the screen to have shown its loader.
     */
    private static void assertRetryable(WwjUploadActivity activity, String message) throws InterruptedException {
        View button = activity.findViewById(R.id.bt_upload);
        PostsTestSupport.waitFor(button::isEnabled);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(message, ShadowToast.getTextOfLatestToast());
    }
}
