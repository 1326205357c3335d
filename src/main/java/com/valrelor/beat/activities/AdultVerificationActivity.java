package com.valrelor.beat.activities;

import android.annotation.TargetApi;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valrelor.beat.R;
import com.valrelor.beat.api.services.UserService;
import com.valrelor.beat.api.services.session.IAuthProvider;
import com.valrelor.beat.api.services.session.SessionBuilder;
import com.valrelor.beat.provider.contents.UserContent;
import com.valrelor.beat.provider.resolvers.BaseResolver;
import com.valrelor.beat.provider.resolvers.UserResolver;
import com.valrelor.beat.utils.BeatUtil;
import com.valrelor.beat.utils.UrlResolver;
import com.valrelor.beat.widgets.BeatToastDialog;
import com.valrelor.beat.widgets.TitleView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class AdultVerificationActivity extends BeatActivity {

    private WebView webView;
    private TitleView titleView;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onCreate(Bundle savedInstance) {
        setContentView(R.layout.activity_adult_verification);
        // Paired with the reverse slide in finish(), so every exit path animates back the way it
        // came.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        webView = (WebView) findViewById(R.id.adult_webview);
        titleView = (TitleView) findViewById(R.id.verification_title_view);
        titleView.setTitleText(R.string.beat_adult_verification);
        titleView.setDrawerButtonBack();
        titleView.observers.add(new TitleView.Event() {
            @Override
            public void onDrawerButtonClicked() {
                // Title bar back counts as cancelling, the same as the hardware back key when the
                // page has no history left.
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        UrlResolver res = new UrlResolver(this, "idents");
        final IAuthProvider authProvider = SessionBuilder.defaultBuilder().authProvider;
        Map<String, Object> xsoParams = new HashMap<String, Object>();
        xsoParams.put("access_token", authProvider.getToken());
        StringBuilder postDataBuilder = new StringBuilder();
        try {
            // The redirect target is the idents request URL plus platform=android, URL-encoded as
            // UTF-8 and sent as the POST body field redirect_url.
            String postData = res.getAbsoluteServiceUrl("request") + "?platform=android";
            postDataBuilder.append("redirect_url=").append(URLEncoder.encode(postData, "utf-8"));
        } catch (UnsupportedEncodingException e) {
            // ignore
        }

        // Only the scheme, host and port of this URL are used, to decide which links get the token
        // appended.
        final Uri serviceUri = Uri.parse(res.getAbsoluteServiceUrl("request"));
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    if (url.startsWith("bpc://ident/result")) {
                        AdultVerificationActivity.this.finishAccepted(url);
                    }
                } else if (!isServiceUrl(serviceUri, url)) {
                    view.loadUrl(url);
                } else {
                    StringBuilder urlBuilder = new StringBuilder(url);
                    urlBuilder.append(url.contains("?") ? "&" : "?").append("access_token=")
                            .append(authProvider.getToken())
                            .append("&platform=android");
                    view.loadUrl(urlBuilder.toString());
                }

                // Returning true for every URL means the WebView never navigates by itself; each
                // load above is issued explicitly.
                return true;
            }
        });

        UrlResolver res2 = new UrlResolver(this, "users");
        String targetUrl = res2.getAbsoluteServiceUrl("_xso", xsoParams, new Object[0]);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setJavaScriptEnabled(true);
        // Mixed-content mode exists only from Lollipop, hence this check and the TargetApi
        // annotation on onCreate.
        if (BeatUtil.isLollipopCompatibility()) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        // The redirect_url form body goes out as POST data to the token-bearing _xso URL.
        webView.postUrl(targetUrl, postDataBuilder.toString().getBytes());
        super.onCreate(savedInstance);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks web history first; only when there is none does it cancel and close.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    if (webView != null && webView.canGoBack()) {
                        webView.goBack();
                    } else {
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                    return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Same-origin test: scheme and host compared case-insensitively, ports equal; http and https
     * differ, and an explicit :443 differs from an absent port, which Uri reports as -1.
     */
    private static boolean isServiceUrl(Uri serviceUri, String url) {
        Uri uri = Uri.parse(url);
        return uri.getScheme() != null && uri.getScheme().equalsIgnoreCase(serviceUri.getScheme())
                && uri.getHost() != null && uri.getHost().equalsIgnoreCase(serviceUri.getHost())
                && uri.getPort() == serviceUri.getPort();
    }

    private void finishAccepted(String url) {
        boolean isAccepted = url.contains("success");
        if (isAccepted) {
            BeatToastDialog.showToast(getString(R.string.adult_verification_success));
        } else {
            BeatToastDialog.showError(getString(R.string.adult_verification_canceled));
        }
        // Set at once from the page result, then overwritten from the server's parental advisory
        // value if the user refresh succeeds; on error the page result stands.
        UserService.setNeedVerification(!isAccepted);
        final UserResolver userResolver = UserResolver.i(this);
        userResolver.refreshCurrentUser(new BaseResolver.AlbumListWithTotalCountResultHandler() {
            @Override
            public void onSuccess(Object obj) {
                UserContent userContent = (UserContent) obj;
                UserService.setNeedVerification(!userContent.getParentalAdvisory());
            }

            @Override
            public void onError(Throwable e) {
            }
        });
        // Finishes without waiting for the refresh, so the result code reflects only the page
        // outcome.
        setResult(isAccepted ? RESULT_OK : RESULT_CANCELED);
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish() so the slide-back replaces the default exit animation.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

}
