/*
 * Feeds a RecyclerView with a mixed list of post models, native ads, a banner marker object and
 * null loading footers, and picks each row's layout from the item's runtime type. Post rows get
 * click handlers that check the stored user and then call the like or delete endpoints through
 * AppUtils' Retrofit service. Like answers flow back through keepLike or likeFailed, which rewrite
 * the item and ask the adapter to redraw its row. A scroll listener added in the constructor fires
 * the load-more listener once the last item becomes visible, then stays quiet until resetLoading
 * is called. viewMode decides whether post items are read as MyPostModel with a delete button or
 * as WwjAllPostModel with a more button.
 */
package com.callavex.women.winter.jacket.suit.photo.editor.montage.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ablanco.zoomy.Zoomy;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.R;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.constants.AppConstants;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.listeners.DeleteListener;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.listeners.LoadMoreListener;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.listeners.RefreshListener;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.utils.ExpandableTextView;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.utils.AppUtils;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.wwjactivities.WwjLoginActivity;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.wwjmodels.MyPostModel;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.wwjmodels.ResponseCodeModel;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.wwjmodels.WwjAllPostModel;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import retrofit2.Call;
import retrofit2.Response;

import wwjdbmodel.UserDetail;

public class PostAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * A value of 1 makes every post item a MyPostModel with the delete button shown; any other
     * value casts post items to WwjAllPostModel and shows the more button instead.
     */
    private final int viewMode;
    private final Activity activity;
    /**
     * The caller's own list object, not a copy: keepLike replaces entries and deletePost removes
     * them in place, so the caller sees those changes directly.
     */
    private final List<Object> items;
    /**
     * Static, so one delete listener and one refresh listener serve every PostAdapter instance;
     * setting one through any adapter replaces it for all of them, and it stays set after the
     * adapter is gone.
     */
    private static DeleteListener deleteCallback;
    private static RefreshListener refreshCallback;
    private final AppUtils appHelper;

    private LoadMoreListener loadMoreListener;
    /**
     * True from the moment the end of the list is reached until resetLoading runs; while it is
     * set, the scroll listener returns at once.
     */
    private boolean loading;
    /**
     * Last values read from the layout manager. Both start at 0 and keep their previous values
     * whenever the layout manager is null.
     */
    private int lastVisiblePosition, itemCount;
    private final int spanCount = 3;

    private final int singleType = 1;

    public PostAdapter(int viewMode, Activity activity, List<Object> items, RecyclerView recyclerView) {

        this.viewMode = viewMode;
        this.activity = activity;
        this.items = items;

        appHelper = new AppUtils(activity);

        // The RecyclerView must already have a LinearLayoutManager, or a subclass of it, when the
        // adapter is built, or this cast throws ClassCastException; a null manager only leaves the
        // counters unchanged.
        final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                if (layoutManager != null) {
                    itemCount = layoutManager.getItemCount();
                    lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
                }
                // Returns while a load is pending or while rows remain below the last visible one.
                // For example, with 20 items and last visible position 17, 20 > 18 returns; at
                // position 19, 20 > 20 is false and the check goes on.
                if (loading || (itemCount > (lastVisiblePosition + 1))) return;
                // findLastVisibleItemPosition gives -1 when nothing is laid out, so an empty or
                // not-yet-drawn list never asks for more.
                if (itemCount != 0 && lastVisiblePosition != -1) {
            if (loadMoreListener != null) loadMoreListener.onLoadMore();
                }
                // Set even when no listener was called, so once the end has been reached every
                // later scroll is ignored until resetLoading clears the flag.
                loading = true;
            }
        });
    }

    /**
     * Flips the heart icon at once from the item's stored liked value: 0 draws the filled icon,
     * anything else the empty one. It then sends the request; the item itself keeps its old value
     * until the server answer reaches keepLike. Without a stored user it shows a toast and opens
     * the login screen instead.
     */
    private void toggleMyPostLike(MyPostModel model, PostViewHolder postHolder, View view) {
        UserDetail userDetail = appHelper.getUserDetail();
        if (userDetail != null) {
            if (model.getLiked() == 0) {
                postHolder.likeButton
                        .setImageResource(R.drawable.liked);
            } else {
                postHolder.likeButton
                        .setImageResource(R.drawable.ic_like);
            }
            likePost(model.getPostId(), postHolder, userDetail);
        } else {
            appHelper.showToast(activity.getString(R.string.please_login_first));
            activity.startActivity(new Intent(activity, WwjLoginActivity.class));
        }
    }

    /**
     * Dismisses the dialog first, then asks the system to view the post's app URL. Any exception
     * from parsing or from starting the activity, such as no installed app handling the URI, is
     * only logged.
     */
    private void openMyPostApp(MyPostModel model, DialogInterface di, int i) {
        di.dismiss();
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(model.getImageAppUrl()));
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks whether to open the app named in the post, formatting message_try_it with the app name.
     * Yes goes to openMyPostApp; No only closes the dialog.
     */
    private void showMyPostTryIt(MyPostModel model, View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(activity.getString(R.string.message_try_it, model.getAppName()));
        builder.setPositiveButton(activity.getString(R.string.yes), (dialogInterface, i) ->
                openMyPostApp(model, dialogInterface, i));
        builder.setNegativeButton(activity.getString(R.string.no), (dialogInterface, i) -> {
            if (dialogInterface != null) {
                try {
                    dialogInterface.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        builder.create().show();
    }

    /**
     * Same immediate icon flip and login fallback as toggleMyPostLike, reading the liked value and
     * post id from a WwjAllPostModel.
     */
    private void toggleAllPostLike(WwjAllPostModel model, PostViewHolder postHolder, View view) {

        UserDetail userDetail = appHelper.getUserDetail();
        if (userDetail != null) {
            if (model.getLiked() == 0) {
                postHolder.likeButton
                        .setImageResource(R.drawable.liked);
            } else {
                postHolder.likeButton
                        .setImageResource(R.drawable.ic_like);
            }
            likePost(model.getPostId(), postHolder, userDetail);
        } else {
            appHelper.showToast(activity.getString(R.string.please_login_first));
            activity.startActivity(new Intent(activity, WwjLoginActivity.class));
        }
    }

    /**
     * Same flow as openMyPostApp, for a WwjAllPostModel item.
     */
    private void openAllPostApp(WwjAllPostModel model, DialogInterface di, int i) {
        di.dismiss();
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(model.getImageAppUrl()));
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the headline, call-to-action and icon views that NativeAdViewHolder registered.
     * requireNonNull throws NullPointerException if the layout lacked the headline or
     * call-to-action view.
     */
    private void bindNativeAd(NativeAd nativeAd, NativeAdView adView) {

        ((TextView) Objects.requireNonNull(adView.getHeadlineView())).setText(nativeAd.getHeadline());
        ((Button) Objects.requireNonNull(adView.getCallToActionView())).setText(nativeAd.getCallToAction());

        NativeAd.Image icon = nativeAd.getIcon();

        if (icon == null) {
            // INVISIBLE rather than GONE keeps the icon's space, so rows with and without an icon
            // keep the same layout.
            Objects.requireNonNull(adView.getIconView()).setVisibility(View.INVISIBLE);
        } else {
            ((ImageView) Objects.requireNonNull(adView.getIconView())).setImageDrawable(icon.getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }

        // Called after the asset views hold their content, so the ad is attached to a fully
        // populated view.
        adView.setNativeAd(nativeAd);
    }

    /**
     * Replaces the single static listener shared by every adapter; pass null to stop delete
     * notifications.
     */
    public static void setDeleteCallback(DeleteListener deleteCallback) {
        PostAdapter.deleteCallback = deleteCallback;
    }

    /**
     * Replaces the single static reload listener that deletePost calls after a successful removal.
     */
    public static void setRefreshCallback(RefreshListener refreshCallback) {
        PostAdapter.refreshCallback = refreshCallback;
    }

    /**
     * The owner must call this after a load-more finishes. Until then loading stays true and the
     * scroll listener never fires onLoadMore again.
     */
    public void resetLoading() {
        this.loading = false;
    }

    /**
     * Only one listener is kept; while it is null, reaching the end still sets loading without
     * loading anything.
     */
    public void setLoadMoreListener(LoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    /**
     * Sends user_id, social_id, post_id and reaction "like" to AddRemoveLikes. The server's answer
     * code, 1 or 2, tells whether the like now exists or was removed. The holder passed is the one
     * that was tapped, and by the time the answer arrives it may show another post; keepLike
     * checks this.
     */
    private void likePost(String postId, PostViewHolder holder, UserDetail userDetail) {
        HashMap<String, String> param = new HashMap<>();
        param.put("user_id", userDetail.uid);
        param.put("social_id", userDetail.social_id);
        param.put("post_id", postId);
        param.put("reaction", "like");

        if (AppUtils.isValidToken(AppUtils.token)) {
            appHelper.apiService.AddRemoveLikes(AppUtils.token, param).enqueue(new retrofit2.Callback<ResponseCodeModel>() {
                @Override
                public void onFailure(@NonNull Call<ResponseCodeModel> call, @NonNull Throwable t) {
                    // On a network failure the row is redrawn from its unchanged item, which puts
                    // the icon back to the stored state, and an error toast appears.
                    likeFailed(PostAdapter.this, items, postId, activity, appHelper);
                }

                @SuppressLint("SetTextI18n")
                @Override
                public void onResponse(@NonNull Call<ResponseCodeModel> call, @NonNull Response<ResponseCodeModel> response) {
                    try {
                        Animation anim;
                        // A null body throws here and lands in the catch below, which handles it
                        // like a network failure.
                        if (response.body().getResponseCode().equalsIgnoreCase("1")) {
                            // The message carries the new like count after a hyphen; for "x-12",
                            // msg[1] is "12". A message without a hyphen throws
                            // ArrayIndexOutOfBoundsException, which is caught below.
                            String[] msg = response.body().getResponseMsg().split("-");
                            // Stores liked=1 and the count in the item first. If the holder now
                            // shows another row, keepLike's redraw covers the post and this stale
                            // holder is left untouched.
                            if (!keepLike(PostAdapter.this, items, postId, 1, Long.parseLong(msg[1]), holder)) return;

                            holder.likeButton
                                    .setImageResource(R.drawable.liked);
                            // The count comes from the server rather than from the old count plus
                            // one, so likes made by other users meanwhile are included.
                            holder.likeCountText.setText(AppUtils.formatCount(Long.parseLong(msg[1])) + " likes");

                            holder.likeCountText.setVisibility(View.VISIBLE);

                            // The like overlay is visible only while the pulse animation plays and
                            // is hidden again when it ends.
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
                        } else if (response.body().getResponseCode().equalsIgnoreCase("2")) {
                            // Code 2 means the like was removed: liked=0 and the returned count
                            // are stored before anything is drawn.
                            if (!keepLike(PostAdapter.this, items, postId, 0, Long.parseLong(response.body().getResponseMsg().split("-")[1]), holder)) return;

                            holder.likeButton
                                    .setImageResource(R.drawable.ic_like);

                            String[] msg = response.body().getResponseMsg().split("-");

                            // A count of 0 hides the line instead of showing "0 likes".
                            if (Integer.parseInt(msg[1]) == 0) {
                                holder.likeCountText.setVisibility(View.GONE);
                            } else {
                                holder.likeCountText.setText(AppUtils.formatCount(Long.parseLong(msg[1])) + " likes");
                                holder.likeCountText.setVisibility(View.VISIBLE);
                            }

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
                            // Uses the separate unlike overlay, with the same show-then-hide
                            // listener as the like branch.
                            holder.unlikeAnimView.startAnimation(anim);
                        } else {
                            // Any other code only shows the server's message and changes no item.
                            appHelper.showToast(response.body().getResponseMsg());
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any parse error or missing body ends in likeFailed, so the row returns
                        // to the item's stored state.
                        likeFailed(PostAdapter.this, items, postId, activity, appHelper);
                    }
                }
            });
        } else {
            // The request is dropped. A fresh token is stored in the shared static field for the
            // next attempt, and the user is told the request was invalid.
            AppUtils.token = appHelper.generateToken();
            appHelper.showToast(activity.getString(R.string.invalid_request));
        }
    }

    /** The position of the post's item in items, or -1. */
    static int positionOf(List<Object> items, String postId) {
        // Ads, the banner marker and null footers fail the instanceof test and are skipped. The
        // first match wins, so a duplicated post id resolves to its earliest row.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) instanceof MyPostModel && postId.equals(((MyPostModel) items.get(i)).getPostId())) return i;
        }
        return -1;
    }

    /**
     * Keeps the like state the server answered in the post's item (replaced, as the models are
     * immutable; the fields they have no getter for are not kept) and redraws that row, so a rebind
     * or the next tap starts from it. Returns whether the holder still shows that post. Also used
     * by PostAdapter2.
     */
    static boolean keepLike(RecyclerView.Adapter<?> adapter, List<Object> items, String postId, int liked, long count,
                            RecyclerView.ViewHolder holder) {
        // Looked up by id rather than by the bound position, because rows may have been added or
        // removed while the request was in flight.
        int i = positionOf(items, postId);
        if (i < 0) return false;
        MyPostModel m = (MyPostModel) items.get(i);
        String likes = String.valueOf(count);
        // Rebuilt with the same model type as the old item so the casts in onBindViewHolder still
        // succeed. The three null arguments drop whatever those constructor slots held before.
        items.set(i, m instanceof WwjAllPostModel
                ? new WwjAllPostModel(m.getPostId(), m.getPostImage(), likes, m.getPostDescription(), m.getUserId(),
                        m.getImageAppUrl(), null, m.getFullName(), m.getUserImage(), liked, null, null, m.getPostDate(), m.getAppName())
                : new MyPostModel(m.getPostId(), m.getPostImage(), likes, m.getPostDescription(), m.getUserId(),
                        m.getImageAppUrl(), null, m.getFullName(), m.getUserImage(), liked, null, null, m.getPostDate(), m.getAppName()));
        // Read before the redraw is requested. A holder now bound to a different position yields
        // false, so the caller does not paint one post's state onto another.
        boolean shown = holder.getAdapterPosition() == i;
        adapter.notifyItemChanged(i);
        return shown;
    }

    /**
     * A like that did not go through: the post's row is drawn again from its item and the error
     * shown. Also used by PostAdapter2.
     */
    static void likeFailed(RecyclerView.Adapter<?> adapter, List<Object> items, String postId, Activity activity, AppUtils appHelper) {
        int position = positionOf(items, postId);
        // A post no longer in the list gets no redraw, but the toast still appears.
        if (position >= 0) adapter.notifyItemChanged(position);
        appHelper.showToast(activity.getString(R.string.something_went_wrong));
    }

    /**
     * id is the adapter position captured when the row was bound, and it is used directly as the
     * index to remove.
     */
    private void deletePost(String postId, String userId, String socialId, int id) {
        HashMap<String, String> param = new HashMap<>();
        param.put("post_id", postId);
        param.put("user_id", userId);
        param.put("social_id", socialId);

        if (AppUtils.isValidToken(AppUtils.token)) {
            appHelper.apiService.DeletePost(AppUtils.token, param).enqueue(new retrofit2.Callback<ResponseCodeModel>() {
                @Override
                public void onFailure(@NonNull Call<ResponseCodeModel> call, @NonNull Throwable t) {
                    // A failed call changes nothing in the list; only the error toast is shown.
                    appHelper.showToast(activity.getString(R.string.something_went_wrong));
                }

                @Override
                public void onResponse(@NonNull Call<ResponseCodeModel> call, @NonNull Response<ResponseCodeModel> response) {
                    try {
                        // The server message is shown for every answer, success or not.
                        appHelper.showToast(response.body().getResponseMsg());
                        // Only code 1 removes the row; any other code leaves the list untouched.
                        if (!response.body().getResponseCode().equalsIgnoreCase("1")) return;
                        items.remove(id);
                        // A full redraw rebinds every row, so each delete listener captures the
                        // shifted position of its remaining post.
                        notifyDataSetChanged();
                        // Both static listeners are notified only after the local removal, and
                        // either may be unset.
                        if (PostAdapter.deleteCallback != null)
                            PostAdapter.deleteCallback.onPostDeleted();
                        if (PostAdapter.refreshCallback != null)
                            PostAdapter.refreshCallback.reloadPosts();
                    } catch (Exception e) {
                        // A missing body or any other exception is only logged, with no toast.
                        e.printStackTrace();
                    }
                }
            });
        } else {
            // Same token handling as likePost: nothing is sent, a new token is stored and an
            // invalid-request toast is shown.
            AppUtils.token = appHelper.generateToken();
            appHelper.showToast(activity.getString(R.string.invalid_request));
        }
    }

    private String buildImageUrl(String url) {
        // The stored image value is joined directly to the base, with no separator added; for
        // "a.png" the URL is IMAGE_BASE_URL followed by "a.png".
        return AppConstants.IMAGE_BASE_URL + url;
    }

    /**
     * Closes the dialog before the network call. The position and user are the ones captured when
     * the dialog was built.
     */
    private void onDeleteConfirmed(MyPostModel model, UserDetail userDetail, int position, DialogInterface dialog, int which) {
        dialog.dismiss();
        deletePost(model.getPostId(), userDetail.uid, userDetail.social_id, position);
    }

    /**
     * Same yes/no dialog as showMyPostTryIt, routing Yes to openAllPostApp.
     */
    private void showAllPostTryIt(WwjAllPostModel model, View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(activity.getString(R.string.message_try_it, model.getAppName()));
        builder.setPositiveButton(activity.getString(R.string.yes), (dialogInterface, i) ->
                openAllPostApp(model, dialogInterface, i));
        builder.setNegativeButton(activity.getString(R.string.no), (dialogInterface, i) -> {
            if (dialogInterface != null) {
                try {
                    dialogInterface.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        builder.create().show();
    }

    /**
     * Checks the network before the login: offline shows no_internet and never opens the login
     * screen. With a stored user, confirming leads to deletePost; without one, a toast and the
     * login screen follow.
     */
    private void showDeleteDialog(MyPostModel model, int position, View view) {
        UserDetail userDetail = appHelper.getUserDetail();
        if (appHelper.isNetworkAvailable()) {
            if (userDetail != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(activity.getString(R.string.attention));
                builder.setMessage(activity.getString(R.string.post_delete_message));
                builder.setPositiveButton(activity.getString(R.string.yes), (dialog, which) ->
                        onDeleteConfirmed(model, userDetail, position, dialog, which));
                builder.setNegativeButton(activity.getString(R.string.no), (dialog, which) -> {
                    dialog.dismiss();
                });
                builder.show();
            } else {
                appHelper.showToast(activity.getString(R.string.can_delete_your_post));
                activity.startActivity(new Intent(activity, WwjLoginActivity.class));
            }
        } else {
            appHelper.showToast(activity.getString(R.string.no_internet));
        }
    }

    /**
     * Double-tap path. Unlike the like button it does not flip the icon first, so the icon changes
     * only when the server answer is applied.
     */
    private void likeMyPost(MyPostModel model, PostViewHolder postHolder, View view) {
        UserDetail userDetail = appHelper.getUserDetail();

        if (userDetail != null) {
            likePost(model.getPostId(), postHolder, userDetail);
        } else {
            appHelper.showToast(activity.getString(R.string.please_login_first));
            Intent loginIntent = new Intent(activity, WwjLoginActivity.class);
            activity.startActivity(loginIntent);
        }
    }


    @Override
    public int getItemCount() {
        // A null list counts as empty, so the RecyclerView draws nothing.
        return items == null ? 0 : items.size();
    }

    // 1: native ad, 11: banner slot, 3: loading footer (null item), 0: post
    @Override
    public int getItemViewType(int position) {

        Object item = items.get(position);

        if (item instanceof NativeAd) {
                return 1;
        } else if (item == AppConstants.AD_ITEM) {
            return 11;
        } else {
            // A null item fails both checks above, ends here and becomes the loading footer.
            return (items.get(position) == null) ? 3 : 0;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {

            // The holder's class, chosen in onCreateViewHolder from getItemViewType, decides the
            // branch, so each item type must stay paired with its view type code.
            if (holder instanceof PostViewHolder) {

                if (viewMode == 1) {

                    // In this mode every post item must be a MyPostModel, or the cast throws
                    // ClassCastException.
                    MyPostModel model = (MyPostModel) items.get(position);
                    PostViewHolder postHolder = (PostViewHolder) holder;

                    postHolder.fullNameText.setText(model.getFullName());

                    // Holders are recycled across modes and rows, so both buttons' visibility is
                    // set on every bind.
                    postHolder.deleteButton.setVisibility(View.VISIBLE);
                    postHolder.moreButton.setVisibility(View.GONE);

                    // Captures the bind-time position; deletePost later removes exactly that index
                    // when the server confirms.
                    postHolder.deleteButton.setOnClickListener(view ->
                            showDeleteDialog(model, position, view));

                    // A null or empty description hides the text view entirely.
                    if ((model.getPostDescription() != null)
                       && (!model.getPostDescription().equalsIgnoreCase(""))) {
                        postHolder.descriptionText.setVisibility(View.VISIBLE);
                        postHolder.descriptionText.setText(model.getPostDescription());
                    } else {
                        postHolder.descriptionText.setVisibility(View.GONE);
                    }

                    // The like count arrives as a string and is parsed. A positive value is shown
                    // through AppUtils.formatCount; for example "1500" passes 1500. Zero or null
                    // hides the line.
                    if ((model.getPostLikeCount() != null)
                      && (Integer.parseInt(model.getPostLikeCount()) > 0)) {
                        postHolder.likeCountText.setVisibility(View.VISIBLE);
                        String likeText = AppUtils.formatCount(Long.parseLong(model.getPostLikeCount())) + " likes";
                        postHolder.likeCountText.setText(likeText);
                    } else {
                        postHolder.likeCountText.setVisibility(View.GONE);
                    }

                    // Draws the stored state: 0 shows the empty heart, anything else the filled
                    // one. A tap draws the opposite, which is the state expected after the toggle.
                    if (model.getLiked() == 0) {
                        postHolder.likeButton
                            .setImageResource(R.drawable.ic_like);
                    } else {
                        postHolder.likeButton
                            .setImageResource(R.drawable.liked);
                    }

                    // The spinner stays until Picasso reports success or error.
                    postHolder.imageLoading.setVisibility(View.VISIBLE);

                    if (model.getPostImage() != null) {

                        // Zoomy handles zooming on the post image; its double tap is routed to
                        // likeMyPost, so it toggles the like just as the button does.
                        new Zoomy.Builder(activity).target(postHolder.postImage)
                                .enableImmersiveMode(false).doubleTapListener(view -> likeMyPost(model, postHolder, view))
                                .animateZooming(true).register();

                        // An exception raised while building the Picasso request falls back to
                        // Glide drawing the placeholder. Download errors arrive in onError
                        // instead.
                        try {
                            Picasso.get().load(AppConstants.IMAGE_BASE_URL + model.getPostImage())
                                    .fit().placeholder(R.drawable.wwjimage_placeholder)
                                    .into(postHolder.postImage, new Callback() {
                                        @Override
                                        public void onSuccess() {
                                            postHolder.imageLoading.setVisibility(View.GONE);

                                        }

                                        @Override
                                        public void onError(Exception e) {
                                            postHolder.imageLoading.setVisibility(View.GONE);
                                        }
                                    });

                        } catch (Exception e) {
                            e.printStackTrace();
                            Glide.with(activity)
                                    .load(R.drawable.wwjimage_placeholder)
                                    .into(postHolder.postImage);
                        }
                    }

                    // The user image is loaded from its own full URL, without the image base
                    // prefix, and resized to 50 by 50 pixels.
                    if (model.getUserImage() != null) {
                        try {
                            Picasso.get().load(model.getUserImage()).resize(50, 50)
                                    .placeholder(R.drawable.wwjimage_placeholder).into(postHolder.userImage);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Glide.with(activity)
                                    .load(R.drawable.wwjuser_pro)
                                    .into(postHolder.userImage);
                        }
                    }

                    postHolder.likeButton.setOnClickListener(view -> toggleMyPostLike(model, postHolder, view));

                    postHolder.shareButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Sharing needs a stored user; without one, the user gets the login
                            // toast and screen.
                            if (appHelper.getUserDetail() != null) {
                                appHelper.showLoading(activity.getString(R.string.please_wait));
                                String imageUrl = buildImageUrl(model.getPostImage());
                                // Glide decodes the full image URL into a 720 by 1280 target
                                // before it is written to a file.
                                Glide.with(activity).asBitmap().load(imageUrl).into(new CustomTarget<Bitmap>(720, 1280) {
                                    @Override
                                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                        super.onLoadFailed(errorDrawable);
                                        appHelper.hideLoading();
                                        appHelper.showToast(activity.getString(R.string.something_went_wrong));
                                    }

                                    @Override
                                    public void onLoadCleared(@Nullable Drawable placeholder) {
                                    }

                                    @Override
                                    public void onResourceReady(@NonNull Bitmap resource, Transition<? super Bitmap> transition) {

                                        try {
                                            // The cache file is named after the post's image
                                            // value, so sharing the same post again overwrites the
                                            // same file.
                                            File file = new File(activity.getExternalCacheDir(), model.getPostImage());
                                            try (FileOutputStream fOut = new FileOutputStream(file)) {
                                                // PNG is lossless, so compress ignores the quality
                                                // value 100.
                                                resource.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                                                fOut.flush();
                                            }
                                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            String default_msg = activity.getString(R.string.share_image) + " " + AppUtils.getConfigValue("app_link");
                                            shareIntent.putExtra(Intent.EXTRA_TEXT, default_msg);
                                            // The FileProvider authority is the package name plus
                                            // ".provider". It must match a provider configured for
                                            // the app, or getUriForFile throws and the catch shows
                                            // the error toast.
                                            shareIntent.putExtra(Intent.EXTRA_STREAM,
                                                    FileProvider.getUriForFile(activity,
                                                            activity.getApplicationContext().getPackageName() + ".provider", file));
                                            // Lets the app picked in the chooser read the content
                                            // URI.
                                            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                            shareIntent.setType("image/png");
                                            activity.startActivity(Intent.createChooser(shareIntent, "Share image via"));
                                            // The loading dialog is hidden only after the chooser
                                            // has been started; every failure path hides it too.
                                            appHelper.hideLoading();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            appHelper.hideLoading();
                                            appHelper.showToast(activity.getString(R.string.something_went_wrong));
                                        }
                                    }
                                });
                            } else {
                                appHelper.showToast(activity.getString(R.string.please_login_first));
                                Intent loginIntent = new Intent(activity, WwjLoginActivity.class);
                                activity.startActivity(loginIntent);
                            }
                        }
                    });

                    // The date string is shown exactly as the model holds it.
                    postHolder.dateText.setText(model.getPostDate());

                    postHolder.tryItText.setOnClickListener(view ->
                            showMyPostTryIt(model, view));
                } else {

                    // Outside viewMode 1, every post item must be a WwjAllPostModel. The more
                    // button is shown, but no click listener is set on it here.
                    WwjAllPostModel model = (WwjAllPostModel) items.get(position);
                    PostViewHolder postHolder = (PostViewHolder) holder;

                    postHolder.fullNameText.setText(model.getFullName());

                    postHolder.deleteButton.setVisibility(View.GONE);
                    postHolder.moreButton.setVisibility(View.VISIBLE);

                    if ((model.getPostDescription() != null)
                       && (!model.getPostDescription().equalsIgnoreCase(""))) {
                        postHolder.descriptionText.setVisibility(View.VISIBLE);
                        postHolder.descriptionText.setText(model.getPostDescription());
                    } else {
                        postHolder.descriptionText.setVisibility(View.GONE);
                    }

                    if ((model.getPostLikeCount() != null)
                      && (Integer.parseInt(model.getPostLikeCount()) > 0)) {
                        postHolder.likeCountText.setVisibility(View.VISIBLE);
                        String likeText = AppUtils.formatCount(Long.parseLong(model.getPostLikeCount())) + " likes";
                        postHolder.likeCountText.setText(likeText);
                    } else {
                        postHolder.likeCountText.setVisibility(View.GONE);
                    }

                    if (model.getLiked() == 0) {
                        postHolder.likeButton
                            .setImageResource(R.drawable.ic_like);
                    } else {
                        postHolder.likeButton
                            .setImageResource(R.drawable.liked);
                    }

                    // Same spinner handling as in viewMode 1, cleared by the Picasso callback
                    // below.
                    postHolder.imageLoading.setVisibility(View.VISIBLE);

                    // Unlike viewMode 1, this branch registers no Zoomy double tap and puts no
                    // try/catch around the Picasso call.
                    if (model.getPostImage() != null) {
                        Picasso.get().load(AppConstants.IMAGE_BASE_URL + model.getPostImage())
                                .fit().placeholder(R.drawable.wwjimage_placeholder)
                                .into(postHolder.postImage, new Callback() {
                                    @Override
                                    public void onSuccess() {
                                        postHolder.imageLoading.setVisibility(View.GONE);
                                    }

                                    @Override
                                    public void onError(Exception e) {
                                        postHolder.imageLoading.setVisibility(View.GONE);
                                    }
                                });
                    }

                    // Same user-image loading and Glide fallback as in viewMode 1.
                    if (model.getUserImage() != null) {
                        try {
                            Picasso.get().load(model.getUserImage()).resize(50, 50)
                                    .placeholder(R.drawable.wwjimage_placeholder).into(postHolder.userImage);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Glide.with(activity)
                                    .load(R.drawable.wwjuser_pro)
                                    .into(postHolder.userImage);
                        }
                    }

                    // Tapping goes through toggleAllPostLike, which flips the icon and sends the
                    // same like request.
                    postHolder.likeButton.setOnClickListener(view -> toggleAllPostLike(model, postHolder, view));

                    // Same download, cache-file and share-chooser flow as in the viewMode 1
                    // branch.
                    postHolder.shareButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (appHelper.getUserDetail() != null) {
                                appHelper.showLoading(activity.getString(R.string.please_wait));
                                String imageUrl = buildImageUrl(model.getPostImage());
                                Glide.with(activity).asBitmap().load(imageUrl).into(new CustomTarget<Bitmap>(720, 1280) {
                                    @Override
                                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                        super.onLoadFailed(errorDrawable);
                                        appHelper.hideLoading();
                                        appHelper.showToast(activity.getString(R.string.something_went_wrong));
                                    }

                                    @Override
                                    public void onLoadCleared(@Nullable Drawable placeholder) {
                                    }

                                    @Override
                                    public void onResourceReady(@NonNull Bitmap resource, Transition<? super Bitmap> transition) {

                                        try {
                                            File file = new File(activity.getExternalCacheDir(), model.getPostImage());
                                            try (FileOutputStream fOut = new FileOutputStream(file)) {
                                                resource.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                                                fOut.flush();
                                            }
                                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            String default_msg = activity.getString(R.string.share_image) + " " + AppUtils.getConfigValue("app_link");
                                            shareIntent.putExtra(Intent.EXTRA_TEXT, default_msg);

                                            shareIntent.putExtra(Intent.EXTRA_STREAM,
                                                    FileProvider.getUriForFile(activity,
                                                            activity.getApplicationContext().getPackageName() + ".provider", file));
                                            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                            shareIntent.setType("image/png");
                                            activity.startActivity(Intent.createChooser(shareIntent, "Share image via"));
                                            appHelper.hideLoading();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            appHelper.hideLoading();
                                            appHelper.showToast(activity.getString(R.string.something_went_wrong));
                                        }
                                    }
                                });
                            } else {
                                appHelper.showToast(activity.getString(R.string.please_login_first));
                                Intent loginIntent = new Intent(activity, WwjLoginActivity.class);
                                activity.startActivity(loginIntent);
                            }
                        }
                    });

                    // Shown as stored, like in viewMode 1.
                    postHolder.dateText.setText(model.getPostDate());

                    postHolder.tryItText.setOnClickListener(view ->
                            showAllPostTryIt(model, view));
                }
            } else if (holder instanceof LoadingViewHolder) {
                LoadingViewHolder loadingHolder = (LoadingViewHolder) holder;
                // The footer spinner is set to indeterminate on every bind because it has no
                // progress value.
                loadingHolder.progressBar.setIndeterminate(true);
            } else if (holder instanceof NativeAdViewHolder) {
                // At a native-ad position the list item is the NativeAd object itself.
                NativeAd nativeAd = (NativeAd) items.get(position);
                bindNativeAd(nativeAd, ((NativeAdViewHolder) holder).getNativeAdView());
            } else if (holder instanceof AdViewHolder) {
                AdViewHolder bannerHolder = (AdViewHolder) holder;
                // loadAd runs on every bind, so a banner scrolled away and back requests a fresh
                // ad.
                bannerHolder.adView.loadAd(AppUtils.getAdRequest());
            }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder holder;
        // The cases mirror getItemViewType's codes; 0 and any unknown code fall to default and get
        // a post row.
        switch (viewType) {
            case 11:
                View banner = LayoutInflater.from(activity)
                        .inflate(R.layout.wwjlayout_banner_recycler, parent, false);
                holder = new AdViewHolder(banner);
                break;
            // The native ad layout is inflated from the parent's context, while the other rows use
            // the activity.
            case 1:
                View nativeAdLayout =
                        LayoutInflater.from(parent.getContext())
                                .inflate(R.layout.wwjitem_unified_recycler, parent, false);
                holder = new NativeAdViewHolder(nativeAdLayout);
                break;
            case 3:
                View loading = LayoutInflater.from(activity)
                        .inflate(R.layout.wwjitem_loading, parent, false);
                holder = new LoadingViewHolder(loading);
                break;
            default:
                View post = LayoutInflater.from(activity)
                        .inflate(R.layout.wwjitem_post, parent, false);
                holder = new PostViewHolder(post);
                break;
        }
        return holder;
    }

    /**
     * Holds only the footer's spinner, looked up once per inflated row.
     */
    private static class LoadingViewHolder extends RecyclerView.ViewHolder {

        ProgressBar progressBar;

        LoadingViewHolder(View view) {
            super(view);
            progressBar = view.findViewById(R.id.progressBar1);
        }
    }

    /**
     * The constructor registers the media, headline, call-to-action and icon views with the
     * NativeAdView once; bindNativeAd relies on these registrations.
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

        public NativeAdView getNativeAdView() {
            return nativeAdView;
        }
    }

    /**
     * Holds the banner AdView found in wwjlayout_banner_recycler; onBindViewHolder loads it.
     */
    public static class AdViewHolder extends RecyclerView.ViewHolder {
        private final AdView adView;

        AdViewHolder(@NonNull View view) {
            super(view);
            adView = view.findViewById(R.id.googleAdView);
        }
    }

    /**
     * View references are looked up once per inflated post row and reused across binds, so every
     * bind must reset visibility, images and listeners for the new item.
     */
    public static class PostViewHolder extends RecyclerView.ViewHolder {

        ImageView userImage, postImage, deleteButton, likeButton, shareButton, likeAnimView,
                unlikeAnimView, moreButton;
        TextView fullNameText, dateText, likeCountText, tryItText;
        ExpandableTextView descriptionText;
        ProgressBar imageLoading;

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
}
