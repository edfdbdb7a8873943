/*
 * Shows the user's own posts in a paged list with native ads mixed in, and switches between the
 * list and the no-data, login-first and no-internet panels. A reload from onCreateView, onRefresh,
 * onRetry or onPostDeleted resets the shared paging state and calls fetchPosts for page "0". A
 * non-empty response goes to appendPosts, which adds the posts and starts a chain of native ad
 * loads; insertAds then adds the ads or placeholders, and showPosts binds or refreshes the
 * adapter. The adapter's load-more callback calls scheduleLoadMore, and loadNextPage advances page
 * and fetches again, so every page appends to the same items list that the adapter reads.
 */
package com.callavex.women.winter.jacket.suit.photo.editor.montage.mypost;

import android.content.Context;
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.R;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.constants.AppConstants;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.listeners.DeleteListener;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.adapter.PostAdapter;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.utils.WrapContentLinearLayoutManager;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.utils.AppUtils;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.wwjactivities.WwjLoginActivity;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.wwjactivities.WwjPostActivity;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.wwjmodels.MyPostModel;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.wwjmodels.Post;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.wwjmodels.PostData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import wwjdbmodel.UserDetail;

public class MyPostFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, DeleteListener {
    private AdView bannerAd;
    /**
     * Panel codes for showState; any other value makes showState do nothing.
     */
    private final int stateList = 1;
    private final int stateNoInternet = 2;
    private final int stateNoData = 3;
    private final int stateLoginFirst = 4;
    /**
     * Page index sent to the server as list_count; set to 0 by each reload and advanced by one on
     * each load-more.
     */
    private int page = 0;
    private PostAdapter adapter;
    /**
     * Records whether the current view's RecyclerView already has its layout manager and adapter.
     */
    private boolean adapterReady = false;
    private RecyclerView postList;
    private AppUtils appUtils;
    private SwipeRefreshLayout swipeRefresh;
    private RelativeLayout loginFirstLayout;
    private RelativeLayout noDataLayout;
    private RelativeLayout noInternetLayout;
    /**
     * Size of items when showPosts or insertAds last ran; above 0 means a list is on screen, so an
     * empty or failed later page keeps it instead of showing the no-data panel. onRefresh and
     * onPostDeleted set it back to 0, but onRetry and onCreateView do not.
     */
    private int itemCount = 0;
    private LinearLayout progressLayout;
    /**
     * Native ads loaded in the current batch, waiting for insertAds to move them into items.
     */
    private final List<NativeAd> nativeAds = new ArrayList<>();
    /**
     * Mixed list of MyPostModel posts, NativeAd objects and AppConstants.AD_ITEM placeholders;
     * PostAdapter is built on this same list, so additions here reach the screen after
     * notifyDataSetChanged.
     */
    private final List<Object> items = new ArrayList<>();
    /**
     * Size of items right after the latest ad was placed; insertAds uses it to space placeholders.
     */
    private int lastAdIndex = 0;
    /**
     * Running count of real native ads moved into items since the last reload.
     */
    private int totalAds = 0;


    /**
     * Retry button handler: it does the same reset and first-page fetch as onCreateView, or shows
     * the login or no-internet panel.
     */
    private void onRetry(View view) {
        swipeRefresh.setRefreshing(true);
        if (appUtils.isNetworkAvailable()) {
            UserDetail userDetail = appUtils.getUserDetail();
            if (userDetail != null) {
                // Ads still held in items go to AppUtils.destroyNativeAds before the list is
                // cleared and the paging counters start again.
                if (items.size() > 0) {
                    AppUtils.destroyNativeAds(items);
                    items.clear();
                }
                if (nativeAds.size() > 0) {
                    nativeAds.clear();
                }
                page = 0;
                lastAdIndex = 0;
                totalAds = 0;
                fetchPosts(userDetail.uid, "0");
            } else {
                swipeRefresh.setRefreshing(false);
                showState(stateLoginFirst);
            }
        } else {
            swipeRefresh.setRefreshing(false);
            showState(stateNoInternet);
        }
    }

