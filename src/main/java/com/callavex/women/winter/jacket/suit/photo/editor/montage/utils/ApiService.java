/*
 * A Retrofit interface in which each method maps to a path under the Retrofit instance's base URL
 * and returns a Call for the caller to enqueue or execute. Most endpoints are form-encoded POSTs
 * that take their fields from a HashMap, so the field names are strings the caller chooses.
 * upload_post is multipart and art_effects is a GET.
 */
package com.callavex.women.winter.jacket.suit.photo.editor.montage.utils;

import com.callavex.women.winter.jacket.suit.photo.editor.montage.wwjmodels.ArtEffectsData;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.wwjmodels.PostData;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.wwjmodels.ResponseCodeModel;

import java.util.HashMap;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

/**
 * The posts server's API (AppUtils.apiService). Each post request carries AppUtils.token in the
 * Authorization header; the server refuses it when the token is missing, forged or expired.
 */
public interface ApiService {

    /**
     * The token is a parameter of each call, so every caller must pass it itself.
     */
    @FormUrlEncoded
    @POST("add_user")
    Call<ResponseCodeModel> AddUser(@Header("Authorization") String token, @FieldMap HashMap<String, String> params);

    /**
     * GetPost and GetUserPost share the PostData response; which posts come back depends on the
     * fields sent.
     */
    @FormUrlEncoded
    @POST("get_post")
    Call<PostData> GetPost(@Header("Authorization") String token, @FieldMap HashMap<String, String> params);

    @FormUrlEncoded
    @POST("get_user_post")
    Call<PostData> GetUserPost(@Header("Authorization") String token, @FieldMap HashMap<String, String> params);

    @FormUrlEncoded
    @POST("add_remove_likes")
    Call<ResponseCodeModel> AddRemoveLikes(@Header("Authorization") String token, @FieldMap HashMap<String, String> params);

    @FormUrlEncoded
    @POST("delete_post")
    Call<ResponseCodeModel> DeletePost(@Header("Authorization") String token, @FieldMap HashMap<String, String> params);

    @FormUrlEncoded
    @POST("add_reported_post")
    Call<ResponseCodeModel> addReportedPost(@Header("Authorization") String token, @FieldMap HashMap<String, String> params);

    @FormUrlEncoded
    @POST("add_post")
    Call<ResponseCodeModel> AddPost(@Header("Authorization") String token, @FieldMap HashMap<String, String> params);

    /**
     * uid goes as a text part named "uid". The file part takes its name and filename from how the
     * caller built the MultipartBody.Part.
     */
    @Multipart
    @POST("upload_post")
    Call<ResponseCodeModel> uploadPost(@Header("Authorization") String token, @Part("uid") RequestBody uid,
                                       @Part MultipartBody.Part file);

    /**
     * The only call here without an Authorization header; its key goes in the query string.
     */
    @GET("art_effects")
    Call<ArtEffectsData> GetArtEffects(@Query("api_key") String apiKey);
}
