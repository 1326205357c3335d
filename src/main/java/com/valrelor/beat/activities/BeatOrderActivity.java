package com.valrelor.beat.activities;



import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.vending.billing.utils.IabHelper;
import com.android.vending.billing.utils.IabHelper$1;
import com.android.vending.billing.utils.IabResult;
import com.android.vending.billing.utils.Purchase;
import com.valrelor.beat.BeatApp;
import com.valrelor.beat.R;
import com.valrelor.beat.api.services.RightsService;
import com.valrelor.beat.api.services.SyncPlayService;
import com.valrelor.beat.api.services.session.IAuthProvider;
import com.valrelor.beat.api.services.session.SessionBuilder;
import com.valrelor.beat.helpers.BeatSchemeHelper;
import com.valrelor.beat.net.Request;
import com.valrelor.beat.provider.contents.UserContent;
import com.valrelor.beat.provider.resolvers.MixResolver;
import com.valrelor.beat.provider.resolvers.TrackResolver;
import com.valrelor.beat.provider.resolvers.UserResolver;
import com.valrelor.beat.utils.BeatUtil;
import com.valrelor.beat.utils.CollectionUtil;
import com.valrelor.beat.utils.KakaoLink;
import com.valrelor.beat.utils.UrlResolver;
import com.valrelor.beat.widgets.BeatAlertDialog;
import com.valrelor.beat.widgets.BeatProgressDialog;
import com.valrelor.beat.widgets.BeatToastDialog;
import com.valrelor.beat.widgets.toolbar.TitleToolbar;