    /**
     * Shows or hides the banner; each call with true sends a new ad request.
     */
    private void setBannerVisible(boolean visible) {
        try {
            if (visible) {
                AdSize adSize = AppUtils.getAdSize(getActivity());
                // The size is set only while it is still unset, because an AdView's ad size can be
                // set only once.
                if (bannerAd.getAdSize() == null) {
                    bannerAd.setAdSize(adSize);
                }
                bannerAd.loadAd(AppUtils.getAdRequest());
                bannerAd.setVisibility(View.VISIBLE);
            } else {
                bannerAd.setVisibility(View.GONE);
            }
        } catch (NullPointerException ignored) {
        }
    }

    private void loadAds() {
        loadNativeAd(0);
    }

    // Loads native ads one after another until the configured count is reached
    private void loadNativeAd(int index) {
        // Index counts attempts, not successes: addNativeAd and onAdFailedToLoad both move to
        // index + 1, so the chain ends in insertAds after NATIVE_AD_COUNT attempts. With a count
        // of 2, where the first load fails and the second succeeds, insertAds runs once with one
        // ad in nativeAds.
        if (index >= AppConstants.NATIVE_AD_COUNT) {
            insertAds();
            return;
        }
        Context context = getActivity();
        // With no activity, or if building the loader throws, the chain ends here and insertAds is
        // not reached.
        if (context != null) {
            try {
                new AdLoader.Builder(context, getString(R.string.ad_unit_id))
                        .forNativeAd(nativeAd -> MyPostFragment.this.addNativeAd(index, nativeAd))
                        .withAdListener(new AdListener() {
                            @Override
                            public void onAdFailedToLoad(LoadAdError adError) {
                                loadNativeAd(index + 1);
                            }
                        }).build()
                        .loadAd(AppUtils.getAdRequest());
            } catch (Exception e) {
            }
        }
    }

    /**
     * Copies each Post into a MyPostModel and appends it to items in server order; the list is
     * only shown later, when the ad chain reaches insertAds and showPosts. An empty or null page
     * adds nothing and starts no ad loading.
     */
    private void appendPosts(List<Post> postList) {
        if (postList != null && postList.size() > 0) {
            for (int i = 0; i < postList.size(); i++) {
                MyPostModel postModel = new MyPostModel(postList.get(i).getPostId(),
                        postList.get(i).getPostImage(),
                        postList.get(i).getPostLikeCount(),
                        postList.get(i).getPostDescription(),
                        postList.get(i).getUserId(),
                        postList.get(i).getImageAppUrl(),
                        postList.get(i).getCreatedDate(),
                        postList.get(i).getFullName(),
                        postList.get(i).getUserImage(),
                        postList.get(i).getLiked(),
                        postList.get(i).getReaction(),
                        postList.get(i).getReactionsAll(),
                        postList.get(i).getPostDate(),
                        postList.get(i).getAppName());
                items.add(postModel);
            }
            loadAds();
            appUtils.onPostsLoaded();
        }
    }

