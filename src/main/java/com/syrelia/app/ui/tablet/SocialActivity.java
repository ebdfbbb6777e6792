/*
 * Shows the page from the "url" extra in a JavaScript-enabled WebView and watches navigations for
 * a redirect to a fixed callback address. When that redirect arrives, it extracts the
 * oauth_verifier value, returns it as the "token" extra with RESULT_OK, and closes; every other
 * URL is loaded in the same WebView.
 */
package com.syrelia.app.ui.tablet;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syrelia.app.R;
import com.syrelia.app.utils.LogUtils;

public class SocialActivity extends Activity {
    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_web);
        mWebView = (WebView) findViewById(R.id.web);
        mWebView.getSettings().setSupportZoom(true);
        mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_INSET);
        mWebView.setScrollbarFadingEnabled(true);
        mWebView.getSettings().setLoadsImagesAutomatically(true);
        mWebView.getSettings().setJavaScriptEnabled(true);

        mWebView.setWebViewClient(new MyWebViewClient());

        String url = getIntent().getStringExtra("url");
        mWebView.loadUrl(url);
    }

    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            LogUtils.LOGE("URL Redirect", "URL: " + url);
            if (url.startsWith("http://www.bookapp.example")) {
                // The text after the prefix is split on "&" into name=value pieces; e.g. prefix +
                // "/cb?oauth_token=a&oauth_verifier=b" yields pieces "/cb?oauth_token=a" and
                // "oauth_verifier=b", so code becomes "b".
                String params = url.split("http://www.bookapp.example")[1];
                String[] keys = params.split("&");
                if (keys == null) {
                    return false;
                }
                // Stays empty if no verifier piece matches, and the result is still RESULT_OK with
                // an empty token.
                String code = "";

                for (String key : keys) {
                    String[] keyVal = key.split("=", -1);
                    if ("oauth_verifier".equals(keyVal[0])) {
                        code = keyVal[1];
                    }
                }
                Intent data = new Intent();
                data.putExtra("token", code);
                // When embedded in a parent activity, the result is set on the parent instead.
                if (getParent() == null) {
                    setResult(Activity.RESULT_OK, data);
                } else {
                    getParent().setResult(Activity.RESULT_OK, data);
                }

                finish();
                return false;
            } else {
                // The page is loaded here, and returning true keeps the WebView from also handling
                // the same navigation.
                view.loadUrl(url);
            }
            return true;
        }
    }
}
