/*
 * Types a row of the All posts list apart from My posts while reusing every field and getter of
 * MyPostModel; it adds no state of its own.
 */
package com.callavex.women.winter.jacket.suit.photo.editor.montage.wwjmodels;

/**
 * One row of the All posts list: the same fields as a My posts row.
 */
public class WwjAllPostModel extends MyPostModel {

    public WwjAllPostModel(String postId, String postImage, String postLikeCount, String postDescription,
                           String userId, String imageAppUrl, String createdDate, String fullName,
                           String userImage, int liked, String reaction, String reactionsAll,
                           String postDate, String appName) {
        // Forwards all fourteen values in the parent's order, so any parameter change in
        // MyPostModel must be mirrored here.
        super(postId, postImage, postLikeCount, postDescription, userId, imageAppUrl, createdDate,
                fullName, userImage, liked, reaction, reactionsAll, postDate, appName);
    }
}
