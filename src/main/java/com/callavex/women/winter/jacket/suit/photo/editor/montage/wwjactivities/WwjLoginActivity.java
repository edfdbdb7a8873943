/*
 * A tap on the sign-in button signs in with the typed name, checks the static request token, then
 * posts social_id and full_name to AddUser. Only a response whose code is "1" replaces the stored
 * user and closes the screen. Every other outcome shows a toast and leaves the screen open.
 */
package com.callavex.women.winter.jacket.suit.photo.editor.montage.wwjactivities;

import android.os.Bundle;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.callavex.women.winter.jacket.suit.photo.editor.montage.R;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.utils.AppUtils;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.wwjmodels.ResponseCodeModel;
import com.orm.SugarRecord;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import stubsignin.SignInClient;
import wwjdbmodel.UserDetail;

/**
 * Signs the user in (through the sign-in stand-in), registers them with the posts server and
 * stores them as the one UserDetail: uid from the server, social_id from the sign-in, uploads "0".
 */
public class WwjLoginActivity extends AppCompatActivity {

    private AppUtils appUtils;
    private EditText nameInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wwjactivity_login);
        appUtils = new AppUtils(this);
        appUtils.logScreen("Login Activity");
        nameInput = findViewById(R.id.et_name);
        findViewById(R.id.bt_sign_in).setOnClickListener(v -> signIn());
    }

    private void signIn() {
        // A null account is treated as a missing name and nothing is sent.
        SignInClient.Account account = SignInClient.signIn(nameInput.getText().toString());
        if (account == null) {
            appUtils.showToast(getString(R.string.enter_your_name));
            return;
        }
        // An invalid token is replaced and the tap ends with a toast; the user must tap again, and
        // the next attempt sends the new token.
        if (!AppUtils.isValidToken(AppUtils.token)) {
            AppUtils.token = appUtils.generateToken();
            appUtils.showToast(getString(R.string.invalid_request));
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("social_id", account.id);
        params.put("full_name", account.displayName);
        appUtils.showLoading(getString(R.string.please_wait));
        // enqueue runs the request in the background, and Retrofit on Android delivers both
        // callbacks on the main thread, where the views can be touched.
        appUtils.apiService.AddUser(AppUtils.token, params).enqueue(new Callback<ResponseCodeModel>() {
            @Override
            public void onFailure(@NonNull Call<ResponseCodeModel> call, @NonNull Throwable t) {
                appUtils.hideLoading();
                appUtils.showToast(getString(R.string.check_internet));
            }

            @Override
            public void onResponse(@NonNull Call<ResponseCodeModel> call, @NonNull Response<ResponseCodeModel> response) {
                appUtils.hideLoading();
                ResponseCodeModel body = response.body();
                // Comparing from the constant side keeps a null response code from throwing; any
                // code other than "1" shows the server's message.
                if (body == null || !"1".equals(body.getResponseCode())) {
                    appUtils.showToast(body == null ? getString(R.string.something_went_wrong) : body.getResponseMsg());
                    return;
                }
                // Deleting every row before saving keeps at most one UserDetail; on success the
                // response message is stored as the uid, with the upload count starting at "0".
                SugarRecord.deleteAll(UserDetail.class);
                new UserDetail(body.getResponseMsg(), account.id, "0").save();
                appUtils.showToast(getString(R.string.signed_in));
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Hides the indicator if the screen closes while a request is still pending.
        appUtils.hideLoading();
        super.onDestroy();
    }
}
