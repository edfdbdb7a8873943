/*
 * Binds a mixed RecyclerView feed of posts, native ads, banner ads and a trailing loading row, and
 * handles the actions a user takes on a post. The constructor attaches a scroll listener that
 * calls the LoadMoreListener once the last row is visible. The isLoading flag then blocks further
 * calls until the owner calls resetLoading. getItemViewType sorts each list entry into a row kind,
 * onCreateViewHolder inflates the matching holder, and onBindViewHolder fills it, with postMode
 * deciding whether post rows are read as MyPostModel or WwjAllPostModel. The like, share, try-it
 * and report actions read the stored UserDetail first and send a user who is not logged in to
 * WwjLoginActivity, and like replies are passed through static helpers on PostAdapter.
 */
package com.callavex.women.winter.jacket.suit.photo.editor.montage.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ablanco.zoomy.Zoomy;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.R;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.constants.AppConstants;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.listeners.LoadMoreListener;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.utils.ExpandableTextView;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.utils.AppUtils;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.wwjactivities.WwjLoginActivity;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.wwjmodels.MyPostModel;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.wwjmodels.ResponseCodeModel;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.wwjmodels.WwjAllPostModel;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import retrofit2.Call;
import retrofit2.Response;

import wwjdbmodel.UserDetail;

