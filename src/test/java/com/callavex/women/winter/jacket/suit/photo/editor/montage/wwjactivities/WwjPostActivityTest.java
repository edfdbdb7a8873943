/*
 * Checks the posts screen against a stub server started and stopped around each test: My posts and
 * All posts pages, paging, likes, delete, report, share, try-it, create post, and how refreshes
 * and failed answers leave the loaders. The helpers open the screen on one page, find its list by
 * fragment tag and poll with waitFor until the asynchronous loads reach the expected row count.
 * The server can be given a canned answer for the next call to one path, which the failure tests
 * use.
 */
package com.callavex.women.winter.jacket.suit.photo.editor.montage.wwjactivities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.callavex.women.winter.jacket.suit.photo.editor.montage.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.callavex.women.winter.jacket.suit.photo.editor.montage.constants.AppConstants;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.utils.AppUtils;

import stubserver.PostsServer;
import wwjdbmodel.UserDetail;

@RunWith(RobolectricTestRunner.class)
public class WwjPostActivityTest {

    private PostsServer server;
    /**
     * Set by start and open; a later open replaces it, so helpers always act on the newest screen.
     */
    private WwjPostActivity activity;

    @Before
    public void setUp() throws Exception {
        server = PostsTestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Opens the posts screen on My posts (as the upload screen does) or on All posts. */
    private void start(boolean myPosts) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WwjPostActivity.class);
        // "from" set to "folder" with "isUploaded" true is the path that opens My posts.
        if (myPosts) intent.putExtra("from", "folder").putExtra("isUploaded", true);
        activity = Robolectric.buildActivity(WwjPostActivity.class, intent).setup().get();
    }

    private RecyclerView open(boolean myPosts, int rows) throws Exception {
        start(myPosts);
        // Posts load asynchronously, so this polls until the list has exactly the expected number
        // of rows.
        PostsTestSupport.waitFor(() -> list(myPosts) != null && list(myPosts).getAdapter() != null
                && list(myPosts).getAdapter().getItemCount() == rows);
        return list(myPosts);
    }

    private RecyclerView list(boolean myPosts) {
        androidx.fragment.app.Fragment page = page(myPosts);
        // Null while the page or its view does not exist yet, so the waitFor conditions can poll
        // without throwing.
        return page == null || page.getView() == null ? null : page.getView().findViewById(R.id.rv_post_list);
    }

    private androidx.fragment.app.Fragment page(boolean myPosts) {
        // My posts is found under "f0" and All posts under "f1".
        return activity.getSupportFragmentManager().findFragmentByTag(myPosts ? "f0" : "f1");
    }

    /** The page's view with this id is shown and neither of its loaders is. */
    private boolean settled(boolean myPosts, int id) {
        View page = page(myPosts) == null ? null : page(myPosts).getView();
        // Both loaders count: the ll_pb progress view must be gone and the swipe refresh must have
        // stopped.
        return page != null && page.findViewById(id).getVisibility() == View.VISIBLE
                && page.findViewById(R.id.ll_pb).getVisibility() == View.GONE
                && !((androidx.swiperefreshlayout.widget.SwipeRefreshLayout) page.findViewById(R.id.swipe_refresh_layout_all)).isRefreshing();
    }

    /**
     * A success code with an empty post array, used to answer one page call as empty.
     */
    private static final String NO_POSTS = "{\"responseCode\":\"1\",\"responseMsg\":\"No posts\",\"post\":[]}";

    private static int icon(View like) {
        // Reads the resource id the like icon's drawable was created from, to compare with
        // R.drawable.liked.
        return shadowOf(((android.widget.ImageView) like).getDrawable()).getCreatedFromResId();
    }

    private View row(RecyclerView list, int position, int id) {
        list.scrollToPosition(position);
        // The row is laid out only after scrolling and idling; before that
        // findViewHolderForAdapterPosition can return null.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    @Test
    public void myPostsShowsOnlyTheUsersPostsAndPagesOn() throws Exception {
        // This post belongs to another user, so it must not appear in My posts.
        PostsTestSupport.addPost(PostsTestSupport.register("someone-else"), "not mine");
        UserDetail user = PostsTestSupport.signIn("Mia");
        for (int i = 1; i <= 12; i++) PostsTestSupport.addPost(user, "post " + i);

        RecyclerView list = open(true, 11); // a page of 10 posts and an ad row
        // The newest post, "post 12", comes first.
        assertEquals("post 12", ((TextView) row(list, 0, R.id.tv_description)).getText().toString());

        list.scrollToPosition(10);
        PostsTestSupport.waitFor(() -> list.getAdapter().getItemCount() == 14);
        int posts = 0;
        // After the next page the list has 14 rows, and exactly 12 have view type 0, the post
        // type; the other two are other rows.
        for (int i = 0; i < 14; i++) if (list.getAdapter().getItemViewType(i) == 0) posts++;
        assertEquals(12, posts);
    }

    @Test
    public void likeThenUnlikeChangesTheCountOnTheServerAndInTheRow() throws Exception {
        PostsTestSupport.addPost(PostsTestSupport.register("poster"), "like me");
        PostsTestSupport.signIn("Lia");
        // Two rows here are the one post plus one other row.
        RecyclerView list = open(false, 2);
        String postId = server.getPosts().get(0).get("post_id");

        row(list, 0, R.id.iv_like).performClick();
        // Both the server count and the row text must change before the wait ends.
        PostsTestSupport.waitFor(() -> server.getLikeCount(postId) == 1
                && "1 likes".contentEquals(((TextView) row(list, 0, R.id.tv_like_count)).getText()));

        row(list, 0, R.id.iv_like).performClick();
        // With zero likes the count text is hidden rather than showing zero.
        PostsTestSupport.waitFor(() -> server.getLikeCount(postId) == 0
                && row(list, 0, R.id.tv_like_count).getVisibility() == View.GONE);
    }

    @Test
    public void doubleTapOnTheImageLikesThePost() throws Exception {
        PostsTestSupport.addPost(PostsTestSupport.register("poster"), "tap me");
        PostsTestSupport.signIn("Tia");
        RecyclerView list = open(false, 2);
        View image = row(list, 0, R.id.iv_post_image);

        long now = android.os.SystemClock.uptimeMillis();
        for (long t : new long[]{now, now + 100}) {
            image.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 20, 20, 0));
            // Two taps at (20, 20) 100 ms apart make a double tap on the post image.
            image.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 30, android.view.MotionEvent.ACTION_UP, 20, 20, 0));
        }

        PostsTestSupport.waitFor(() -> server.getLikeCount(server.getPosts().get(0).get("post_id")) == 1);
    }

    @Test
    public void deleteAfterConfirmRemovesThePost() throws Exception {
        UserDetail user = PostsTestSupport.signIn("Dan");
        PostsTestSupport.addPost(user, "keep");
        PostsTestSupport.addPost(user, "remove");
        RecyclerView list = open(true, 3);

        row(list, 0, R.id.iv_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // One post left on the server and two rows in the list, that post plus the other row.
        PostsTestSupport.waitFor(() -> server.getPosts().size() == 1 && list.getAdapter().getItemCount() == 2);
        assertEquals("keep", server.getPosts().get(0).get("post_description"));
        assertEquals("keep", ((TextView) row(list, 0, R.id.tv_description)).getText().toString());
    }

    private Dialog openReport(RecyclerView list) {
        row(list, 0, R.id.imageViewMore).performClick();
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The more button opens a popup menu whose item 0 opens the report dialog.
        menu.performItemClick(null, 0, 0);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void reportSendsTheChosenReasonAndRefusesAnEmptyOther() throws Exception {
        PostsTestSupport.addPost(PostsTestSupport.register("poster"), "report me");
        UserDetail user = PostsTestSupport.signIn("Rae");
        RecyclerView list = open(false, 2);

        Dialog dialog = openReport(list);
        ((RadioGroup) dialog.findViewById(R.id.radioGroup)).check(R.id.radioOther);
        dialog.findViewById(R.id.buttonReport).performClick();
        // Choosing Other with no reason typed is refused with a toast, and the dialog stays open.
        assertEquals(activity.getString(R.string.provide_report_reason), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        ((RadioGroup) dialog.findViewById(R.id.radioGroup)).check(R.id.radioSpam);
        dialog.findViewById(R.id.buttonReport).performClick();
        PostsTestSupport.waitFor(() -> server.getReports().size() == 1);
        assertEquals("Spam", server.getReports().get(0).get("reason"));
        // The report carries the chosen reason's text and the signed-in user's id.
        assertEquals(user.uid, server.getReports().get(0).get("userId"));
    }

    @Test
    public void createPostPicksAnImageAndOpensTheUploadScreen() throws Exception {
        PostsTestSupport.signIn("Cleo");
        // Built with no extras, the screen opens on All posts.
        activity = Robolectric.buildActivity(WwjPostActivity.class).setup().get();
        java.io.File picked = PostsTestSupport.makeImage("picked.png", 0xFF6A1B9A);

        activity.addPostImage.performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The picker is started for a result, so the picked file is handed back through
        // receiveResult.
        shadowOf(activity).receiveResult(chooser, android.app.Activity.RESULT_OK,
                new Intent().setData(android.net.Uri.fromFile(picked)));

        Intent upload = shadowOf(activity).getNextStartedActivity();
        assertEquals(WwjUploadActivity.class.getName(), upload.getComponent().getClassName());
        // The upload screen gets a file of the same length as the picked one.
        assertEquals(picked.length(), new java.io.File(upload.getStringExtra("filePath")).length());
    }

    @Test
    public void aPostUploadedMeanwhileShowsInMyPosts() throws Exception {
        UserDetail user = PostsTestSupport.signIn("Ivy");
        PostsTestSupport.addPost(user, "first");
        RecyclerView list = open(true, 2);

        Intent intent = new Intent(activity, WwjUploadActivity.class)
                .putExtra("filePath", PostsTestSupport.makeImage("new.png", 0xFF00838F).getAbsolutePath());
        // An upload made on another screen must reach this open list, which grows to three rows
        // without reopening.
        Robolectric.buildActivity(WwjUploadActivity.class, intent).setup().get().findViewById(R.id.bt_upload).performClick();

        PostsTestSupport.waitFor(() -> list.getAdapter().getItemCount() == 3);
        assertEquals(2, server.getPosts().size());
    }

    @Test
    public void shareWritesTheImageToTheCacheAndOffersItToOtherApps() throws Exception {
        PostsTestSupport.addPost(PostsTestSupport.register("poster"), "share me");
        PostsTestSupport.signIn("Sam");
        RecyclerView list = open(false, 2);

        row(list, 0, R.id.iv_share).performClick();
        PostsTestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        // The share goes through a chooser, which holds the send intent in EXTRA_INTENT.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(" http://127.0.0.1:8080/app"));
        android.net.Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        // The shared image is first written to the external cache dir under the post's image name.
        assertTrue(new java.io.File(activity.getExternalCacheDir(), server.getPosts().get(0).get("post_image")).length() > 0);
    }

    @Test
    public void tryItOpensThePostsAppLink() throws Exception {
        PostsTestSupport.addPost(PostsTestSupport.register("poster"), "try me");
        RecyclerView list = open(false, 2);

        row(list, 0, R.id.tv_try_it).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://127.0.0.1/app", view.getDataString());
    }

    @Test
    public void signedOutMyPostsAsksToSignInAndAnEmptyListSaysNoPosts() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WwjPostActivity.class)
                .putExtra("from", "folder").putExtra("isUploaded", true);
        activity = Robolectric.buildActivity(WwjPostActivity.class, intent).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View myPosts = activity.getSupportFragmentManager().findFragmentByTag("f0").getView();
        // Signed out, My posts shows a sign-in prompt instead of a list.
        assertEquals(View.VISIBLE, myPosts.findViewById(R.id.rl_login_first).getVisibility());

        activity = Robolectric.buildActivity(WwjPostActivity.class).setup().get();
        // All posts with no posts on the server ends on the no-data view.
        PostsTestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("f1").getView()
                .findViewById(R.id.rl_no_data_found).getVisibility() == View.VISIBLE);
    }

    @Test
    public void signedOutLikeAsksToSignIn() throws Exception {
        PostsTestSupport.addPost(PostsTestSupport.register("poster"), "like me");
        RecyclerView list = open(false, 2);

        row(list, 0, R.id.iv_like).performClick();

        // A signed-out like shows a toast, opens the login screen and never reaches the server.
        assertEquals(activity.getString(R.string.please_login_first), ShadowToast.getTextOfLatestToast());
        assertEquals(WwjLoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, server.getLikeCount(server.getPosts().get(0).get("post_id")));
    }

    @Test
    public void aRefusedDeleteKeepsThePostAndAFailedReportEndsWithAMessage() throws Exception {
        UserDetail user = PostsTestSupport.signIn("Kai");
        PostsTestSupport.addPost(user, "keep");
        RecyclerView list = open(true, 2);
        // A one-element array lets the observer record a change from inside the anonymous class.
        boolean[] changed = {false};
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                changed[0] = true;
            }
        });
        // The next delete is answered with response code "0", a refusal; its message must appear
        // as the toast.
        server.answerNext("/delete_post", "{\"responseCode\":\"0\",\"responseMsg\":\"Post not deleted\"}");
        row(list, 0, R.id.iv_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PostsTestSupport.waitFor(() -> "Post not deleted".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, server.getPosts().size());
        assertEquals(2, list.getAdapter().getItemCount());
        // A refused delete leaves the row in place and never notifies the adapter of a change.
        assertFalse("the row was taken out", changed[0]);

        PostsTestSupport.addPost(PostsTestSupport.register("poster"), "report me");
        // A new screen on All posts now lists both posts plus the other row, three in all.
        RecyclerView all = open(false, 3);
        // A null answer makes the report call fail, which must end in the generic error toast with
        // the dialog closed.
        server.answerNext("/add_reported_post", null);
        Dialog dialog = openReport(all);
        ((RadioGroup) dialog.findViewById(R.id.radioGroup)).check(R.id.radioSpam);
        dialog.findViewById(R.id.buttonReport).performClick();
        PostsTestSupport.waitFor(() -> activity.getString(R.string.something_went_wrong).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aLikeStaysInItsRowWhenTheListRedraws() throws Exception {
        UserDetail user = PostsTestSupport.signIn("Mia");
        for (int i = 1; i <= 12; i++) PostsTestSupport.addPost(user, "post " + i);
        // Each page keeps the list it was opened with, even after the second open replaces the
        // activity field.
        RecyclerView mine = open(true, 11);
        RecyclerView all = open(false, 11);
        for (RecyclerView list : new RecyclerView[]{mine, all}) {
            int at = list == mine ? 0 : 1;
            row(list, at, R.id.iv_like).performClick();
            PostsTestSupport.waitFor(() -> "1 likes".contentEquals(((TextView) row(list, at, R.id.tv_like_count)).getText()));
            list.scrollToPosition(10); // the next page comes and the list redraws
            PostsTestSupport.waitFor(() -> list.getAdapter().getItemCount() == 14);
            assertEquals(View.VISIBLE, row(list, at, R.id.tv_like_count).getVisibility());
            // The like survives the redraw in both count and icon.
            assertEquals(R.drawable.liked, icon(row(list, at, R.id.iv_like)));
        }
    }

    @Test
    public void aReloadAskedForByADeleteKeepsTheFeedScrollable() throws Exception {
        UserDetail poster = PostsTestSupport.register("poster");
        for (int i = 1; i <= 12; i++) PostsTestSupport.addPost(poster, "post " + i);
        RecyclerView list = open(false, 11);

        ((com.callavex.women.winter.jacket.suit.photo.editor.montage.listeners.RefreshListener) page(false)).reloadPosts();
        // Scrolling right after the reload must not keep paging; the list ends back on the first
        // 11 rows.
        list.scrollBy(0, 5000);

        PostsTestSupport.waitFor(() -> list.getAdapter().getItemCount() == 11);
    }

    @Test
    public void aRecreatedPageShowsItsPostsAgainOnce() throws Exception {
        PostsTestSupport.addPost(PostsTestSupport.signIn("Ada"), "mine");
        for (boolean myPosts : new boolean[]{false, true}) {
            open(myPosts, 2);
            androidx.fragment.app.FragmentManager manager = activity.getSupportFragmentManager();
            manager.beginTransaction().detach(page(myPosts)).commitNow();
            // Detaching and attaching rebuilds the page's view; it must show its two rows again,
            // not load them twice.
            manager.beginTransaction().attach(page(myPosts)).commitNow();
            PostsTestSupport.waitFor(() -> list(myPosts).getAdapter() != null && settled(myPosts, R.id.rv_post_list));
            assertEquals(2, list(myPosts).getAdapter().getItemCount());
        }
    }

    @Test
    public void emptyAnswersAndAnExpiredTokenStopTheLoaders() throws Exception {
        UserDetail user = PostsTestSupport.signIn("Nia");
        start(true);
        PostsTestSupport.waitFor(() -> settled(true, R.id.rl_no_data_found)); // no posts yet

        for (int i = 1; i <= 21; i++) PostsTestSupport.addPost(user, "post " + i);
        for (boolean myPosts : new boolean[]{true, false}) {
            RecyclerView list = open(myPosts, 11);
            // The second page comes back empty: scrolling on still asks for the third.
            server.answerNext(myPosts ? "/get_user_post" : "/get_post", NO_POSTS);
            PostsTestSupport.waitFor(() -> {
                row(list, 0, R.id.tv_description);
                // Touching rows 0 and 10 scrolls the list to its end on every poll, which keeps
                // asking for the next page.
                row(list, 10, R.id.tv_description);
                return list.getAdapter().getItemCount() == 13;
            });
        }
        // The token is a timestamp followed by ".x", set one second past TOKEN_LIFETIME_MS ago, so
        // the refresh finds it expired.
        AppUtils.token = (System.currentTimeMillis() - AppConstants.TOKEN_LIFETIME_MS - 1000) + ".x";
        ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener) page(false)).onRefresh();
        assertEquals(activity.getString(R.string.invalid_request), ShadowToast.getTextOfLatestToast());
        // The expired token is refused with a toast, and both loaders stop with the list shown.
        assertTrue(settled(false, R.id.rv_post_list));
    }
}