    /**
     * Requests one page of the user's posts; listCount is the page index as a string, and each
     * call replaces appUtils with a new instance.
     */
    private void fetchPosts(String uId, String listCount) {
        // The callbacks below call getString and touch views, which needs the fragment to be
        // attached to its activity.
        if (!isAdded()) return;
        appUtils = new AppUtils(getActivity());
        HashMap<String, String> params = new HashMap<>();
        params.put("user_id", uId);
        params.put("list_count", listCount);
        // With an invalid token no request is made: a new token is stored for the next attempt,
        // and the user only sees a toast until they refresh or retry.
        if (AppUtils.isValidToken(AppUtils.token)) {
            appUtils.apiService.GetUserPost(AppUtils.token, params).enqueue(new Callback<PostData>() {
                @Override
                public void onFailure(@NonNull Call<PostData> call, @NonNull Throwable t) {
                    // The network callback may arrive after the fragment has left its activity, so
                    // it returns early.
                    if (!isAdded()) return;
                    try {
                        swipeRefresh.setRefreshing(false);
                        appUtils.showToast(getString(R.string.check_internet));
                        progressLayout.setVisibility(View.GONE);
                    } catch (Exception ignore) {
                    }
                }

                @Override
                public void onResponse(@NonNull Call<PostData> call, @NonNull Response<PostData> response) {
                    if (!isAdded()) return;
                    try {
                        // requireNonNull turns a missing body into an exception, which the catch
                        // below handles; a response code of "1" marks success.
                        if (Objects.requireNonNull(response.body()).getResponseCode().equalsIgnoreCase("1")) {
                            // A success with a null or empty post list ends paging; only a
                            // non-empty list goes on to appendPosts, which clears the spinners
                            // later through showPosts.
                            if (Objects.requireNonNull(response.body()).getPost() != null && !response.body().getPost().isEmpty()) {
                                appendPosts(Objects.requireNonNull(response.body()).getPost());
                                return;
                            }
                            progressLayout.setVisibility(View.GONE);
                            swipeRefresh.setRefreshing(false);
                            if (adapter != null) {
                                // Lets the adapter fire its load-more callback again.
                                adapter.resetLoading();
                            }
                            // itemCount is the list size at the last showPosts call. When it is
                            // above 0, an empty or failed later page leaves the existing list on
                            // screen, and an empty one lets it ask for the next page.
                            if (itemCount > 0) return;
                            showState(stateNoData);
                        } else {
                            progressLayout.setVisibility(View.GONE);
                            swipeRefresh.setRefreshing(false);
                            if (itemCount > 0) return;
                            showState(stateNoData);
                        }
                    } catch (Exception exception) {
                        progressLayout.setVisibility(View.GONE);
                        swipeRefresh.setRefreshing(false);
                        if (itemCount <= 0) {
                            showState(stateNoData);
                        }
                        appUtils.showToast(getString(R.string.something_went_wrong));
                    }
                }
            });
        } else {
            // The new token is only stored; the request is not retried here.
            AppUtils.token = appUtils.generateToken();
            swipeRefresh.setRefreshing(false);
            progressLayout.setVisibility(View.GONE);
            appUtils.showToast(getString(R.string.invalid_request));
        }
    }

    /**
     * Only the no-internet state shows the no-internet panel; the other three known states fall
     * through to the last line, which hides it. The banner is shown with the empty and login
     * panels and hidden with the list and no-internet panels.
     */
    private void showState(int state) {
        if (state == stateList) {
            setBannerVisible(false);
            postList.setVisibility(View.VISIBLE);
            loginFirstLayout.setVisibility(View.GONE);
            noDataLayout.setVisibility(View.GONE);
        } else if (state == stateNoInternet) {
            setBannerVisible(false);
            postList.setVisibility(View.GONE);
            loginFirstLayout.setVisibility(View.GONE);
            noDataLayout.setVisibility(View.GONE);
            noInternetLayout.setVisibility(View.VISIBLE);
            return;
        } else if (state == stateNoData) {
            setBannerVisible(true);
            postList.setVisibility(View.GONE);
            loginFirstLayout.setVisibility(View.GONE);
            noDataLayout.setVisibility(View.VISIBLE);
        } else if (state == stateLoginFirst) {
            setBannerVisible(true);
            postList.setVisibility(View.GONE);
            loginFirstLayout.setVisibility(View.VISIBLE);
            noDataLayout.setVisibility(View.GONE);
        } else {
            return;
        }
        noInternetLayout.setVisibility(View.GONE);
    }

    /**
     * Shows the list when items has entries, otherwise the no-data panel.
     */
    private void showPosts() {
        progressLayout.setVisibility(View.GONE);
        // Recording the size here lets later empty pages keep this list on screen.
        itemCount = items.size();
        if (items.size() > 0) {
            showState(stateList);
            swipeRefresh.setRefreshing(false);

            // The adapter and layout manager are set up once per view. Later pages reuse them and only
            // notify a data change over the same items list.
            if (!adapterReady) {
                adapterReady = true;
                postList.setLayoutManager(new WrapContentLinearLayoutManager(
                        getActivity(), LinearLayoutManager.VERTICAL, false
                ));

                adapter = new PostAdapter(
                        1,
                        getActivity(),
                        items,
                        postList
                );

                postList.setAdapter(adapter);
                // Keeps up to 20 off-screen item views ready for reuse.
                postList.setItemViewCacheSize(20);
                // With no item animator, notifyDataSetChanged redraws rows without change
                // animations.
                postList.setItemAnimator(null);
            }

            if (adapter != null) {
                // One full refresh covers both the first page and appended pages, since the
                // adapter reads items directly.
                adapter.notifyDataSetChanged();
                adapter.resetLoading();
            }

            // adapter is not null here, because the block above creates it whenever adapterReady
            // was false; the listener is set again on each call.
            adapter.setLoadMoreListener(() -> scheduleLoadMore());

        } else {
            showState(stateNoData);
        }
    }

