package com.valrelor.beat.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valrelor.beat.R;

/**
 * Opens a web page inside the app (landing "open" links and ad landings). An ad landing keeps
 * the radio session and ad id it came from, and shows the ad label as its title.
 */
public class InternalWebviewActivity extends BeatActivity {
    private static final String TAG = "beat.webview";

    private WebView webView;

    public static Intent getWebOpenIntent(Context context, String url, boolean fromAd) {
        return getWebOpenIntent(context, url, null, null, fromAd);
    }

    public static Intent getWebOpenIntent(Context context, String url, String radioSessionId, String adId, boolean fromAd) {
        Intent intent = new Intent(context, InternalWebviewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("radio_session_id", radioSessionId);
        intent.putExtra("ad_id", adId);
        intent.putExtra("from_ad", fromAd);
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_internal_webview);

        String url = getIntent().getStringExtra("url");
        final boolean fromAd = getIntent().getBooleanExtra("from_ad", false);
        if (TextUtils.isEmpty(url)) {
            finish();
            return;
        }
        if (fromAd) {
            Log.d(TAG, "ad landing " + getIntent().getStringExtra("ad_id")
                    + " session " + getIntent().getStringExtra("radio_session_id"));
        }

        final TextView title = (TextView) findViewById(R.id.txt_title);
        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        if (fromAd) {
            title.setText(R.string.advertisement);
        }
        findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        webView = (WebView) findViewById(R.id.web_view);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // web pages stay inside; other schemes (market, intent, tel ...) go to their apps
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    return false;
                }
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception e) {
                    Log.w(TAG, "no app for " + url, e);
                }
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String pageTitle) {
                if (!fromAd) {
                    title.setText(pageTitle);
                }
            }
        });
        webView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }
}
