/*
 * Shows a paged feed of posts with native ads mixed in, and switches to panels for no internet, no
 * data or login required. Every reset path (view creation, pull to refresh, try again,
 * reloadPosts) clears the shared state and fetches page 0. appendPosts turns each non-empty
 * response into items, then starts a sequential chain of ad loads. The chain ends in insertAds,
 * which splices real ads or AD_ITEM placeholders among the posts and calls showPosts. showPosts
 * sets up PostAdapter2 on the same items list and registers a load-more listener. That listener
 * posts loadNextPage, which increments page and fetches again.
 */
package com.callavex.women.winter.jacket.suit.photo.editor.montage.mypost;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.R;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.constants.AppConstants;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.listeners.RefreshListener;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.adapter.PostAdapter;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.adapter.PostAdapter2;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.utils.WrapContentLinearLayoutManager;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.utils.AppUtils;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.wwjactivities.WwjLoginActivity;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.wwjactivities.WwjPostActivity;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.wwjmodels.Post;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.wwjmodels.PostData;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.wwjmodels.WwjAllPostModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import wwjdbmodel.UserDetail;

/**
 * Post feed whose items list mixes WwjAllPostModel entries with NativeAd objects or
 * AppConstants.AD_ITEM. Each page is sent to the server as list_count = page.
 */
public class AllPostFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, RefreshListener {

    private final int viewTypeContent = 1, viewTypeAd = 2, viewTypeLoader = 3;
    /**
     * Holds ads loaded during the current chain until insertAds moves them into items. It is then
     * cleared.
     */
    private final List<NativeAd> nativeAds = new ArrayList<>();
    /**
     * Holds posts and ads in display order. This same list object is given to PostAdapter2, so
     * every change here must be followed by an adapter notify.
     */
    private final List<Object> items = new ArrayList<>();
    private PostAdapter2 adapter;
    private AppUtils sessionManager;
    private RecyclerView postList;
    /**
     * Sent to the server as list_count. Resets set it to 0, and loadNextPage increments it before
     * each request.
     */
    private int page = 0;
    private boolean adapterReady = false;
    private RelativeLayout loginFirstLayout, noDataLayout, noInternetLayout;
    private LinearLayout progressLayout;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * loadedCount is the size of items after the last insertAds; 0 means nothing is on screen yet,
     * and only then do errors switch to the no-data panel. adInsertPosition is items.size() right
     * after the last spliced ad, with 0 meaning none yet. totalAdCount counts only real ads.
     */
    private int loadedCount = 0, adInsertPosition = 0, totalAdCount = 0;

    /**
     * Handles the try-again button. A logged-in user's state is reset and page 0 fetched directly,
     * which leaves loadedCount untouched. Logged-out users go through reloadPosts, which also
     * resets loadedCount and notifies the adapter.
     */
    private void retry(View view) {
        swipeRefresh.setRefreshing(true);
        if (sessionManager.isNetworkAvailable()) {
            UserDetail userDetail = sessionManager.getUserDetail();
            if (userDetail != null) {
                if (items.size() > 0) {
                    // destroyNativeAds must be called before clear, because the list no longer
                    // holds the ads afterwards.
                    AppUtils.destroyNativeAds(items);
                    items.clear();
                }
                if (nativeAds.size() > 0) {
                    nativeAds.clear();
                }
                page = 0;
                adInsertPosition = 0;
                totalAdCount = 0;
                fetchPosts(userDetail.uid, "0");
            } else {
                reloadPosts();
            }
        } else {
            swipeRefresh.setRefreshing(false);
            showState(2);
        }
    }

    private void startAdLoading() {
        loadNativeAd(0);
    }

    /**
     * Loads ads one at a time. Success and failure both move on to index + 1, and at NATIVE_AD_COUNT
     * insertAds shows the page. Without a context, or if building throws, the chain stops and
     * insertAds is not reached.
     */
    private void loadNativeAd(final int index) {
        if (index >= AppConstants.NATIVE_AD_COUNT) {
            insertAds();
            return;
        }
        if (getContext() != null) {
            try {
                AdLoader.Builder builder = new AdLoader.Builder(getContext(), getString(R.string.ad_unit_id));
                // Both the success callback and the failure listener advance by exactly one index,
                // so each ad request starts only after the previous one ends.
                builder.forNativeAd(nativeAd -> onAdLoaded(index, nativeAd)).withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        loadNativeAd(index + 1);
                    }
                }).build().loadAd(AppUtils.getAdRequest());
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * New posts stay off screen until the whole ad chain finishes and insertAds calls showPosts.
     * fetchPosts hands over only non-empty lists.
     */
    private void appendPosts(List<Post> postList) {
        // Copies each Post field by field into a WwjAllPostModel and appends it after any existing
        // items. This keeps the new page at the end, where insertAds measures its spacing from.
        if (postList != null && postList.size() > 0) {
            for (int i = 0; i < postList.size(); i++) {
                WwjAllPostModel postModel = new WwjAllPostModel(postList.get(i).getPostId(), postList.get(i).getPostImage(),
                        postList.get(i).getPostLikeCount(), postList.get(i).getPostDescription(), postList.get(i).getUserId(), postList.get(i).getImageAppUrl(), postList.get(i).getCreatedDate(), postList.get(i).getFullName(), postList.get(i).getUserImage(), postList.get(i).getLiked(), postList.get(i).getReaction(), postList.get(i).getReactionsAll(), postList.get(i).getPostDate(), postList.get(i).getAppName()
                );
                items.add(postModel);
            }
            // Ad loading starts after the posts are appended, so the ads are placed relative to
            // this page.
            startAdLoading();
            sessionManager.onPostsLoaded();
        }
    }

