package com.callavex.women.winter.jacket.suit.photo.editor.montage.utils;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.wwjmodels.ArtModel;

import h.d0;
import h.g0;
import h.j0;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Posts a form built from ArtModel name/value pairs and parses the reply as JSON.
 */
public class ArtApiClient {
    private final d0 httpClient;

    public ArtApiClient() {
        httpClient = new d0.b_2()
                .a(new ApiInterceptor())
                .e(45L, TimeUnit.SECONDS)
                .g(45L, TimeUnit.SECONDS)
                .f(45L, TimeUnit.SECONDS)
                .b();
    }

    /**
     * Adds one form field per ArtModel in list order, and sends duplicate names as separate
     * fields. Throws a NullPointerException if the response has no body.
     */
    private String postForm(String url, ArrayList<ArtModel> artData) throws IOException {

        h.w.a bodyBuilder = new h.w.a();
        for (int i = 0; i < artData.size(); i++) {
            bodyBuilder.a(artData.get(i).getArtName(), artData.get(i).getArtValue());
        }

        h.w formBody = bodyBuilder.c();

        g0 request = new g0.a()
                .i(url)
                .f(formBody)
                .a();

        j0 responseBody = FirebasePerfOkHttpClient.execute(httpClient.a(request)).b();
        Objects.requireNonNull(responseBody);
        return responseBody.K();

    }

    /**
     * Escapes quotes in each value in place, so the caller's list is changed, and a second call
     * escapes again. Returns null on any network or JSON failure.
     */
    public JSONObject requestArtJson(String url, ArrayList<ArtModel> artData) {
        for (int i = 0; i < artData.size(); i++) {
            try {
                String sanitizedValue = artData.get(i).getArtValue().replace("\"", "\\\"").replace("'", "\\'");
                artData.get(i).setArtValue(sanitizedValue);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            String response = new ArtApiClient().postForm(url, artData);
            JSONObject jObject = new JSONObject(response);
            return jObject;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
