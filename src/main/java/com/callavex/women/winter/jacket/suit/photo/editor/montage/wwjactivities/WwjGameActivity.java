/*
 * Shows the page at the game_url config value in a WebView with JavaScript on, and lets Back step
 * through the page history before it leaves the screen.
 */
package com.callavex.women.winter.jacket.suit.photo.editor.montage.wwjactivities;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.callavex.women.winter.jacket.suit.photo.editor.montage.R;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.utils.AppUtils;

/**
 * The game the home screen's third card opens when the privacy policy is off: the game page at
 * the config value game_url, in a WebView.
 */
public class WwjGameActivity extends AppCompatActivity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wwjactivity_game);
        webView = findViewById(R.id.webViewGame);
        webView.getSettings().setJavaScriptEnabled(true);
        // With a WebViewClient set, links followed inside the page load in this WebView instead of
        // being handed to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(AppUtils.getConfigValue("game_url"));
    }

    @Override
    public void onBackPressed() {
        // Back goes back a page while there is page history, and closes the screen only from the
        // first page.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
