/*
 * Carries a page of posts plus the inherited response code and message; callers must check the
 * list for null.
 */
package com.callavex.women.winter.jacket.suit.photo.editor.montage.wwjmodels;

import java.util.List;

/**
 * A page of posts from the posts server; post is absent when the page is empty.
 */
public class PostData extends ResponseCodeModel {
    private List<Post> post;

    public List<Post> getPost() {
        return post;
    }
}