    /**
     * Real ads from nativeAds are added at the end of items, after the page's posts and in load
     * order, and lastAdIndex ends at the new list size. When none loaded, placeholders take their
     * place.
     */
    private void insertAds() {
        if (!AppUtils.isNullOrEmpty(nativeAds)) {
            lastAdIndex = items.size();
            try {
                for (NativeAd ad : nativeAds) {
                    items.add(ad);
                    lastAdIndex = items.size();
                }
            } catch (Exception e) {
            }
            if (nativeAds.size() > 0) {
                totalAds += nativeAds.size();
                nativeAds.clear();
            }
        } else {
            // No native ad loaded: insert placeholder items instead
            for (int i = 0; i < AppConstants.NATIVE_AD_COUNT; i++) {
                // Example with 10 posts, lastAdIndex 0 and a count of 2: the first placeholder
                // goes at index 7 (10 - 3) and lastAdIndex becomes 11; the second sees 11 - 11 =
                // 0, which is below 5, so it is added at the end, giving 12 items. The index is
                // always at least 2, since either condition needs items.size() >= 5.
                if ((lastAdIndex == 0 && items.size() >= 5) || (items.size() - lastAdIndex >= 5)) {
                    items.add(items.size() - 3, AppConstants.AD_ITEM);
                    lastAdIndex = items.size();
                } else {
                    items.add(items.size(), AppConstants.AD_ITEM);
                }
            }
        }
        // After a reload that finds nothing to add, the no-data panel appears only when no list
        // was on screen before.
        if (items.size() > 0) {
            itemCount = items.size();
            showPosts();
        } else {
            swipeRefresh.setRefreshing(false);
            if (itemCount <= 0) {
                showState(stateNoData);
            }
        }
    }

    /**
     * Triggered through scheduleLoadMore; it shows the bottom spinner and moves page forward
     * before the request, and nothing shown here moves it back.
     */
    private void loadNextPage() {
        progressLayout.setVisibility(View.VISIBLE);
        page++;
        UserDetail userDetail = appUtils.getUserDetail();
        if (userDetail != null) {
            fetchPosts(userDetail.uid, String.valueOf(page));
        } else {
            // Without stored user details the next page is requested with user id "0".
            fetchPosts("0", String.valueOf(page));
        }
    }

    private void scheduleLoadMore() {
        // Posting to the RecyclerView runs the load on a later main-thread turn instead of inside
        // the adapter's callback, where changing items could disturb the list while it scrolls or
        // lays out.
        postList.post(this::loadNextPage);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wwjfragment_my_post, container, false);
        appUtils = new AppUtils(getActivity());

        // Registers this fragment as PostAdapter's static delete callback, which leads to
        // onPostDeleted.
        PostAdapter.setDeleteCallback(this);
        postList = view.findViewById(R.id.rv_post_list);
        LinearLayout adContainer = view.findViewById(R.id.banner_container);
        // The banner is built in code and added to the container; its size is set later in
        // setBannerVisible, just before the first load.
        bannerAd = new AdView(requireActivity());
        bannerAd.setAdUnitId(
                getString(R.string.banner_google));
        adContainer.addView(bannerAd);
        swipeRefresh = view.findViewById(R.id.swipe_refresh_layout_all);
        loginFirstLayout = view.findViewById(R.id.rl_login_first);
        Button loginButton = view.findViewById(R.id.bt_login);
        noDataLayout = view.findViewById(R.id.rl_no_data_found);
        noInternetLayout = view.findViewById(R.id.rl_no_internet);
        Button retryButton = view.findViewById(R.id.bt_try_again);
        Button createButton = view.findViewById(R.id.bt_create);
        progressLayout = view.findViewById(R.id.ll_pb);
        // A recreated view has a new list that still needs its layout manager and adapter.
        adapterReady = false;

        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setRefreshing(true);

