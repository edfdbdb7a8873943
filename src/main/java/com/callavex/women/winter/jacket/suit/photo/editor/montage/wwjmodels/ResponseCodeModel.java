/*
 * Holds a posts-server reply's code and message as text; AddUser and uploadPost return their
 * result, a user id or a file name, in the message.
 */
package com.callavex.women.winter.jacket.suit.photo.editor.montage.wwjmodels;

/**
 * The posts server's answer: responseCode "1" for success, other codes with responseMsg telling why.
 */
public class ResponseCodeModel {
    private String responseCode;
    private String responseMsg;

    public String getResponseCode() {
        return responseCode;
    }

    public String getResponseMsg() {
        return responseMsg;
    }
}
