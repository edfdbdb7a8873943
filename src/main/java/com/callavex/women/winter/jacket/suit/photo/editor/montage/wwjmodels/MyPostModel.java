/*
 * Holds one post for a posts list as an immutable copy of a server Post, with every field final
 * and set once by the constructor. Callers read it through plain getters, and liked stays an int,
 * as it is on the server.
 */
package com.callavex.women.winter.jacket.suit.photo.editor.montage.wwjmodels;

/**
 * One post row of the posts lists, made from a server Post.
 */
public class MyPostModel {
    private final String postId;
    private final String postImage;
    /**
     * The like count stays text, as the server sends it, so any arithmetic on it needs parsing
     * first.
     */
    private final String postLikeCount;
    private final String postDescription;
    private final String userId;
    private final String imageAppUrl;
    private final String createdDate;
    private final String fullName;
    private final String userImage;
    private final int liked;
    private final String reaction;
    private final String reactionsAll;
    private final String postDate;
    private final String appName;

    /**
     * Takes the fourteen values in the order Post declares them; thirteen are Strings, so two
     * swapped arguments still compile and silently land in the wrong fields.
     */
    public MyPostModel(String postId, String postImage, String postLikeCount, String postDescription,
                       String userId, String imageAppUrl, String createdDate, String fullName,
                       String userImage, int liked, String reaction, String reactionsAll,
                       String postDate, String appName) {
        this.postId = postId;
        this.postImage = postImage;
        this.postLikeCount = postLikeCount;
        this.postDescription = postDescription;
        this.userId = userId;
        this.imageAppUrl = imageAppUrl;
        this.createdDate = createdDate;
        this.fullName = fullName;
        this.userImage = userImage;
        this.liked = liked;
        this.reaction = reaction;
        this.reactionsAll = reactionsAll;
        this.postDate = postDate;
        this.appName = appName;
    }

    public String getPostId() { return postId; }
    public String getPostImage() { return postImage; }
    public String getPostLikeCount() { return postLikeCount; }
    public String getPostDescription() { return postDescription; }
    public String getUserId() { return userId; }
    public String getImageAppUrl() { return imageAppUrl; }
    public String getFullName() { return fullName; }
    public String getUserImage() { return userImage; }
    public int getLiked() { return liked; }
    public String getPostDate() { return postDate; }
    public String getAppName() { return appName; }
}