import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BeatOrderActivity extends BeatActivity {

    static final String TAG = "beat.order";

    /**
     * Product ids the purchase flow accepts. PurchaseFinishedListener rejects a successful
     * purchase whose sku is missing here, and InventoryRestoreListener consumes owned purchases
     * only for the skus listed here.
     */
    static final List<String> BEAT_SKU_LIST = new ArrayList<>();
    static {
        BEAT_SKU_LIST.add("com.valrelor.beat.iab.heart250");
        BEAT_SKU_LIST.add("com.valrelor.beat.iab.crew.month");
        BEAT_SKU_LIST.add("com.valrelor.beat.iab.crew.year");
        BEAT_SKU_LIST.add("com.valrelor.beat.iab.download100");
        BEAT_SKU_LIST.add("com.valrelor.beat.iab.download30");
        BEAT_SKU_LIST.add("com.valrelor.beat.iab.track.single");
    }

    /**
     * These are intent actions, not URI schemes. onCreate compares getAction() with each one to
     * choose the order page and title, and an action that matches none of them fails the order.
     */
    private static final String ORDER_VOUCHER_SCHEME = "com.valrelor.beat.activities.order.voucher";
    private static final String ORDER_GIFT_VOUCHER_SCHEME = "com.valrelor.beat.activities.order.gift.voucher";
    private static final String ORDER_GIFT_MIX_SCHEME = "com.valrelor.beat.activities.order.gift.mix";
    private static final String ORDER_GIFT_TRACK_SCHEME = "com.valrelor.beat.activities.order.gift.track";
    private static final String ORDER_TRACK_SCHEME = "com.valrelor.beat.activities.order.track";
    private static final String ORDER_ALBUM_SCHEME = "com.valrelor.beat.activities.order.album";
    private static final String ORDER_MIX_SCHEME = "com.valrelor.beat.activities.order.mix";

    private static final String INTENT_MODE = "mode";
    private static final String INTENT_ITEM = "item";

    /**
     * Values the factory methods store under INTENT_MODE: track selection orders use
     * MODE_SELECT_PLAY and gift orders use MODE_SHUFFLE_PLAY.
     */
    private static final int MODE_SHUFFLE_PLAY = 0;
    private static final int MODE_SELECT_PLAY = 1;

    /**
     * Checked gift first, then voucher, to choose dialog titles and success toasts here and in the
     * callback classes. modeVoucherOrder also picks the failure text in finishWithFailed and stops
     * onActivityResult from reloading the page after the voucher status screen. These fields are
     * package-private so the callbacks can read them.
     */
    boolean modeGiftOrder = false;
    boolean modeVoucherOrder = false;
    /**
     * Page-loading dialog. The purchase and track-buying paths create their own dialogs, and their
     * success handlers dismiss this one as well.
     */
    BeatProgressDialog progressDialog;
    IabHelper iabHelper;
    /**
     * Set to true only by the billing setup listener after a successful bind. Until then the
     * /request/iab/ path and PurchaseStartCallback refuse to start a purchase.
     */
    boolean iabEnabled = false;
    private TitleToolbar titleToolbar;
    private WebView webView;
    /**
     * Resolver for the "rights" service. It is created in onCreate before any page loads, and the
     * purchase "buy" action uses it to build absolute order URLs.
     */
    private UrlResolver urlResolver;

    /**
     * Shows the loading dialog only when a window exists, the dialog is not already up and the
     * activity is not finishing. A late progress event therefore does not open a dialog over an
     * activity that is closing.
     */
    private Runnable onLoadingRunnable = new Runnable() {
        @Override
        public final void run() {
            if(getWindow() != null && progressDialog != null && !progressDialog.isShowing() && !isFinishing()) {
                progressDialog.show();
            }
        }
    };

    @SuppressLint("SetJavaScriptEnabled")
    @TargetApi(21)
    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        SyncPlayService.clearPointCache();

        // Without an auth provider there is no token for the _xso login, so the order fails before
        // any layout exists. progressDialog is still null at this point, and finishWithFailed
        // checks for that.
        final IAuthProvider authProvider = SessionBuilder.defaultBuilder().authProvider;
        if (authProvider == null) {
            finishWithFailed();
            return;
        }

        // Turns off the enter animation. The finish override below does the same on exit.
        overridePendingTransition(0, 0);

        Window window = getWindow();
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // requestFeature must run before setContentView, because the framework throws once content
        // has been set.
        window.requestFeature(Window.FEATURE_PROGRESS);
        setContentView(R.layout.activity_beat_order);

        progressDialog = new BeatProgressDialog(this);
        progressDialog.setCancelable(true);

        titleToolbar = (TitleToolbar)findViewById(R.id.title_toolbar);
        titleToolbar.hideSearchButton();
        // Default title. The action branches further down replace it with a title that fits the
        // order kind.
        setTitle(R.string.menu_order_voucher);

        webView = (WebView)findViewById(R.id.order_web_view);
        webView.setVerticalScrollBarEnabled(false);
        // JavaScript is needed for the "Beat" interface calls and for the "javascript:" callbacks
        // that BeatOrderWebAppInterface loads back into the page.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        if (BeatUtil.isLollipopCompatibility()) {
            // On API 21 and later this lets the page load mixed http content in compatibility
            // mode.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        // LOAD_NO_CACHE makes every order page come from the network instead of the WebView cache.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.addJavascriptInterface(new BeatOrderWebAppInterface(this), "Beat");
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // 100 means the page has loaded, so the dialog is dismissed. Any lower value calls
                // the runnable, which does nothing while the dialog is already showing.
                if(newProgress> 99) {
                    view.removeCallbacks(onLoadingRunnable);
                    if(progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
                else {
                    onLoadingRunnable.run();
                }
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                view.removeCallbacks(onLoadingRunnable);
                if(progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                BeatAlertDialog.Builder builder = new BeatAlertDialog.Builder(view.getContext());
                if(modeGiftOrder) {
                    builder.setTitle(R.string.menu_order_send);
                }
                else if(modeVoucherOrder) {
                    builder.setTitle(R.string.menu_order_voucher);
                }
                else {
                    builder.setTitle(R.string.menu_order_track);
                }
                builder.setMessage(message);
                builder.setNeutralButton(R.string.done, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                        dialog.dismiss();
                    }
                });
                builder.setCancelable(false);
                builder.show();
                return true;
            }
        });

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, final String url) {
                new StringBuilder("url --> ").append(url);

                if (url.startsWith("bpc://order/")) {
                    view.removeCallbacks(onLoadingRunnable);
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    Uri uri = Uri.parse(url);
                    String path = uri.getPath();
                    new StringBuilder("path --> ").append(path);

                    if ("/result/success/".equals(path)) {
                        /**
                         * 완료
                         */
                        String trackIdsQuery = uri.getQueryParameter("track_ids");
                        // The purchased tracks are registered through TrackResolver before
                        // finishing. For example, "12,34" splits to ["12","34"]. The dialog cannot
                        // be cancelled, so the user cannot leave while the call runs, and
                        // BuyTracksCallback shows the result and finishes.
                        if (!TextUtils.isEmpty(trackIdsQuery)) {
                                BeatToastDialog.showToast(R.string.order_processing);
                                final BeatProgressDialog dialog = new BeatProgressDialog(BeatOrderActivity.this);
                                dialog.setCancelable(false);
                                dialog.show();
                                String[] trackIds = trackIdsQuery.split(",");
                                TrackResolver.i(BeatOrderActivity.this).buyTracks(trackIds,
                                        new BuyTracksCallback(BeatOrderActivity.this, dialog));
                        } else {
                            // With no track ids the order is complete, so the activity finishes
                            // right away with RESULT_OK and a message that fits the mode.
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            int messageResId;
                            if(modeGiftOrder) {
                                messageResId = R.string.gift_success;
                            }
                            else if(modeVoucherOrder) {
                                messageResId = R.string.order_voucher_success;
                            }
                            else {
                                messageResId = R.string.order_success;
                            }
                            BeatToastDialog.showToast(messageResId);
                            setResult(RESULT_OK);
                            finish();
                        }
                    } else if ("/result/failure/".equals(path)) {
                        /**
                         * 실패는 전부 finish
                         */
                        finishWithFailed();
                    } else if ("/voucher/".equals(path)) {
                        /**
                         * 현재 바우처 상태 보여주기
                         */
                        Intent intent = new Intent(BeatOrderActivity.this, VoucherStatusActivity.class);
                        // onActivityResult reloads the page when this screen returns, unless this
                        // is a voucher order.
                        startActivityForResult(intent, 2001);
                    } else if ("/gift/select_friend/kakaotalk/".equals(path)) {
                        /**
                         * 카카오톡 친구 선택해서 보내기
                        */
                        String mixId = uri.getQueryParameter("mix_id");

                        if (makeKakaoLink(mixId)) {
                            finish();
                        }
                    } else if ("/gift/select_friend/beat/".equals(path)) {
                        // A gift_method of "voucher" sends the voucher id with request code 2002.
                        // Any other method sends the mix id with 15. onActivityResult finishes
                        // this activity when either one returns RESULT_OK.
                        String giftMethod = uri.getQueryParameter("gift_method");
                        String voucherId = uri.getQueryParameter("voucher_id");
                        String mixId = uri.getQueryParameter("mix_id");
                        int requestCode;
                        String target;

                        if ("voucher".equals(giftMethod)) {
                            target = voucherId;
                            requestCode = 2002;
                        }
                        else {
                            target = mixId;
                            requestCode = 15;
                        }

                        Intent intent = SendActivity.createIntent(target, giftMethod);
                        startActivityForResult(intent, requestCode);
                    } else if("/request/iab/".equals(path)) {
                        // Returns true even on this error, so the WebView does not try to load the
                        // bpc URL.
                        if(!iabEnabled) {
                            BeatToastDialog.showError(getString(R.string.error_iab_initalized));
                            return true;
                        }

                        // This dialog stays up through the payload request, the purchase screen,
                        // verification and consumption. Each later step dismisses it when it
                        // stops.
                        final BeatProgressDialog bpd = new BeatProgressDialog(BeatOrderActivity.this);
                        bpd.setCancelable(false);
                        bpd.show();

                        String orderId = uri.getQueryParameter("orderId");
                        final String sku = uri.getQueryParameter("sku");
                        // The result of getIABPayload goes to PurchaseStartCallback.onSuccess,
                        // which treats it as the developer payload string and launches the
                        // purchase flow.
                        then(new RightsService(BeatOrderActivity.this).getIABPayload(orderId, sku) , new PurchaseStartCallback(BeatOrderActivity.this, sku, bpd));

                    } else if ("/finish/".equals(path)) {
                        finish();
                    }
                    return true;
                } else if(url.startsWith("bpc://landing?type=offerwall")) {
                    // The offerwall landing is not shown in this WebView; it goes to the system as
                    // an ACTION_VIEW intent.
                    view.removeCallbacks(onLoadingRunnable);
                    if(progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    Context context = view.getContext();
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                }
                else if(BeatSchemeHelper.isNamespace(url, "purchase")) {
                    // A "buy" action loads the order_url path, appended to the rights endpoint,
                    // inside this WebView. A "gift" action opens the send screen for a voucher
                    // gift, and a missing order_url is ignored. An "open" action hands landing_url
                    // to the system. A purchase URL with any other action falls through to return
                    // false.
                    if(BeatSchemeHelper.isAction(url, "buy")) {
                        String orderPath = BeatSchemeHelper.getQueryParam(url, "order_url");
                        String absOrderUrl = urlResolver.getEndPointUrl() + orderPath;
                        webView.loadUrl(absOrderUrl);
                        return true;
                    }
                    else if(BeatSchemeHelper.isAction(url, "gift")) {
                        String orderPath = BeatSchemeHelper.getQueryParam(url, "order_url");
                        if(orderPath == null) {
                            return true;
                        }

                        Intent intent = SendActivity.createIntent(orderPath, "voucher");
                        startActivityForResult(intent, 2002);
                        return true;
                    }
                    else if(BeatSchemeHelper.isAction(url, "open")) {
                        String landingUrl = BeatSchemeHelper.getQueryParam(url, "landing_url");

                        Context context = view.getContext();
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(landingUrl)));
                        return true;
                    }
                }
                else if(url.startsWith("intent")) {
                    Intent intent;
                    try {
                        // Flag 1 is Intent.URI_INTENT_SCHEME, which parses the "intent:" URI
                        // format. A URL that cannot be parsed goes back to the WebView.
                        intent = Intent.parseUri(url, 1);
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                        return false;
                    }

                    ResolveInfo info = getPackageManager().resolveActivity(intent, 0);
                    // When no activity can handle the intent but it names a package, the market is
                    // opened with a search for that package instead.
                    if(info == null) {
                        String packageName = intent.getPackage();
                        if(packageName != null) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pname:" + packageName)));
                            return true;
                        }
                    }

                    try {
                        // Only the data string of the parsed intent is kept and opened as a plain
                        // ACTION_VIEW, so its own action, component and extras are not used. If
                        // starting it throws, control falls through and the WebView gets the URL.
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(intent.getDataString()));
                        startActivity(intent);
                        return true;
                    } catch (Exception ignored) {
                    }
                }
                else if(!url.startsWith("http")) {
                    // Other non-http schemes, such as market: or tel:, go to the system. If no app
                    // takes the URL, the exception is swallowed and the WebView gets it.
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        return true;
                    } catch (Exception ignored) {

                    }
                }

                return false;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                view.removeCallbacks(onLoadingRunnable);
                if(progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                BeatToastDialog.showError(getString(R.string.order_unknown_error, description));
                finishWithFailed();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Dismisses the loading dialog even when the last progress event fell below 100.
                view.removeCallbacks(onLoadingRunnable);
                if(progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                super.onPageFinished(view, url);
            }
        });

        CookieManager cookieManager = CookieManager.getInstance();
        // Cookies are removed before the _xso POST below, so the page starts with no cookies from
        // an earlier session. On API 21 and later, third-party cookies are accepted for this
        // WebView.
        cookieManager.removeAllCookie();
        if (BeatUtil.isLollipopCompatibility()) {
            cookieManager.setAcceptCookie(true);
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }

        urlResolver = new UrlResolver(this, "rights");
        final Intent intent = getIntent();
        // An intent with no action gives no way to pick an order kind, so the order fails.
        if(intent == null || TextUtils.isEmpty(intent.getAction())) {
            finishWithFailed();
            return;
        }

        intent.getIntExtra(INTENT_MODE, 0);
        // Set to true only for a "wo_payment" mix gift. It adds keep_method=true to the POST body.
        boolean keepHttpMethod = false;

        String orderPath;
        if(ORDER_VOUCHER_SCHEME.equals(intent.getAction())) {
            modeVoucherOrder = true;

            String item = intent.getStringExtra(INTENT_ITEM);
            // For example, item "heart" gives the service URL for order/voucher_v7/heart plus
            // ?platform=android&app_version=..., and the sync_play extra appends &type=syncplay.
            // An unknown or missing item keeps the generic voucher title.
            orderPath = urlResolver.getAbsoluteServiceUrl("order", "voucher_v7", item);
            orderPath += "?platform=android&app_version=" + BeatApp.getInstance().getShortestVersionString();

            if(intent.getBooleanExtra("sync_play", false)) {
                orderPath += "&type=syncplay";
            }

            int resId;
            if("beatcrew".equals(item)) {
                resId = R.string.voucher_order_beat_crew;
            }
            else if("download".equals(item)) {
                resId = R.string.voucher_order_download;
            }
            else if("heart".equals(item)) {
                resId = R.string.voucher_order_heart;
            }
            else {
                resId = R.string.menu_order_voucher;
            }
            setTitle(resId);
        }
        else if(ORDER_GIFT_VOUCHER_SCHEME.equals(intent.getAction())) {
            modeVoucherOrder = false;
            modeGiftOrder = true;

            // order_url is a path relative to the rights endpoint. version=7 and the receivers are
            // added only when there is at least one receiver. For example, ["a","b"] gives
            // path?version=7&receiver_ids=a&receiver_ids=b.
            String path = intent.getStringExtra("order_url");
            final List<String> receiverIds = intent.getStringArrayListExtra("receiver_ids");
            StringBuilder sb = new StringBuilder();
            sb.append(urlResolver.getEndPointUrl()).append(path);
            if(receiverIds != null && !receiverIds.isEmpty()) {
                sb.append("?version=7");
                for (String receiverId : receiverIds) {
                    sb.append("&receiver_ids=").append(receiverId);
                }
            }
            orderPath = sb.toString();
            setTitle(R.string.menu_order_send);
        }
        else if(ORDER_MIX_SCHEME.equals(intent.getAction())) {
            modeVoucherOrder = false;

            String mixId = intent.getStringExtra("mix_id");
            orderPath = urlResolver.getAbsoluteServiceUrl("order", "mix", mixId);

            // Tracks the user already bought are excluded. For example, ["3","5"] gives
            // ...?exclude=true&exclude_ids=3&exclude_ids=5.
            StringBuilder sb = new StringBuilder(orderPath);
            final ArrayList<String> boughtIds = intent.getStringArrayListExtra("bought_ids");
            if(boughtIds != null && boughtIds.size() > 0) {
                sb.append("?exclude=true");
                for(String id : boughtIds) {
                    sb.append("&exclude_ids=").append(id);
                }
            }

            orderPath = sb.toString();
            setTitle(R.string.menu_order_track);
        }
        else if(ORDER_TRACK_SCHEME.equals(intent.getAction())) {
            List<String> trackIdList = intent.getStringArrayListExtra("track_ids");
            Map<String, Object> params = new HashMap<>();

            // The ids are joined with commas, so ["1","2"] becomes "1,2", and the URL builder
            // receives them as a parameter.
            params.put("track_ids", TextUtils.join(",", trackIdList));

            orderPath = urlResolver.getAbsoluteServiceUrl("order", params, "tracks");
            setTitle(R.string.menu_order_track);
        }
        else if(ORDER_ALBUM_SCHEME.equals(intent.getAction())) {
            modeVoucherOrder = false;

            String albumId = intent.getStringExtra("album_id");
            orderPath = urlResolver.getAbsoluteServiceUrl("order", "album", albumId);
            setTitle(R.string.menu_order_track);
        }
        else if(ORDER_GIFT_MIX_SCHEME.equals(intent.getAction())) {
            modeVoucherOrder = false;
            modeGiftOrder = true;

            final List<String> receiverIds = intent.getStringArrayListExtra("receiver_ids");

            String path;
            String giftMethod = intent.getStringExtra("gift_method");
            StringBuilder sb = new StringBuilder();

            // The gift method chooses the endpoint: empty gives "choice", "payment" gives
            // "tracks", and "wo_payment" gives "send_without_rights" with keep_method set.
            if(TextUtils.isEmpty(giftMethod)) {
                sb.append(urlResolver.getAbsoluteServiceUrl("order", "gift", "mix", intent.getStringExtra("mix_id"), "choice"));
            }
            else if("payment".equals(giftMethod)) {
                sb.append(urlResolver.getAbsoluteServiceUrl("order", "gift", "mix", intent.getStringExtra("mix_id"), "tracks"));
            }
            else if("wo_payment".equals(giftMethod)) {
                keepHttpMethod = true;
                sb.append(urlResolver.getAbsoluteServiceUrl("order", "gift", "mix", intent.getStringExtra("mix_id"), "send_without_rights"));
            } else {
                finishWithFailed();
            }

            // The note parameter is always present and is URL-encoded when it is not empty. For
            // example, "hi there" gives ?note=hi+there&note_sticker_id=0, where 0 is the default
            // when no sticker id was passed.
            sb.append("?note=");
            if (!TextUtils.isEmpty(intent.getStringExtra("note"))) {
                try {
                    sb.append(URLEncoder.encode(intent.getStringExtra("note"), "utf-8"));
                } catch (UnsupportedEncodingException ignored) {
                }
            }
            sb.append("&note_sticker_id=").append(intent.getIntExtra("note_sticker_id", 0));

            if(receiverIds != null) {
                for (String receiverId : receiverIds) {
                    sb.append("&receiver_ids=").append(receiverId);
                }
            }
            path = sb.toString();
            orderPath = path;
            setTitle(R.string.menu_order_send);
        }
        else if(ORDER_GIFT_TRACK_SCHEME.equals(intent.getAction())) {
            modeVoucherOrder = false;
            modeGiftOrder = true;

            List<String> receiverIds = intent.getStringArrayListExtra("receiver_ids");
            List<String> trackIdList = intent.getStringArrayListExtra("track_ids");
            Map<String, Object> params = new HashMap<>();

            // Both lists are sent as comma-joined parameters rather than as repeated query keys.
            params.put("track_ids", TextUtils.join(",", trackIdList));
            params.put("receiver_ids", TextUtils.join(",", receiverIds));

            orderPath = urlResolver.getAbsoluteServiceUrl("order", params, "gift", "track");
            setTitle(R.string.menu_order_send);
        }
        else {
            finishWithFailed();
            return;
        }

        Map<String, Object> args = new HashMap<>();
        args.put("access_token", authProvider.getToken());

        args.put("allow_iab", true);
        args.put("allow_credit_card", true);

        StringBuilder sb = new StringBuilder();
        try {
            sb.append("redirect_url=").append(URLEncoder.encode(orderPath, "utf-8"));
        } catch (UnsupportedEncodingException ignored) {
        }
        if(keepHttpMethod) {
            sb.append("&keep_method=true");
        }

        // The default request headers are added to the body as extra form fields, and their values
        // are appended without URL-encoding.
        Map<String, Object> xsoParams = Request.getDefaultHeader();
        for (String key : xsoParams.keySet()) {
            sb.append(String.format("&%s=%s", key, xsoParams.get(key)));
        }

        UrlResolver resolver = new UrlResolver(this, "users");
        String absUrl = resolver.getAbsoluteServiceUrl("_xso", args);
        // postUrl sends the body as a form POST. getBytes() uses the platform default charset.
        webView.postUrl(absUrl, sb.toString().getBytes());

        // The billing helper is set up inline with debug logging on. Setup ends through
        // setupListener, which is the only place that sets iabEnabled.
        iabHelper = new IabHelper(this);
        // debug logging
        iabHelper.checkNotDisposed();
        iabHelper.mDebugLog = true;
        iabHelper.mDebugTag = TAG;

        IabHelper.OnIabSetupFinishedListener setupListener = new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public final void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    BeatToastDialog.showError(getString(R.string.error_iab_initalized));
                } else if(iabHelper != null) {
                    iabEnabled = true;
                }
            }
        };

        // bind to the billing service, or report it as unavailable
        iabHelper.checkNotDisposed();
        // A helper can be set up only once; a second attempt throws.
        if (iabHelper.mSetupDone) {
            throw new IllegalStateException("IAB helper is already set up.");
        }
        iabHelper.mServiceConn = new IabHelper$1(iabHelper, setupListener);
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        List<ResolveInfo> services = iabHelper.mContext.getPackageManager().queryIntentServices(serviceIntent, 0);
        // When no Play billing service resolves, the listener gets response 3 right away. It shows
        // the error and iabEnabled stays false.
        if (services != null && !services.isEmpty()) {
            iabHelper.mContext.bindService(serviceIntent, iabHelper.mServiceConn, Context.BIND_AUTO_CREATE);
        } else {
            setupListener.onIabSetupFinished(new IabResult(3, "Billing service unavailable on device."));
        }
    }

    /**
     * Called by PurchaseFinishedListener for a new purchase and by InventoryRestoreListener for
     * items already owned. The server verifies the purchase JSON and signature against the payload
     * first, and ConsumeCallback then consumes it with the billing service. bpd is passed along so
     * the last step can dismiss it.
     */
    final void consumeIAB(BeatProgressDialog bpd, Purchase info, String json, String signature, String payload) {
        new StringBuilder("consumeIAB:: json=").append(json).append("; signature=").append(signature)
                .append("; payload=").append(payload);

        RightsService rs = new RightsService(BeatOrderActivity.this);
        then(rs.verifyAndConsumePurchase(json, signature, payload), new ConsumeCallback(this, info, bpd));
    }

    private boolean makeKakaoLink(String mixId) {
        KakaoLink kakaoLink = new KakaoLink(this);
        Intent kakaoIntent = new Intent(Intent.ACTION_SEND, Uri.parse("kakaolink://sendurl"));
        List<ResolveInfo> activities = kakaoLink.context.getPackageManager()
                .queryIntentActivities(kakaoIntent, PackageManager.MATCH_DEFAULT_ONLY);
        boolean possible = activities != null && activities.size() > 0;

        if(!possible) {
            BeatToastDialog.showError(getString(R.string.kakao_not_installed));
            return false;
        }

        String packageName = getPackageName();
        PackageInfo packageInfo = null;
        try {
            packageInfo = getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.getMessage(), e);
            return false;
        }

        UserContent sender = UserResolver.i(this).getCurrentUser();
        if(sender == null) {
            return false;
        }

        MixResolver.i(this).getMix(mixId, new KakaoSendCallback(this, sender, kakaoLink, packageName, packageInfo));
        return true;
    }

    private void finishWithFailed() {
        // The null check matters because this can run in onCreate before progressDialog is
        // created. Gift orders get the generic failure text, because only modeVoucherOrder is
        // checked.
        if(progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        BeatToastDialog.showError(getString(modeVoucherOrder? R.string.order_voucher_failure : R.string.order_failure));
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void finish() {
        // Every finish() call on this activity, including those from the callback classes, comes
        // through here, so the exit animation is turned off.
        super.finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Returns the intent without starting it. The item decides the voucher page and the title, for
     * example "beatcrew", "download" or "heart".
     */
    public static Intent startVoucherOrder(Context context, String item) {
        Intent intent = new Intent(context, BeatOrderActivity.class);
        intent.setAction(ORDER_VOUCHER_SCHEME);
        intent.putExtra(INTENT_ITEM, item);

        return intent;
    }

    public static Intent startTrackOrder(Context context, final ArrayList<String> trackIdList) {
        Intent intent = new Intent(context, BeatOrderActivity.class);
        intent.setAction(ORDER_TRACK_SCHEME);
        intent.putStringArrayListExtra("track_ids", trackIdList);
        intent.putExtra(INTENT_MODE, MODE_SELECT_PLAY);

        return intent;
    }

    /**
     * Receiver users are reduced to their user ids. The gift method forwarded here decides which
     * endpoint onCreate builds.
     */
    public static Intent startGiftMixOrder(Context context, SendActivity.TrackBuyContext buyContext) {
        Intent intent = new Intent(context, BeatOrderActivity.class);
        intent.setAction(ORDER_GIFT_MIX_SCHEME);

        intent.putExtra("mix_id", buyContext.contextId);
        intent.putExtra("note", buyContext.memo);
        intent.putExtra("note_sticker_id", buyContext.stickerId);
        intent.putStringArrayListExtra("receiver_ids", (ArrayList<String>) CollectionUtil.getCollectionFromProperty(buyContext.receiveUsers,
            new CollectionUtil.KeyGetter() {
                @Override
                public final Object getKey(Object user) {
                    return ((UserContent) user).getUserId();
                }
            }));
        intent.putExtra(INTENT_MODE, MODE_SHUFFLE_PLAY);
        intent.putExtra("gift_method", buyContext.giftMethod);

        return intent;
    }

    /**
     * orderPath must be a path relative to the rights endpoint, because onCreate prefixes it with
     * getEndPointUrl().
     */
    public static Intent startGiftVoucherOrder(Context context, String orderPath, SendActivity.TrackBuyContext buyContext) {
        Intent intent = new Intent(context, BeatOrderActivity.class);
        intent.setAction(ORDER_GIFT_VOUCHER_SCHEME);
        intent.putStringArrayListExtra("receiver_ids", (ArrayList<String>) CollectionUtil.getCollectionFromProperty(buyContext.receiveUsers,
            new CollectionUtil.KeyGetter() {
                @Override
                public final Object getKey(Object user) {
                    return ((UserContent) user).getUserId();
                }
            }));
        intent.putExtra(INTENT_MODE, MODE_SHUFFLE_PLAY);
        intent.putExtra("order_url", orderPath);

        return intent;
    }

    public static Intent startGiftTrackOrder(Context context, SendActivity.TrackBuyContext buyContext) {
        Intent intent = new Intent(context, BeatOrderActivity.class);
        intent.setAction(ORDER_GIFT_TRACK_SCHEME);
        intent.putStringArrayListExtra("receiver_ids", (ArrayList<String>)CollectionUtil.getCollectionFromProperty(buyContext.receiveUsers,
            new CollectionUtil.KeyGetter() {
                @Override
                public final Object getKey(Object user) {
                    return ((UserContent) user).getUserId();
                }
            }));
        intent.putExtra(INTENT_MODE, MODE_SHUFFLE_PLAY);

        // The track ids are copied into an ArrayList because putStringArrayListExtra takes only
        // that type.
        ArrayList<String> trackIds = new ArrayList<>(buyContext.trackIds.size());
        for(String id : buyContext.trackIds) {
            trackIds.add(id);
        }
        intent.putStringArrayListExtra("track_ids", trackIds);

        return intent;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    // Back moves through the WebView history first. It closes the activity only on
                    // the first page, and then the result stays whatever was set last,
                    // RESULT_CANCELED by default.
                    if (webView.canGoBack()) {
                        webView.goBack();
                    } else {
                        finish();
                    }
                    return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes: 2001 is the voucher status screen, whose return reloads the page for any
        // result code; 15 and 2002 are the send screens and finish this activity on RESULT_OK;
        // 3001 is the purchase flow and goes to iabHelper, where PurchaseStartCallback stored its
        // listener. Anything else goes to the superclass.
        if(requestCode == 2001) {
            if(!modeVoucherOrder) {
                webView.reload();
            }
        }
        else if(requestCode == 15 && resultCode == RESULT_OK) {
            finish();
        }
        else if(requestCode == 2002 && resultCode == RESULT_OK) {
            finish();
        }
        else if(requestCode == 3001 && iabHelper != null) {
            iabHelper.handleActivityResult(requestCode, resultCode, data);
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        titleToolbar.setTitle(title.toString());
    }

    @Override
    public void setTitle(int stringId) {
        setTitle(getString(stringId));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The billing connection is released inline. The helper is unbound if it is connected,
        // marked disposed, and its context, connection, service and purchase listener are cleared.
        // The activity's iabHelper field itself stays set.
        if(iabHelper != null) {
            // release the billing service connection
            iabHelper.mSetupDone = false;
            if (iabHelper.mServiceConn != null && iabHelper.mContext != null) {
                iabHelper.mContext.unbindService(iabHelper.mServiceConn);
            }
            iabHelper.mDisposed = true;
            iabHelper.mContext = null;
            iabHelper.mServiceConn = null;
            iabHelper.mService = null;
            iabHelper.mPurchaseListener = null;
        }
    }

    /**
     * WebView calls these methods from its own background thread rather than the UI thread. That
     * is why dialogs and webView.loadUrl calls are posted with runOnUiThread.
     */
    final class BeatOrderWebAppInterface {
        private Context context;

        BeatOrderWebAppInterface(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public boolean showPaymentAlert(final String paymentCallback, final String voucherCallback) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
            BeatAlertDialog.Builder alertDialog = new BeatAlertDialog.Builder(context)
                .setTitle(getString(R.string.order_not_enough_voucher))
                .setMessage(getString(R.string.order_not_enough_voucher_message))
                .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                final String callback = "javascript:" + paymentCallback + "();";
                                webView.loadUrl(callback);
                            }
                        });

                        dialog.dismiss();
                    }
                }).setNeutralButton(R.string.order_voucher, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                final String callback = "javascript:" + voucherCallback + "();";
                                webView.loadUrl(callback);

                                Intent intent = new Intent(BeatOrderActivity.this, VoucherStatusActivity.class);
                                startActivityForResult(intent, 2001);
                            }
                        });

                        dialog.dismiss();
                    }
                });
            alertDialog.show();
                }
            });

            return true;
        }

        @JavascriptInterface
        public void processOrder(final String ids, final String successCallback, final String failureCallback) {
            // Empty ids call the page's failure function. Otherwise the tracks are bought through
            // the same TrackResolver path as the bpc success URL.
            if(TextUtils.isEmpty(ids)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final String callback = "javascript:" + failureCallback + "();";
                        webView.loadUrl(callback);
                    }
                });
                return;
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BeatToastDialog.showToast(R.string.order_processing);
                    final BeatProgressDialog dialog = new BeatProgressDialog(BeatOrderActivity.this);
                    dialog.setCancelable(false);
                    dialog.show();
                    String[] trackIds = ids.split(",");
                    TrackResolver.i(BeatOrderActivity.this).buyTracks(trackIds,
                            new BuyTracksCallback(BeatOrderActivity.this, dialog));
                }
            });
        }
    }

}