    private void fetchPosts(String uid, String listCount) {
        // A detached fragment has no context, so no request is made.
        if (!isAdded()) return;

        sessionManager = new AppUtils(getContext());
        HashMap<String, String> params = new HashMap<>();
        params.put("user_id", uid);
        // Logged-out requests send user_id "0".
        params.put("list_count", listCount);

        // With an invalid token, no request is made. A new token is generated for the next
        // attempt, and the user has to refresh again.
        if (AppUtils.isValidToken(AppUtils.token)) {
            Call<PostData> postCall = sessionManager.apiService.GetPost(AppUtils.token, params);
            postCall.enqueue(new Callback<PostData>() {
                @Override
                public void onFailure(@NonNull Call<PostData> call, @NonNull Throwable throwable) {
                    try {
                        // On a failure the spinners stop, but items and the list already on screen
                        // are kept.
                        if (isAdded()) {
                            swipeRefresh.setRefreshing(false);
                            progressLayout.setVisibility(View.GONE);
                            sessionManager.showToast(getString(R.string.check_internet));
                        }
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void onResponse(@NonNull Call<PostData> call, @NonNull Response<PostData> response) {
                    // A result arriving after the fragment is detached is dropped, because its
                    // views may no longer be usable.
                    if (!isAdded()) return;
                    try {
                        // A null body makes requireNonNull throw, and the catch below handles it
                        // like other errors. Only a response code of "1" counts as success.
                        if (Objects.requireNonNull(response.body()).getResponseCode().equalsIgnoreCase("1")) {
                            if (Objects.requireNonNull(response.body()).getPost() != null && !response.body().getPost().isEmpty()) {
                                appendPosts(Objects.requireNonNull(response.body()).getPost());
                            } else {
                                progressLayout.setVisibility(View.GONE);
                                swipeRefresh.setRefreshing(false);
                                if (adapter != null) {
                                    adapter.resetLoading();
                                }
                                // The empty-data state appears only when nothing has been loaded
                                // yet. An empty later page keeps the current list visible and lets
                                // it ask for the next one.
                                if (loadedCount <= 0) {
                                    showState(3);
                                }
                                return;
                            }
                        } else {
                            // body() cannot be null here, because the check at the top of the try
                            // would already have thrown.
                            sessionManager.showToast(response.body().getResponseMsg());
                            progressLayout.setVisibility(View.GONE);
                            swipeRefresh.setRefreshing(false);
                            if (loadedCount <= 0) {
                                showState(3);
                            }
                        }
                    } catch (Exception e) {
                        // This also catches exceptions thrown inside appendPosts and the ad chain
                        // it starts synchronously.
                        if (!isAdded()) return;
                        progressLayout.setVisibility(View.GONE);
                        swipeRefresh.setRefreshing(false);
                        if (loadedCount <= 0) {
                            showState(3);
                        }

                        sessionManager.showToast(getString(R.string.something_went_wrong));
                    }
                }
            });
        } else {
            AppUtils.token = sessionManager.generateToken();
            swipeRefresh.setRefreshing(false);
            progressLayout.setVisibility(View.GONE);
            sessionManager.showToast(getString(R.string.invalid_request));
        }
    }

    /**
     * State codes: 1 shows the list, 2 no internet, 3 no data, 4 login first. Any other value
     * leaves visibility unchanged.
     */
    private void showState(int state) {
        if (state == 1) {
            postList.setVisibility(View.VISIBLE);
            loginFirstLayout.setVisibility(View.GONE);
            noDataLayout.setVisibility(View.GONE);
            noInternetLayout.setVisibility(View.GONE);
        } else if (state == 2) {
            postList.setVisibility(View.GONE);
            loginFirstLayout.setVisibility(View.GONE);
            noDataLayout.setVisibility(View.GONE);
            noInternetLayout.setVisibility(View.VISIBLE);
        } else if (state == 3) {
            postList.setVisibility(View.GONE);
            loginFirstLayout.setVisibility(View.GONE);
            noDataLayout.setVisibility(View.VISIBLE);
            noInternetLayout.setVisibility(View.GONE);
        } else if (state == 4) {
            postList.setVisibility(View.GONE);
            loginFirstLayout.setVisibility(View.VISIBLE);
            noDataLayout.setVisibility(View.GONE);
            noInternetLayout.setVisibility(View.GONE);
        }
    }

    private void showPosts() {
        progressLayout.setVisibility(View.GONE);
        // If no item survives, including when no ads or placeholders were added, the no-data panel
        // replaces the list.
        if (items.size() > 0) {
            showState(1);
            swipeRefresh.setRefreshing(false);
            // The layout manager and adapter are set up once per view. Later pages only notify the existing
            // adapter over the shared items list.
            if (!adapterReady) {
                adapterReady = true;
                postList.setLayoutManager(new WrapContentLinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
                adapter = new PostAdapter2(2, getActivity(), items, postList);
                postList.setAdapter(adapter);
                postList.setItemViewCacheSize(20);
                // With no item animator, the full notifyDataSetChanged below does not animate
                // rows.
                postList.setItemAnimator(null);
            }
            if (adapter != null) {
                adapter.notifyDataSetChanged();
                adapter.resetLoading();
            }
            // The listener is set again on every call and replaces the previous one with the same
            // method.
            adapter.setOnLoadMoreListener(this::scheduleLoadMore);
        } else {
            showState(3);
        }
    }

    // An ad goes three items before the end once at least five items follow the previous ad;
    // otherwise it is appended at the end.
    private void insertAds() {
        if (!AppUtils.isNullOrEmpty(nativeAds)) {
            try {
                for (NativeAd nativeAd : nativeAds) {
                    // Example: a first page of 10 posts with adInsertPosition 0. The first ad goes
                    // to index 7; the size becomes 11 and adInsertPosition 11. The next ads see 11
                    // - 11 = 0, which is below 5, so they are appended at the end. A later page of
                    // 10 posts gives a size of 22 or more, so the next ad again goes three from
                    // the end.
                    if (adInsertPosition == 0 && items.size() >= 5) {
                        items.add(items.size() - 3, nativeAd);
                        // The position stored is the list size after the insert, not the ad's own
                        // index. Spacing is therefore counted from where the list ended at that
                        // moment.
                        adInsertPosition = items.size();
                    } else if (items.size() - adInsertPosition >= 5) {
                        items.add(items.size() - 3, nativeAd);
                        adInsertPosition = items.size();
                    } else {
                        items.add(items.size(), nativeAd);
                    }
                }
            } catch (Exception ignored) {
            }
            if (nativeAds.size() > 0) {
                // Placeholders never add to this count.
                totalAdCount += nativeAds.size();
                nativeAds.clear();
            }
        } else {
            // When no ad loaded, NATIVE_AD_COUNT placeholders take the slots ads would have used,
            // following the same spacing rule.
            for (int i = 0; i < AppConstants.NATIVE_AD_COUNT; i++) {
                if (adInsertPosition == 0 && items.size() >= 5) {
                    items.add(items.size() - 3, AppConstants.AD_ITEM);
                    adInsertPosition = items.size();
                } else if (items.size() - adInsertPosition >= 5) {
                    items.add(items.size() - 3, AppConstants.AD_ITEM);
                    adInsertPosition = items.size();
                } else {
                    items.add(items.size(), AppConstants.AD_ITEM);
                }
            }
        }

        if (items.size() > 0) {
            // The count includes ads and placeholders, not just posts.
            loadedCount = items.size();
            showPosts();
        } else {
            swipeRefresh.setRefreshing(false);
            if (loadedCount <= 0) {
                showState(3);
            }
        }
    }

    private void loadNextPage() {
        progressLayout.setVisibility(View.VISIBLE);
        // page advances before the request and is never rolled back. After a failed load, the next
        // load-more asks for the page after it.
        page++;
        UserDetail userDetail = sessionManager.getUserDetail();
        if (userDetail != null) {
            fetchPosts(userDetail.uid, String.valueOf(page));
        } else {
            fetchPosts("0", String.valueOf(page));
        }
    }

    private void scheduleLoadMore() {
        // Posting defers the fetch until the list's current callback returns, so items are not
        // changed while the RecyclerView is handling it.
        postList.post(this::loadNextPage);
    }

    private void onAdLoaded(int index, NativeAd nativeAd) {
        // Ads are stored in completion order, which the sequential chain makes the same as index
        // order.
        nativeAds.add(nativeAd);
        loadNativeAd(index + 1);
    }

    private void onLoginClick(View view) {
        startActivity(new Intent(getContext(), WwjLoginActivity.class));
    }

    private void onCreatePostClick(View view) {
        // Logged-in users trigger the host activity's add-post control. A host that is not
        // WwjPostActivity throws a ClassCastException, and a toast is shown instead.
        UserDetail userDetail = sessionManager.getUserDetail();
        if (userDetail != null) {
            try {
                ((WwjPostActivity) requireActivity()).addPostImage.performClick();
            } catch (Exception e) {
                sessionManager.showToast(getString(R.string.something_went_wrong));
            }
        } else {
            startActivity(new Intent(getContext(), WwjLoginActivity.class));
        }
    }

    /**
     * Full reset used for logged-out users and as the refresh callback. It empties items and
     * notifies the adapter before fetching, so old rows disappear at once. Unlike the other reset
     * paths, it also sets loadedCount to 0.
     */
    @Override
    public void reloadPosts() {
        if (sessionManager.isNetworkAvailable()) {
            swipeRefresh.setRefreshing(true);

            UserDetail userDetail = sessionManager.getUserDetail();
            if (items.size() > 0) {
                AppUtils.destroyNativeAds(items);
                items.clear();
            }

            if (nativeAds.size() > 0) {
                nativeAds.clear();
            }

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

            page = 0;
            adInsertPosition = 0;
            totalAdCount = 0;
            loadedCount = 0;

            if (userDetail != null) {
                fetchPosts(userDetail.uid, "0");
            } else {
                fetchPosts("0", "0");
            }
        } else {
            swipeRefresh.setRefreshing(false);
            sessionManager.showToast(getString(R.string.no_internet));
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.wwjfragment_all_post, container, false);
        // Registers this fragment with PostAdapter as its RefreshListener, whose callback is
        // reloadPosts.
        PostAdapter.setRefreshCallback(this);
        sessionManager = new AppUtils(getContext());
        postList = root.findViewById(R.id.rv_post_list);
        swipeRefresh = root.findViewById(R.id.swipe_refresh_layout_all);
        loginFirstLayout = root.findViewById(R.id.rl_login_first);
        Button loginBt = root.findViewById(R.id.bt_login);
        noDataLayout = root.findViewById(R.id.rl_no_data_found);
        noInternetLayout = root.findViewById(R.id.rl_no_internet);
        Button tryAgainBt = root.findViewById(R.id.bt_try_again);
        Button createBt = root.findViewById(R.id.bt_create);
        progressLayout = root.findViewById(R.id.ll_pb);
        // A recreated view has a new list that still needs its layout manager and adapter.
        adapterReady = false;
        swipeRefresh.setOnRefreshListener(this);
        // The spinner stays on until the first page is shown or an error path stops it.
        swipeRefresh.setRefreshing(true);

        if (sessionManager.isNetworkAvailable()) {
            UserDetail userDetail = sessionManager.getUserDetail();
            // Logged-in users are reset and fetched here directly. Logged-out users go through
            // reloadPosts, which shows a toast instead of a panel when offline.
            if (userDetail != null) {
                if (items.size() > 0) {
                    AppUtils.destroyNativeAds(items);
                    items.clear();
                }
                if (nativeAds.size() > 0) {
                    nativeAds.clear();
                }
                page = 0;
                adInsertPosition = 0;
                totalAdCount = 0;
                fetchPosts(userDetail.uid, "0");
            } else {
                reloadPosts();
            }
        } else {
            swipeRefresh.setRefreshing(false);
            showState(2);
        }

        loginBt.setOnClickListener(this::onLoginClick);

        createBt.setOnClickListener(this::onCreatePostClick);
        tryAgainBt.setOnClickListener(this::retry);

        return root;
    }

    @Override
    public void onDestroy() {
        try  {
            super.onDestroy();
        } catch (Exception e) {
        }
    }

    @Override
    public void onRefresh() {
        if (sessionManager.isNetworkAvailable()) {
            swipeRefresh.setRefreshing(true);

            UserDetail userDetail = sessionManager.getUserDetail();
            if (items.size() > 0) {
                AppUtils.destroyNativeAds(items);
                items.clear();
            }

            if (nativeAds.size() > 0) {
                nativeAds.clear();
            }

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

            page = 0;
            adInsertPosition = 0;
            totalAdCount = 0;
            loadedCount = 0;
            try {
                if (userDetail != null) {
                    fetchPosts(userDetail.uid, "0");
                } else {
                    fetchPosts("0", "0");
                }
            } catch (Exception ignored) {
            }
        } else {
            swipeRefresh.setRefreshing(false);
            sessionManager.showToast(getString(R.string.no_internet));
        }

    }

    /**
     * Adds nothing to the base behaviour, so the feed is not reloaded on resume.
     */
    @Override
    public void onResume() {
        super.onResume();
    }
}
