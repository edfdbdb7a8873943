/*
 * onCreate attaches a two-tab pager to the tab strip, passes the launch extras to the pages and
 * picks the starting tab, then registers itself as WwjUploadActivity's static upload callback. The
 * add button checks for a stored user, opens the system picker and hands the chosen file's path to
 * WwjUploadActivity. onPostUploaded refreshes the My posts fragment if its view exists and
 * switches to that tab. onDestroy unregisters the callback only when it still points at this
 * instance.
 */
package com.callavex.women.winter.jacket.suit.photo.editor.montage.wwjactivities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.callavex.women.winter.jacket.suit.photo.editor.montage.R;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.adapter.TabPagerAdapter;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.callbacks.UploadCallback;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.mypost.MyPostFragment;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.utils.AppUtils;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

/**
 * The posts screen: My posts (tab 0) and All posts (tab 1). addPostImage creates a post: it picks
 * an image and opens the upload screen with it. After an upload from the folder screen
 * ("from" = "folder", "isUploaded") it opens on My posts; a post uploaded while this screen is
 * open reloads My posts.
 */
public class WwjPostActivity extends AppCompatActivity implements UploadCallback {

    /**
     * Request code that lets onActivityResult ignore results from other requests.
     */
    private static final int PICK_IMAGE = 101;

    public ImageView addPostImage;
    private ViewPager2 viewPager;
    private AppUtils appUtils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wwjactivity_post);
        appUtils = new AppUtils(this);
        appUtils.logScreen("Post Activity");

        addPostImage = findViewById(R.id.iv_add_post);
        TabLayout tabLayout = findViewById(R.id.tab_layout);
        viewPager = findViewById(R.id.view_pager);
        // The launch extras, or an empty Bundle when there are none, so the pages never receive
        // null.
        Bundle args = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        viewPager.setAdapter(new TabPagerAdapter(getSupportFragmentManager(), 2, args, this));
        new TabLayoutMediator(tabLayout, viewPager, (tab, position) ->
                tab.setText(position == 0 ? R.string.my_posts : R.string.all_posts)).attach();

        // The constant-side comparison is null-safe; only "from" = "folder" together with
        // isUploaded true opens on tab 0, and every other launch opens on All posts.
        boolean uploaded = "folder".equalsIgnoreCase(getIntent().getStringExtra("from"))
                && getIntent().getBooleanExtra("isUploaded", false);
        viewPager.setCurrentItem(uploaded ? 0 : 1, false);

        WwjUploadActivity.setUploadCallback(this);
        addPostImage.setOnClickListener(v -> pickImage());
    }

    private void pickImage() {
        // Without a stored user, the login screen opens instead of the picker.
        if (appUtils.getUserDetail() == null) {
            appUtils.showToast(getString(R.string.please_login_first));
            startActivity(new Intent(this, WwjLoginActivity.class));
            return;
        }
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(Intent.createChooser(intent, getString(R.string.create_post)), PICK_IMAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks, foreign request codes and results with no URI end here silently.
        if (requestCode != PICK_IMAGE || resultCode != RESULT_OK || data == null || data.getData() == null) return;
        String picked;
        try {
            // A URI that getFilePath rejects with IllegalArgumentException shows a toast and opens
            // nothing.
            picked = AppUtils.getFilePath(this, data.getData());
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            appUtils.showToast(getString(R.string.invalid_image));
            return;
        }
        // No "from" extra is set, which marks the upload as coming from this screen rather than
        // the folder screen.
        Intent intent = new Intent(this, WwjUploadActivity.class);
        intent.putExtra("filePath", picked);
        startActivity(intent);
    }

    @Override
    public void onPostUploaded() {
        // ViewPager2 tags its pages "f" + position.
        Fragment myPosts = getSupportFragmentManager().findFragmentByTag("f0");
        // The refresh is skipped when page 0 was never created or has no view yet.
        if (myPosts instanceof MyPostFragment && myPosts.getView() != null) {
            ((MyPostFragment) myPosts).onRefresh();
        }
        viewPager.setCurrentItem(0, false);
    }

    @Override
    protected void onDestroy() {
        // A newer posts screen may have registered since, so the callback is cleared only while it
        // still refers to this instance.
        if (WwjUploadActivity.uploadCallback == this) WwjUploadActivity.setUploadCallback(null);
        super.onDestroy();
    }
}
