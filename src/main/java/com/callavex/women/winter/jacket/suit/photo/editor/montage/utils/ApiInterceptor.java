/*
 * An OkHttp interceptor that copies each outgoing request, sets the api_key header to
 * AppUtils.apiKey (replacing any earlier value) and passes the copy on. The key is read on every
 * request.
 */
package com.callavex.women.winter.jacket.suit.photo.editor.montage.utils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Puts the app's API key on every art server request; the server refuses requests without it.
 */
public class ApiInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        return chain.proceed(chain.request().newBuilder()
                .header("api_key", AppUtils.apiKey)
                .build());
    }
}