public class PostAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Chooses how post rows are cast and shown in onBindViewHolder. The value 1 means each post
     * item is a MyPostModel and the row shows the delete button. Any other value means a
     * WwjAllPostModel and the row shows the more menu. It is fixed for the adapter's life.
     */
    private final int postMode;
    private final Activity activity;
    /**
     * The caller's list, read directly on every count, view-type and bind call. Entries may be
     * post models, NativeAd objects, the AppConstants.AD_ITEM marker, or null for the loading row.
     */
    private final List<Object> items;
    /**
     * Built from the activity. It supplies the stored user, the API service, toasts, the keyboard
     * helper and the loading overlay that every action below uses.
     */
    private final AppUtils appHelper;
    /**
     * These view type codes are shared by getItemViewType and onCreateViewHolder. The banner row
     * uses the literal 11 and post rows use 0 in both methods, so a change to any code must be
     * made in both places.
     */
    private final int VIEW_TYPE_LOADING = 3;
    private final int VIEW_TYPE_NATIVE_AD = 1;
    /**
     * Set when the scroll check fires and cleared only by resetLoading, so at most one load-more
     * call is made for each page.
     */
    private boolean isLoading;
    /**
     * Refreshed from the layout manager on every scroll event and then compared in the load-more
     * check.
     */
    private int lastVisibleItem, totalItemCount;
    /**
     * Registered through setOnLoadMoreListener and called from the scroll callback on the main
     * thread.
     */
    private LoadMoreListener loadMoreListener;

    /**
     * The RecyclerView must already have its layout manager set, and that manager must be a
     * LinearLayoutManager, or the cast throws. A null manager leaves both counters at their last
     * values, so the check never fires.
     */
    public PostAdapter2(int postMode, Activity activity, List<Object> items, RecyclerView recyclerView) {
        this.postMode = postMode;
        this.activity = activity;
        this.items = items;
        appHelper = new AppUtils(activity);
        // The manager is read once here. Replacing it on the RecyclerView later is not seen by the
        // listener.
        final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView,
                                   int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                if (layoutManager != null){
                    totalItemCount = layoutManager.getItemCount();
                    lastVisibleItem =  layoutManager.findLastVisibleItemPosition();
                }

                // Example: with 20 rows and the last visible position at 19, 20 <= 20 holds and
                // the listener fires, while position 18 does not fire it. An empty list (count 0)
                // or a state with no visible row (NO_POSITION) never fires it.
                if (!isLoading && (totalItemCount <= (lastVisibleItem + 1)) && totalItemCount != 0
                        && lastVisibleItem != RecyclerView.NO_POSITION) {
                    if (loadMoreListener != null) {
                        loadMoreListener.onLoadMore();
                    }
                    // isLoading is set even when no listener is registered, so scrolling stays
                    // quiet until resetLoading is called.
                    isLoading = true;
                }
            }
        });
    }

    /**
     * This method is used by the Zoomy double tap on a post image. Unlike toggleLikeAllPost, it
     * does not change the like icon before the request, so the icon only changes when likePost's
     * reply arrives.
     */
    private void likeAllPost(WwjAllPostModel allPostModel, PostViewHolder holder, View v){
        UserDetail userDetail = appHelper.getUserDetail();
        if (userDetail != null){
            likePost(allPostModel.getPostId(), holder, userDetail);
        }else {
            appHelper.showToast(activity.getString(R.string.please_login_first));
            activity.startActivity(new Intent(activity, WwjLoginActivity.class));
        }
    }

    /**
     * Flips the like icon at once, based on the model's liked flag (0 shows the liked drawable,
     * any other value shows the outline), so the tap shows feedback before the network reply.
     * likePost's reply then sets the final icon and count.
     */
    private void toggleLikeAllPost(WwjAllPostModel allPostModel, PostViewHolder holder, View v) {
        UserDetail userDetail = appHelper.getUserDetail();
        if (userDetail != null) {
            if (allPostModel.getLiked() == 0) {
                holder.likeButton.setImageResource(R.drawable.liked);
            } else {
                holder.likeButton.setImageResource(R.drawable.ic_like);
            }
            likePost(allPostModel.getPostId(), holder, userDetail);
        } else {
            appHelper.showToast(activity.getString(R.string.please_login_first));
            activity.startActivity(new Intent(activity, WwjLoginActivity.class));
        }
    }

    /**
     * Dismisses the dialog first so that it closes even when the link cannot be opened. A URL that
     * fails to parse, or an ACTION_VIEW intent with no app to handle it, is caught and only
     * printed.
     */
    private void openAllPostAppUrl(WwjAllPostModel allPostModel, DialogInterface dialog, int which){
        dialog.dismiss();
        try {
            Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(allPostModel.getImageAppUrl()));
            activity.startActivity(viewIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks whether to open the post's app link, and the message names the app from getAppName. Yes
     * hands off to openAllPostAppUrl, and No only closes the dialog, catching any error from
     * dismiss.
     */
    private void showTryItDialog(WwjAllPostModel allPostModel, View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(activity.getString(R.string.message_try_it,allPostModel.getAppName()));
        builder.setPositiveButton(activity.getString(R.string.yes), (dialog, which) -> openAllPostAppUrl(allPostModel,dialog,which));
        builder.setNegativeButton(activity.getString(R.string.no), (dialog, which) -> {
            if (dialog != null){
                try {
                    dialog.dismiss();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Fills the asset views that NativeAdViewHolder registered. The headline and call-to-action
     * views must exist, or requireNonNull throws. A missing icon sets the icon view to INVISIBLE,
     * which keeps its space so the row layout does not shift. setNativeAd runs after the text is
     * set, and it also fills the registered media view.
     */
    private void populateNativeAd(NativeAd nativeAd, NativeAdView adView) {
        ((TextView) Objects.requireNonNull(adView.getHeadlineView())).setText(nativeAd.getHeadline());
        ((Button) Objects.requireNonNull(adView.getCallToActionView())).setText(nativeAd.getCallToAction());
        NativeAd.Image icon = nativeAd.getIcon();
        if (icon == null) {
            Objects.requireNonNull(adView.getIconView()).setVisibility(View.INVISIBLE);
        } else {
            ((ImageView) Objects.requireNonNull(adView.getIconView())).setImageDrawable(icon.getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }
        adView.setNativeAd(nativeAd);
    }

    /**
     * Sends a like reaction for postId, and the reply code picks the branch: "1" marks the post
     * liked, "2" marks it unliked, and any other code shows the server message. Both success
     * branches read the new count from the text after the first dash of the message. A message
     * with no dash throws, and the catch hands that to PostAdapter.likeFailed, the same as a null
     * body or a network failure.
     */
    private void likePost(String postId, PostViewHolder holder, UserDetail userDetail) {
        // These are the form fields for AddRemoveLikes. The reaction value is always "like", and
        // the reply tells whether the post ended up liked or unliked.
        HashMap<String, String> map = new HashMap<>();
        map.put("user_id", userDetail.uid);
        map.put("social_id", userDetail.social_id);
        map.put("post_id", postId);
        map.put("reaction", "like");
        // Without a valid token the request is not sent. A new token is created for the next tap, and
        // the user must tap again.
        if (AppUtils.isValidToken(AppUtils.token)) {
            Call<ResponseCodeModel> call = appHelper.apiService.AddRemoveLikes(AppUtils.token, map);
            call.enqueue(new retrofit2.Callback<ResponseCodeModel>() {
                @Override
                @SuppressLint("SetTextI18n")
                public void onResponse(@NonNull Call<ResponseCodeModel> call, @NonNull Response<ResponseCodeModel> response) {
                    try {
                        if (response.body() != null) {
                            Animation anim;
                            // Example: a message "ok-12" splits into ["ok","12"], so 12 is passed
                            // to keepLike and shown through AppUtils.formatCount with " likes"
                            // appended.
                            if (response.body().getResponseCode().equalsIgnoreCase("1")) {
                                String message = response.body().getResponseMsg();
                                String[] parts = message.split("-");
                                // When PostAdapter.keepLike returns false, this row is left as it
                                // is and no animation runs.
                                if (!PostAdapter.keepLike(PostAdapter2.this, items, postId, 1, Long.parseLong(parts[1]), holder)) return;
                                holder.likeButton.setImageResource(R.drawable.liked);
                                holder.likeCountText.setText(AppUtils.formatCount(Long.parseLong(parts[1])) + " likes");
                                holder.likeCountText.setVisibility(View.VISIBLE);
                                // The pulse animation drives the overlay: onAnimationStart shows
                                // likeAnimView and onAnimationEnd hides it again, so the heart is
                                // only visible while the animation plays.
                                anim = AnimationUtils.loadAnimation(activity, R.anim.wwjpulse_fade_in);
                                anim.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {
                                        holder.likeAnimView.setVisibility(View.VISIBLE);
                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        holder.likeAnimView.setVisibility(View.GONE);
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {

                                    }
                                });
                                holder.likeAnimView.startAnimation(anim);
                            }else if (response.body().getResponseCode().equalsIgnoreCase("2")) {
                                String message = response.body().getResponseMsg();
                                // This is the same keepLike check with state 0. The count is
                                // parsed here from the message before the split on the next lines.
                                if (!PostAdapter.keepLike(PostAdapter2.this, items, postId, 0, Long.parseLong(message.split("-")[1]), holder)) return;
                                holder.likeButton.setImageResource(R.drawable.ic_like);
                                String[] parts = message.split("-");
                                // A count of 0 hides the count text instead of showing "0 likes".
                                // This line uses parseInt, so a count above the int range throws,
                                // and the catch sends it to likeFailed.
                                if (Integer.parseInt(parts[1]) == 0) {
                                    holder.likeCountText.setVisibility(View.GONE);
                                } else {
                                    holder.likeCountText.setText(AppUtils.formatCount(Long.parseLong(parts[1])) + " likes");
                                    holder.likeCountText.setVisibility(View.VISIBLE);
                                }
                                // The unliked branch reuses the same pulse resource but plays it
                                // on unlikeAnimView, which is shown and hidden the same way.
                                anim = AnimationUtils.loadAnimation(activity, R.anim.wwjpulse_fade_in);
                                anim.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {
                                        holder.unlikeAnimView.setVisibility(View.VISIBLE);
                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        holder.unlikeAnimView.setVisibility(View.GONE);
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {

                                    }
                                });
                                holder.unlikeAnimView.startAnimation(anim);
                            } else {
                                // Any other code only shows the server's message. The icon keeps
                                // whatever the toggle method set before the request.
                                appHelper.showToast(response.body().getResponseMsg());
                            }
                        } else {
                            // A reply with no body is treated as a failure and goes through the
                            // same recovery as a thrown exception.
                            PostAdapter.likeFailed(PostAdapter2.this, items, postId, activity, appHelper);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                        PostAdapter.likeFailed(PostAdapter2.this, items, postId, activity, appHelper);
                    }
                }

                @Override
                public void onFailure(@NonNull Call<ResponseCodeModel> call, @NonNull Throwable t) {
                    // A network failure also goes to likeFailed with the same arguments, so every
                    // failure path shares one recovery.
                    PostAdapter.likeFailed(PostAdapter2.this, items, postId, activity, appHelper);
                }
            });
        } else {
            AppUtils.token = appHelper.generateToken();
            appHelper.showToast(activity.getString(R.string.invalid_request));
        }
    }

    /**
     * Shows the loading overlay before the call, and each callback hides it again. The reply's
     * message is shown when there is one; otherwise a generic error text is shown.
     */
    private void reportPost(String postId, String reason, String userId, String appName) {
        appHelper.showLoading(activity.getString(R.string.please_wait));

        // The field names here use camelCase, unlike the snake_case keys in likePost, and each
        // endpoint reads its own names.
        HashMap<String, String> map = new HashMap<>();
        map.put("postId", postId);
        map.put("reason", reason);
        map.put("userId", userId);
        map.put("appName", appName);

        Call<ResponseCodeModel> call = appHelper.apiService.addReportedPost(AppUtils.token, map);
        call.enqueue(new retrofit2.Callback<ResponseCodeModel>() {
            @Override
            public void onResponse(@NonNull Call<ResponseCodeModel> call, @NonNull Response<ResponseCodeModel> response) {
                // The toast is shown before the overlay is hidden. A null body or a null message
                // falls back to something_went_wrong.
                appHelper.showToast(response.body() != null && response.body().getResponseMsg() != null ? response.body().getResponseMsg() : activity.getString(R.string.something_went_wrong));
                appHelper.hideLoading();
            }

            @Override
            public void onFailure(@NonNull Call<ResponseCodeModel> call, @NonNull Throwable t) {
                appHelper.hideLoading();
                appHelper.showToast(activity.getString(R.string.something_went_wrong));
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the RecyclerView shows no rows instead of throwing.
        return items == null ? 0 : items.size();
    }

    /**
     * Native ads are checked first by type. The banner marker is matched by reference to
     * AppConstants.AD_ITEM, not by equality. A null entry is the loading row (3), and
     * everything else is a post (0). These values must match the cases in onCreateViewHolder.
     */
    @Override
    public int getItemViewType(int position) {
        Object item = items.get(position);
        if (item instanceof NativeAd){
            return VIEW_TYPE_NATIVE_AD;
        }else if (item == AppConstants.AD_ITEM){
            return 11;
        }else {
            return items.get(position) == null ? VIEW_TYPE_LOADING : 0;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The holder's class, not the view type code, picks the branch here, so each holder from
        // onCreateViewHolder lands in its own case.
        if(holder instanceof PostViewHolder) {
            // Precondition: when postMode is 1, every post item must be a MyPostModel; otherwise
            // the cast throws ClassCastException during the bind.
            if (postMode == 1) {
                MyPostModel myPostModel = (MyPostModel) items.get(position);
                PostViewHolder postViewHolder = (PostViewHolder) holder;
                postViewHolder.fullNameText.setText(myPostModel.getFullName());
                // Rows in this mode show the delete button and hide the more menu. Both are set on
                // every bind because holders are reused for other rows.
                postViewHolder.deleteButton.setVisibility(View.VISIBLE);
                postViewHolder.moreButton.setVisibility(View.GONE);
                // A null or empty description hides the text view, so a reused row does not keep
                // the previous post's text.
                if (myPostModel.getPostDescription() != null && !myPostModel.getPostDescription().equalsIgnoreCase("")) {
                    postViewHolder.descriptionText.setVisibility(View.VISIBLE);
                    postViewHolder.descriptionText.setText(myPostModel.getPostDescription());
                } else {
                    postViewHolder.descriptionText.setVisibility(View.GONE);
                }
                // The like count arrives as a string. A null value or a value of 0 or less hides
                // the count, and a non-numeric string makes parseInt throw out of the bind.
                if (myPostModel.getPostLikeCount() != null && Integer.parseInt(myPostModel.getPostLikeCount()) > 0) {
                    postViewHolder.likeCountText.setVisibility(View.VISIBLE);
                    postViewHolder.likeCountText.setText(AppUtils.formatCount(Long.parseLong(myPostModel.getPostLikeCount())) + " likes");
                } else {
                    postViewHolder.likeCountText.setVisibility(View.GONE);
                }
                // A liked flag of 0 shows the outline icon, and any other value shows the filled
                // one.
                if (myPostModel.getLiked() == 0) {
                    postViewHolder.likeButton.setImageResource(R.drawable.ic_like);
                } else {
                    postViewHolder.likeButton.setImageResource(R.drawable.liked);
                }
                // The spinner is shown here and hidden only from the Picasso callback, on success
                // or on error.
                postViewHolder.imageLoading.setVisibility(View.VISIBLE);
                if (myPostModel.getPostImage() != null) {
                    // If building the Picasso request throws, Glide loads the placeholder drawable
                    // into the view instead.
                    try {
                        // fit() sizes the decode to the ImageView's measured size, so Picasso
                        // waits until the view has been laid out.
                        Picasso.get()
                                .load(AppConstants.IMAGE_BASE_URL + myPostModel.getPostImage())
                                .fit()
                                .placeholder(R.drawable.wwjimage_placeholder)
                                .into(postViewHolder.postImage, new Callback() {
                                    @Override
                                    public void onSuccess() {
                                        postViewHolder.imageLoading.setVisibility(View.GONE);
                                    }

                                    @Override
                                    public void onError(Exception e) {
                                        postViewHolder.imageLoading.setVisibility(View.GONE);
                                    }
                                });
                    } catch (Exception e) {
                        e.printStackTrace();
                        Glide.with(activity)
                                .load(R.drawable.wwjimage_placeholder)
                                .into(postViewHolder.postImage);

                    }
                }
                if (myPostModel.getUserImage() != null) {
                    try {
                        // The avatar is resized to 50x50 pixels. An error while building the
                        // request falls back to the default user drawable through Glide.
                        Picasso.get().load(myPostModel.getUserImage())
                                .resize(50, 50)
                                .placeholder(R.drawable.wwjimage_placeholder)
                                .into(postViewHolder.userImage);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Glide.with(activity)
                                .load(R.drawable.wwjuser_pro)
                                .into(postViewHolder.userImage);
                    }
                }
                // Listeners are set again on every bind so that each one captures the model of the
                // post now shown in this reused row.
                postViewHolder.likeButton.setOnClickListener(v -> toggleLikeMyPost(myPostModel, postViewHolder, v));
                // Share only works for logged-in users. It downloads the full image again, writes
                // it to the external cache, and offers it through the system chooser.
                postViewHolder.shareButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (appHelper.getUserDetail() != null) {
                            appHelper.showLoading(activity.getString(R.string.please_wait));
                            // buildImageUrl uses the same base URL that the displayed image uses,
                            // so the shared file matches the post.
                            String imageUrl = buildImageUrl(myPostModel.getPostImage());
                            Glide.with(activity)
                                    .asBitmap().load(imageUrl).into(new CustomTarget<Bitmap>(720, 1280) {
                                        @Override
                                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                            try {
                                                // The file name comes from the post image name, and
                                                // cacheFileFor checks that it stays inside the
                                                // external cache directory. A bad name throws
                                                // IOException into the catch below.
                                                File file = cacheFileFor(myPostModel.getPostImage());
                                                // try-with-resources closes the stream before the
                                                // intent points at the file, so the PNG is fully
                                                // written when another app reads it.
                                                try (FileOutputStream fOut = new FileOutputStream(file)) {
                                                    // PNG is lossless, so Android ignores the quality
                                                    // value of 100 for this format.
                                                    resource.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                                                    fOut.flush();
                                                }
                                                Intent shareImageIntent = new Intent(Intent.ACTION_SEND);
                                                // NEW_TASK lets the chooser start even if the
                                                // context were not an activity.
                                                shareImageIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                shareImageIntent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.share_image) + " " + AppUtils.getConfigValue("app_link"));
                                                // The content URI comes from the FileProvider whose
                                                // authority is the package name plus ".provider",
                                                // which must match the provider declared for the
                                                // app. The read-grant flag below lets the receiving
                                                // app open the file.
                                                shareImageIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(
                                                        activity, activity.getApplicationContext().getPackageName() + ".provider", file));
                                                shareImageIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                shareImageIntent.setType("image/png");
                                                activity.startActivity(Intent.createChooser(shareImageIntent, "Share image via"));
                                                appHelper.hideLoading();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                appHelper.hideLoading();
                                                appHelper.showToast(activity.getString(R.string.something_went_wrong));
                                            }
                                        }

                                        @Override
                                        public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                            // A failed download hides the overlay and shows a
                                            // generic error, and no file is written.
                                            super.onLoadFailed(errorDrawable);
                                            appHelper.hideLoading();
                                            appHelper.showToast(activity.getString(R.string.something_went_wrong));
                                        }

                                        // Nothing needs to be released here, because the bitmap is
                                        // only used inside onResourceReady.
                                        @Override
                                        public void onLoadCleared(@Nullable Drawable placeholder) {

                                        }
                                    });

                        } else {
                            appHelper.showToast(activity.getString(R.string.please_login_first));
                            activity.startActivity(new Intent(activity, WwjLoginActivity.class));
                        }
                    }
                });
                postViewHolder.dateText.setText(myPostModel.getPostDate());
                // The Try It text opens a confirm dialog for this post's app link.
                postViewHolder.tryItText.setOnClickListener(v -> showMyPostTryItDialog(myPostModel, v));
            } else {
                // In all-posts mode, every post item must be a WwjAllPostModel, or the cast
                // throws.
                WwjAllPostModel wwjAllPostModel = (WwjAllPostModel) items.get(position);
                PostViewHolder postViewHolder = (PostViewHolder) holder;
                postViewHolder.fullNameText.setText(wwjAllPostModel.getFullName());
                postViewHolder.deleteButton.setVisibility(View.GONE);

                // The more menu is hidden for the logged-in user's own posts and shown for guests
                // and for other users' posts. The same userDetail is captured for the menu
                // listener below, so it reflects the login state at bind time.
                UserDetail userDetail = appHelper.getUserDetail();
                if (userDetail != null) {
                    if (userDetail.uid.equalsIgnoreCase(wwjAllPostModel.getUserId())) {
                        postViewHolder.moreButton.setVisibility(View.GONE);
                    } else {
                        postViewHolder.moreButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    postViewHolder.moreButton.setVisibility(View.VISIBLE);
                }

                if (wwjAllPostModel.getPostDescription() != null && !wwjAllPostModel.getPostDescription().equalsIgnoreCase("")) {
                    postViewHolder.descriptionText.setVisibility(View.VISIBLE);
                    postViewHolder.descriptionText.setText(wwjAllPostModel.getPostDescription());
                } else {
                    postViewHolder.descriptionText.setVisibility(View.GONE);
                }

                if (wwjAllPostModel.getPostLikeCount() != null && Integer.parseInt(wwjAllPostModel.getPostLikeCount()) > 0) {
                    postViewHolder.likeCountText.setVisibility(View.VISIBLE);
                    postViewHolder.likeCountText.setText(AppUtils.formatCount(Long.parseLong(wwjAllPostModel.getPostLikeCount())) + " likes");
                } else {
                    postViewHolder.likeCountText.setVisibility(View.GONE);
                }

                if (wwjAllPostModel.getLiked() == 0) {
                    postViewHolder.likeButton.setImageResource(R.drawable.ic_like);
                } else {
                    postViewHolder.likeButton.setImageResource(R.drawable.liked);
                }

                postViewHolder.imageLoading.setVisibility(View.VISIBLE);
                if (wwjAllPostModel.getPostImage() != null) {

                    // Zoomy registers pinch-zoom on the post image and routes a double tap to
                    // likeAllPost. Registration happens again on each bind of the row.
                    new Zoomy.Builder(activity)
                            .target(postViewHolder.postImage)
                            .enableImmersiveMode(false)
                            .doubleTapListener(v -> likeAllPost(wwjAllPostModel, postViewHolder, v))
                            .animateZooming(true)
                            .register();

                    // Same load and spinner handling as in the my-post branch, using fit() and the
                    // placeholder.
                    Picasso.get()
                            .load(AppConstants.IMAGE_BASE_URL + wwjAllPostModel.getPostImage())
                            .fit()
                            .placeholder(R.drawable.wwjimage_placeholder)
                            .into(postViewHolder.postImage, new Callback() {
                                @Override
                                public void onSuccess() {
                                    postViewHolder.imageLoading.setVisibility(View.GONE);
                                }

                                @Override
                                public void onError(Exception e) {
                                    postViewHolder.imageLoading.setVisibility(View.GONE);
                                }
                            });
                }
                if (wwjAllPostModel.getUserImage() != null) {
                    try {
                        Picasso.get().load(wwjAllPostModel.getUserImage())
                                .resize(50, 50)
                                .placeholder(R.drawable.wwjimage_placeholder)
                                .into(postViewHolder.userImage);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Glide.with(activity)
                                .load(R.drawable.wwjuser_pro)
                                .into(postViewHolder.userImage);
                    }
                }
                // The like button flips the icon first, while the double tap on the image only
                // sends the request.
                postViewHolder.likeButton.setOnClickListener(v -> toggleLikeAllPost(wwjAllPostModel, postViewHolder, v));
                postViewHolder.shareButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (appHelper.getUserDetail() != null) {
                            appHelper.showLoading(activity.getString(R.string.please_wait));
                            String imageUrl = buildImageUrl(wwjAllPostModel.getPostImage());
                            Glide.with(activity)
                                    .asBitmap().load(imageUrl).into(new CustomTarget<Bitmap>(720, 1280) {
                                        @Override
                                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                            try {
                                                File file = cacheFileFor(wwjAllPostModel.getPostImage());
                                                try (FileOutputStream fOut = new FileOutputStream(file)) {
                                                    resource.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                                                    fOut.flush();
                                                }
                                                Intent shareImageIntent = new Intent(Intent.ACTION_SEND);
                                                shareImageIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                shareImageIntent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.share_image) + " " + AppUtils.getConfigValue("app_link"));
                                                shareImageIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(
                                                        activity, activity.getApplicationContext().getPackageName() + ".provider", file));
                                                shareImageIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                shareImageIntent.setType("image/png");
                                                activity.startActivity(Intent.createChooser(shareImageIntent, "Share image via"));
                                                appHelper.hideLoading();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                appHelper.hideLoading();
                                                appHelper.showToast(activity.getString(R.string.something_went_wrong));
                                            }
                                        }

                                        @Override
                                        public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                            super.onLoadFailed(errorDrawable);
                                            appHelper.hideLoading();
                                            appHelper.showToast(activity.getString(R.string.something_went_wrong));
                                        }

                                        @Override
                                        public void onLoadCleared(@Nullable Drawable placeholder) {

                                        }
                                    });

                        } else {
                            appHelper.showToast(activity.getString(R.string.please_login_first));
                            appHelper.hideLoading();
                            activity.startActivity(new Intent(activity, WwjLoginActivity.class));
                        }
                    }
                });
                postViewHolder.dateText.setText(wwjAllPostModel.getPostDate());
                postViewHolder.tryItText.setOnClickListener(v -> showTryItDialog(wwjAllPostModel, v));
                // The menu gets the userDetail read at bind time, and onPostMenuItemClick uses it
                // to decide between the report dialog and login.
                postViewHolder.moreButton.setOnClickListener(v -> showPostMenu(postViewHolder, userDetail, wwjAllPostModel, v));
            }
        }else if(holder instanceof LoadingViewHolder) {
            ((LoadingViewHolder) holder).progressBar.setIndeterminate(true);
        }else if (holder instanceof NativeAdViewHolder) {
            // This holder only exists for positions whose item is a NativeAd (view type 1), so the
            // cast matches the entry.
            populateNativeAd((NativeAd)items.get(position), ((NativeAdViewHolder) holder).getNativeAdView());
        } else if (holder instanceof AdViewHolder) {
            ((AdViewHolder) holder).adView.loadAd(AppUtils.getAdRequest());
        }
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        // Each case must match a value from getItemViewType. Any code not listed here, including
        // 0, falls to default and builds a post row.
        switch (viewType) {
            case VIEW_TYPE_NATIVE_AD:
                // The native ad layout is inflated from the parent's context, while the other rows
                // use the activity.
                View unifiedNativeLayoutView = LayoutInflater.from(
                        viewGroup.getContext()).inflate(R.layout.wwjitem_unified_recycler,
                    viewGroup, false);
                return new NativeAdViewHolder(unifiedNativeLayoutView);
            case VIEW_TYPE_LOADING:
                View view = LayoutInflater.from(activity).inflate(R.layout.wwjitem_loading, viewGroup, false);
                return new LoadingViewHolder(view);
            case 11:
                View bannerView = LayoutInflater.from(activity).inflate(R.layout.wwjlayout_banner_recycler, viewGroup, false);
                return new AdViewHolder(bannerView);
            default:
                View postView = LayoutInflater.from(activity).inflate(R.layout.wwjitem_post, viewGroup, false);
                return new PostViewHolder(postView);
        }
    }

    /**
     * The owner must call this after a page has been added, or after a load has failed, so that
     * the scroll listener can fire again.
     */
    public void resetLoading() {
        isLoading = false;
    }

    public void setOnLoadMoreListener(LoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    /**
     * The popup is anchored to this row's more button and uses the menu_post_popup items.
     */
    private void showPostMenu(PostViewHolder holder, UserDetail userDetail, WwjAllPostModel wwjAllPostModel, View v) {
        PopupMenu popup = new PopupMenu(activity, holder.moreButton);
        popup.inflate(R.menu.menu_post_popup);
        popup.setOnMenuItemClickListener(item -> onPostMenuItemClick(userDetail, wwjAllPostModel, item));
        popup.show();
    }

    /**
     * Only menuReport is handled. A guest gets a login prompt instead of the dialog, and the
     * method returns false for every item.
     */
    private boolean onPostMenuItemClick(UserDetail userDetail, WwjAllPostModel wwjAllPostModel, MenuItem item) {
        if (item.getItemId() == R.id.menuReport) {
            if (userDetail != null) {
                // The dialog is not cancelable, so back presses and outside taps do not close it.
                // The cancel icon and submitReport dismiss it.
                final Dialog dialog = new Dialog(activity);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setCancelable(false);
                dialog.setContentView(R.layout.wwjdialog_report);
                ImageView iv_cancel = dialog.findViewById(R.id.iv_cancel);
                RadioGroup radioGroup = dialog.findViewById(R.id.radioGroup);
                LinearLayout linearReason = dialog.findViewById(R.id.linearReason);
                EditText editTextReason = dialog.findViewById(R.id.editTextReason);
                Button buttonReport = dialog.findViewById(R.id.buttonReport);
                iv_cancel.setOnClickListener(v -> {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                });
                // The free-text reason field is shown only while radioOther is checked, and it is
                // hidden again when another option is picked.
                radioGroup.setOnCheckedChangeListener((group, checkedId) -> linearReason.setVisibility(checkedId == R.id.radioOther ? View.VISIBLE : View.GONE));
                // The report button passes the dialog's own views to submitReport, which reads the
                // selection when the button is tapped.
                buttonReport.setOnClickListener(v -> submitReport(radioGroup, dialog, editTextReason, wwjAllPostModel, userDetail, v));
                dialog.show();
            } else {
                appHelper.showToast(activity.getString(R.string.please_login_first));
                activity.startActivity(new Intent(activity, WwjLoginActivity.class));
            }
        }
        return false;
    }

    /**
     * With no selection (NO_ID), the method asks for a reason. A preset option dismisses the
     * dialog and reports with the option's label as the reason. Other requires non-empty text and
     * reads the stored user again; if that user owns the post, a remove_post_now message is shown
     * instead of a report.
     */
    private void submitReport(RadioGroup radioGroup, Dialog dialog, EditText editTextReason, WwjAllPostModel wwjAllPostModel, UserDetail userDetail, View v) {
        int checkedId = radioGroup.getCheckedRadioButtonId();
        // The lookup runs before the NO_ID check. For NO_ID it finds no view, and the result is
        // not used on that path.
        RadioButton radioButtonReason = dialog.findViewById(checkedId);

        if (checkedId != View.NO_ID) {
            if (checkedId != R.id.radioOther) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                // The reason sent is the trimmed label of the checked option, and the app name
                // comes from the string resources.
                reportPost(wwjAllPostModel.getPostId(), radioButtonReason.getText().toString().trim(), userDetail.uid, activity.getString(R.string.app_name));
            } else {
                String reason = editTextReason.getText().toString().trim();
                if (AppUtils.isNotEmpty(reason)) {
                    UserDetail storedUser = appHelper.getUserDetail();
                    // A user reporting their own post with a custom reason is stopped here, and
                    // the dialog stays open.
                    if (storedUser.uid.equalsIgnoreCase(wwjAllPostModel.getUserId())) {
                        appHelper.showToast(activity.getString(R.string.remove_post_now));
                    } else {
                        // The keyboard is hidden before dismissing, because focus may still be in
                        // the reason field.
                        appHelper.hideKeyboard(v);
                        dialog.dismiss();
                        reportPost(wwjAllPostModel.getPostId(), reason, storedUser.uid, activity.getString(R.string.app_name));
                    }
                } else {
                    appHelper.showToast(activity.getString(R.string.provide_report_reason));
                }
            }
        } else {
            appHelper.showToast(activity.getString(R.string.provide_report_reason));
        }
    }

    /**
     * Registers the asset views with the NativeAdView once per holder, so populateNativeAd can
     * read them back through getHeadlineView, getCallToActionView and getIconView.
     */
    public static class NativeAdViewHolder extends RecyclerView.ViewHolder {
        private final NativeAdView nativeAdView;

        NativeAdViewHolder(View view) {
            super(view);
            nativeAdView = view.findViewById(R.id.ad_unified_view);
            nativeAdView.setMediaView(nativeAdView.findViewById(R.id.ad_media));
            nativeAdView.setHeadlineView(nativeAdView.findViewById(R.id.ad_headline));
            nativeAdView.setCallToActionView(nativeAdView.findViewById(R.id.ad_call_to_action));
            nativeAdView.setIconView(nativeAdView.findViewById(R.id.ad_app_icon));
        }

        NativeAdView getNativeAdView() {
            return nativeAdView;
        }
    }

    /**
     * Holds the spinner for the null loading row, which onBindViewHolder sets to indeterminate.
     */
    private static class LoadingViewHolder extends RecyclerView.ViewHolder {
        ProgressBar progressBar;

        LoadingViewHolder(View view) {
            super(view);
            progressBar = view.findViewById(R.id.progressBar1);
        }
    }

    /**
     * Looks up every view of a post row once. Each lookup depends on that ID existing in
     * wwjitem_post, and the holder is reused for whichever post is bound next.
     */
    public static class PostViewHolder extends RecyclerView.ViewHolder {
        ImageView userImage, postImage, deleteButton, likeButton, shareButton, likeAnimView, unlikeAnimView, moreButton;
        TextView fullNameText, dateText, likeCountText, tryItText;
        ProgressBar imageLoading;
        ExpandableTextView descriptionText;

        PostViewHolder(View view) {
            super(view);
            userImage = view.findViewById(R.id.iv_user_image);
            postImage = view.findViewById(R.id.iv_post_image);
            deleteButton = view.findViewById(R.id.iv_delete);
            likeButton = view.findViewById(R.id.iv_like);
            shareButton = view.findViewById(R.id.iv_share);
            fullNameText = view.findViewById(R.id.tv_full_name);
            dateText = view.findViewById(R.id.tv_date);
            descriptionText = view.findViewById(R.id.tv_description);
            likeCountText = view.findViewById(R.id.tv_like_count);
            imageLoading = view.findViewById(R.id.pb_image_loading);
            tryItText = view.findViewById(R.id.tv_try_it);
            likeAnimView = view.findViewById(R.id.imageViewLikeAnim);
            unlikeAnimView = view.findViewById(R.id.imageViewUnLikeAnim);
            moreButton = view.findViewById(R.id.imageViewMore);
        }
    }

    /**
     * Wraps the banner AdView from wwjlayout_banner_recycler, which is loaded again on each bind.
     */
    public static class AdViewHolder extends RecyclerView.ViewHolder {
        private final AdView adView;

        AdViewHolder(@NonNull View itemView) {
            super(itemView);
            adView = itemView.findViewById(R.id.googleAdView);
        }
    }

    /**
     * This is the MyPostModel version of toggleLikeAllPost: it flips the icon from the model's
     * liked flag, then sends the same like request.
     */
    private void toggleLikeMyPost(MyPostModel myPostModel, PostViewHolder holder, View v) {
        UserDetail userDetail = appHelper.getUserDetail();
        if (userDetail != null) {
            if (myPostModel.getLiked() == 0) {
                holder.likeButton.setImageResource(R.drawable.liked);
            } else {
                holder.likeButton.setImageResource(R.drawable.ic_like);
            }
            likePost(myPostModel.getPostId(), holder, userDetail);
        } else {
            appHelper.showToast(activity.getString(R.string.please_login_first));
            activity.startActivity(new Intent(activity, WwjLoginActivity.class));
        }
    }

    /**
     * Example: a post image "p1.jpg" becomes IMAGE_BASE_URL + "p1.jpg". No separator is inserted,
     * so the result depends on how the constant ends.
     */
    private String buildImageUrl(String postImage) {
        return AppConstants.IMAGE_BASE_URL + postImage;
    }

    /**
     * Resolves name under the external cache directory and rejects any name whose canonical path
     * leaves it. Example: "a.png" gives <cache>/a.png and passes, while "../a.png" resolves to the
     * cache directory's parent and throws IOException.
     */
    private File cacheFileFor(String name) throws IOException {
        File baseDir = activity.getExternalCacheDir();
        File file = new File(baseDir, name);
        // If the external cache directory is unavailable, base falls back to the canonical path of
        // an empty File, which is the working directory, and the name is resolved relative to it.
        String base = (baseDir != null ? baseDir : new File("")).getCanonicalPath();
        String path = file.getCanonicalPath();
        // Adding the trailing separator before the prefix test stops a sibling folder such as
        // <cache>2/a.png from passing just because its path starts with the same characters.
        if (!path.startsWith(base.endsWith(File.separator) ? base : base + File.separator)) {
            throw new IOException("Invalid image name: " + name);
        }
        return file;
    }

    /**
     * Mirrors openAllPostAppUrl for MyPostModel: it dismisses first, then opens the app URL and
     * only prints an error if that fails.
     */
    private void openMyPostAppUrl(MyPostModel myPostModel, DialogInterface dialog, int which){
        dialog.dismiss();
        try {
            Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(myPostModel.getImageAppUrl()));
            activity.startActivity(viewIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirrors showTryItDialog for own posts, taking the app name and link from the MyPostModel.
     */
    private void showMyPostTryItDialog(MyPostModel myPostModel, View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(activity.getString(R.string.message_try_it,myPostModel.getAppName()));
        builder.setPositiveButton(activity.getString(R.string.yes), (dialog, which) -> openMyPostAppUrl(myPostModel,dialog,which));
        builder.setNegativeButton(activity.getString(R.string.no), (dialog, which) -> {
            if (dialog != null){
                try {
                    dialog.dismiss();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }
}
