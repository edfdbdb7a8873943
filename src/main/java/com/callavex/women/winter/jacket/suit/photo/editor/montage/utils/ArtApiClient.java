/*
 * Sends form-encoded POST requests built from a list of ArtModel name/value pairs and parses the
 * reply body as a JSON object. requestArtJson escapes quotes in each value in place, then calls
 * postForm. postForm runs the call synchronously on an OkHttp client that has an ApiInterceptor
 * and 45-second connect, write and read timeouts. Any failure while posting or parsing is logged
 * and turned into a null result.
 */
package com.callavex.women.winter.jacket.suit.photo.editor.montage.utils;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.wwjmodels.ArtModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

public class ArtApiClient {
    private final OkHttpClient httpClient;

    public ArtApiClient() {
        httpClient = new OkHttpClient.Builder()
                .addInterceptor(new ApiInterceptor())
                .connectTimeout(45L, TimeUnit.SECONDS)
                .writeTimeout(45L, TimeUnit.SECONDS)
                .readTimeout(45L, TimeUnit.SECONDS)
                .build();
    }

    private String postForm(String url, ArrayList<ArtModel> artData) throws IOException {

        FormBody.Builder bodyBuilder = new FormBody.Builder();
        for (int i = 0; i < artData.size(); i++) {
            bodyBuilder.add(artData.get(i).getArtName(), artData.get(i).getArtValue());
        }

        FormBody formBody = bodyBuilder.build();

        Request request = new Request.Builder()
                .url(url)
                .post(formBody)
                .build();

        // The call goes through Firebase Performance monitoring and blocks the calling thread
        // until the response arrives. A missing body makes requireNonNull throw
        // NullPointerException.
        ResponseBody responseBody = FirebasePerfOkHttpClient.execute(httpClient.newCall(request)).body();
        Objects.requireNonNull(responseBody);
        return responseBody.string();

    }

    public JSONObject requestArtJson(String url, ArrayList<ArtModel> artData) {
        for (int i = 0; i < artData.size(); i++) {
            try {
                // Double quotes become \" and single quotes become \', so it's becomes it\'s. The
                // caller's ArtModel objects are changed in place. A null value throws inside the
                // try, so that entry is only logged and skipped.
                String sanitizedValue = artData.get(i).getArtValue().replace("\"", "\\\"").replace("'", "\\'");
                artData.get(i).setArtValue(sanitizedValue);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            String response = new ArtApiClient().postForm(url, artData);
            return new JSONObject(response);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
