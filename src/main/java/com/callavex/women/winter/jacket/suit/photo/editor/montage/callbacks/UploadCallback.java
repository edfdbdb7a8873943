/*
 * A one-method callback the upload screen calls after the server takes a post.
 */
package com.callavex.women.winter.jacket.suit.photo.editor.montage.callbacks;

/**
 * Told by the upload screen when a post has been added on the server.
 */
public interface UploadCallback {
    void onPostUploaded();
}