        // First load: with network and a logged-in user, leftover items and ads from an earlier
        // view are cleared and page 0 is fetched.
        if (appUtils.isNetworkAvailable()) {
            UserDetail userDetail = appUtils.getUserDetail();
            if (userDetail != null) {
                if (items.size() > 0) {
                    AppUtils.destroyNativeAds(items);
                    items.clear();
                }
                if (nativeAds.size() > 0) {
                    nativeAds.clear();
                }
                page = 0;
                lastAdIndex = 0;
                totalAds = 0;
                fetchPosts(userDetail.uid, "0");
            } else {
                swipeRefresh.setRefreshing(false);
                showState(stateLoginFirst);
            }
        } else {
            swipeRefresh.setRefreshing(false);
            showState(stateNoInternet);
        }

        loginButton.setOnClickListener(MyPostFragment.this::onLoginClick);
        createButton.setOnClickListener(MyPostFragment.this::onCreatePostClick);
        retryButton.setOnClickListener(MyPostFragment.this::onRetry);
        return view;
    }

    /**
     * Success step of the ad chain: it keeps the ad and asks for the next one.
     */
    private void addNativeAd(int index, NativeAd nativeAd) {
        nativeAds.add(nativeAd);
        loadNativeAd(index + 1);
    }

    private void onLoginClick(View view) {
        startActivity(new Intent(getActivity(), WwjLoginActivity.class));
    }

    /**
     * Needs a logged-in user and a host that is a WwjPostActivity; it clicks that activity's
     * addPostImage view, and any failure there, such as a different host, shows a toast.
     */
    private void onCreatePostClick(View view) {
        UserDetail userDetail = appUtils.getUserDetail();
        if (userDetail != null) {
            try {
                ((WwjPostActivity) requireActivity()).addPostImage.performClick();
            } catch (Exception e) {
                appUtils.showToast(this.getString(R.string.something_went_wrong));
            }
        } else {
            startActivity(new Intent(getActivity(), WwjLoginActivity.class));
        }
    }

    /**
     * After a delete the whole list is reloaded from page 0; because itemCount is reset too, an
     * empty result shows the no-data panel instead of the old list.
     */
    @Override
    public void onPostDeleted() {
        if (appUtils.isNetworkAvailable()) {
            swipeRefresh.setRefreshing(true);
            UserDetail userDetail = appUtils.getUserDetail();
            if (items.size() > 0) {
                AppUtils.destroyNativeAds(items);
                items.clear();
            }
            if (nativeAds.size() > 0) {
                nativeAds.clear();
            }
            page = 0;
            lastAdIndex = 0;
            totalAds = 0;
            itemCount = 0;
            if (userDetail != null) {
                fetchPosts(userDetail.uid, "0");
            } else {
                swipeRefresh.setRefreshing(false);
                showState(stateLoginFirst);
            }
        } else {
            swipeRefresh.setRefreshing(false);
            showState(stateNoInternet);
        }
    }

    /**
     * Destroys the banner when the fragment is destroyed; exceptions thrown here are swallowed.
     */
    @Override
    public void onDestroy() {
        try {
            if (bannerAd != null) {
                bannerAd.destroy();
            }
            super.onDestroy();
        } catch (Exception ignored) {
        }
    }

    /**
     * Pauses the banner while the fragment is paused, matched by resume in onResume.
     */
    @Override
    public void onPause() {
        if (bannerAd != null) {
            bannerAd.pause();
        }
        super.onPause();
    }

    /**
     * Pull-to-refresh reload from page 0, and it also resets itemCount.
     */
    @Override
    public void onRefresh() {
        if (appUtils.isNetworkAvailable()) {
            swipeRefresh.setRefreshing(true);
            UserDetail userDetail = appUtils.getUserDetail();
            if (items.size() > 0) {
                AppUtils.destroyNativeAds(items);
                items.clear();
            }
            if (nativeAds.size() > 0) {
                nativeAds.clear();
            }
            if (adapter != null) {
                // The adapter is notified right after items is cleared, so it stops showing rows
                // whose data is gone while the new request runs.
                adapter.notifyDataSetChanged();
            }
            page = 0;
            lastAdIndex = 0;
            totalAds = 0;
            itemCount = 0;
            if (userDetail != null) {
                fetchPosts(userDetail.uid, "0");
            } else {
                swipeRefresh.setRefreshing(false);
                showState(stateLoginFirst);
            }
        } else {
            swipeRefresh.setRefreshing(false);
            showState(stateNoInternet);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (bannerAd != null) {
            bannerAd.resume();
        }
    }
}
