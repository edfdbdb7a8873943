/*
 * Maps one post from the posts server's JSON. Gson fills the private fields by reflection, taking
 * each key from its @SerializedName annotation rather than from the field name. Only getters are
 * offered, so a Post is read once it is parsed and then copied into the list models.
 */
package com.callavex.women.winter.jacket.suit.photo.editor.montage.wwjmodels;

import com.google.gson.annotations.SerializedName;

/**
 * One post as the posts server lists it; liked is 1 when the asking user likes it.
 */
public class Post {
    @SerializedName("post_id") private String postId;
    @SerializedName("post_image") private String postImage;
    @SerializedName("post_like_count") private String postLikeCount;
    @SerializedName("post_description") private String postDescription;
    @SerializedName("user_id") private String userId;
    /**
     * The JSON key is post_app_url while the field is imageAppUrl, so renaming either side alone
     * breaks the mapping.
     */
    @SerializedName("post_app_url") private String imageAppUrl;
    @SerializedName("created_date") private String createdDate;
    @SerializedName("full_name") private String fullName;
    @SerializedName("user_image") private String userImage;
    /**
     * A reply without the liked key leaves this at Java's default of 0.
     */
    @SerializedName("liked") private int liked;
    @SerializedName("reaction") private String reaction;
    @SerializedName("reactions_all") private String reactionsAll;
    @SerializedName("post_date") private String postDate;
    @SerializedName("app_name") private String appName;

    public String getPostId() { return postId; }
    public String getPostImage() { return postImage; }
    public String getPostLikeCount() { return postLikeCount; }
    public String getPostDescription() { return postDescription; }
    public String getUserId() { return userId; }
    public String getImageAppUrl() { return imageAppUrl; }
    public String getCreatedDate() { return createdDate; }
    public String getFullName() { return fullName; }
    public String getUserImage() { return userImage; }
    public int getLiked() { return liked; }
    public String getReaction() { return reaction; }
    public String getReactionsAll() { return reactionsAll; }
    public String getPostDate() { return postDate; }
    public String getAppName() { return appName; }
}
