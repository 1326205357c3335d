package com.valrelor.beat.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.Events;
import com.valrelor.beat.R;
import com.valrelor.beat.api.services.LoginService;
import com.valrelor.beat.api.services.SocialService;
import com.valrelor.beat.concurrent.CompleteCallback;
import com.valrelor.beat.utils.UrlResolver;
import com.valrelor.beat.widgets.BeatToast;
import com.valrelor.beat.widgets.BeatToastDialog;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import de.greenrobot.event.EventBus;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class SnsLinkActivity extends BeatActivity {

	/**
	 * A cancelled login maps to 403 and an SDK error maps to 500, so DefaultLinkHandler shows the
	 * cancel or failure message. On success, the branch depends on which permissions were just
	 * granted.
	 */
	private final FacebookCallback<LoginResult> fbStatusCallback = new FacebookCallback<LoginResult>() {
		@Override public void onCancel() {
			linkHandler.onError(403, null);
		}

		@Override public void onError(FacebookException exception) {
			Log.e("snslink.fb", "FacebookCallback::OnError", exception);
			linkHandler.onError(500, getString(R.string.sns_link_unknown_error));
		}

		@Override public void onSuccess(final LoginResult result) {
			// A result without a token returns without calling linkHandler, so nothing here
			// finishes the activity.
			if (result == null || result.getAccessToken() == null || TextUtils.isEmpty(result.getAccessToken().getToken())) {
				Log.e("SnsLinkActivity", "access token is null");
				return;
			}

			// The publish_actions grant comes from the facebook_publish request. The Facebook user
			// id and token are saved as a link on the server, which answers with a Pair of success
			// flag and error code; a false flag passes that code to linkHandler.
			if (result.getRecentlyGrantedPermissions().contains("publish_actions")) {
				// 기존 계정에 소셜 정보 연결
				final SocialService socialService = new SocialService(SnsLinkActivity.this);
				BeatApp.getInstance().then(socialService.saveFacebookLink(result.getAccessToken().getUserId(), result.getAccessToken().getToken()), new CompleteCallback() {
					@Override protected void onError(Throwable e) {
						linkHandler.onError(500, e.toString());
					}

					@Override public void onSuccess(Object response) {
						Pair<Boolean, Integer> actionResult = (Pair<Boolean, Integer>) response;

						if (actionResult.first) {
							linkHandler.onSuccess(result.getAccessToken().getUserId());
						} else {
							linkHandler.onError(actionResult.second, null);
						}
					}
				}, 60, R.string.common_saving_progress_title, R.string.common_saving_progress_body);
			} else if (result.getRecentlyGrantedPermissions().contains("user_friends")) {
				final AccountManager manager = AccountManager.get(SnsLinkActivity.this);
				final Account account = BeatApp.getInstance().getSavedAccount();

				// If the saved account's social type is set and is not facebook, the link counts
				// as done at once with no server call. For example, a type of "google" gives
				// immediate success, while null or "facebook" takes the token refresh path below.
				if (manager != null && account != null && manager.getUserData(account, "com.valrelor.beat.auth.social.type") != null && !"facebook".equals(manager.getUserData(account, "com.valrelor.beat.auth.social.type"))) {
					linkHandler.onSuccess(result.getAccessToken().getUserId());
				} else {
					final LoginService loginService = new LoginService(SnsLinkActivity.this);
					// Refreshes the app session with the Facebook token. A false flag in the
					// returned Pair forwards its code to linkHandler.
					BeatApp.getInstance().then(loginService.refreshAccessToken(result.getAccessToken().getToken()), new CompleteCallback() {
						@Override protected void onError(Throwable e) {
							super.onError(e);
							linkHandler.onError(500, e.toString());
						}

						@Override protected void onSuccess(Object response) {
							final Pair<Boolean, Integer> loginResult = (Pair<Boolean, Integer>) response;

							if (loginResult.first) {
								linkHandler.onSuccess(result.getAccessToken().getUserId());
							} else {
								linkHandler.onError(loginResult.second, null);
							}
						}
					}, 60, R.string.common_saving_progress_title, R.string.common_saving_progress_body);
				}
			} else {
				// 필요한 권한이 하나도 없으면 cancel 로 처리한다.
				linkHandler.onError(403, null);
			}
		}
	};

	/**
	 * Assigned in onCreate only for the Facebook and Twitter actions.
	 */
	OnLinkHandler linkHandler;
	/**
	 * Created in onCreate before any login starts; the null check in onActivityResult covers calls
	 * that arrive before that.
	 */
	private CallbackManager callbackManager;
	private ProgressDialog waitForLoadingDialog;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards the result so the Facebook SDK can deliver it to fbStatusCallback; without this
		// the Facebook login never reports back.
		if (callbackManager != null) callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Facebook Callback manager
		callbackManager = CallbackManager.Factory.create();

		final Intent extra = getIntent();
		// With no action there is nothing to link, so the activity finishes with the cancel code
		// before any dialog is shown.
		if (extra == null || TextUtils.isEmpty(extra.getAction())) {
			finishWithResultCode(32);
			return;
		}

		final String action = extra.getAction();

		final ProgressDialog dialog = new ProgressDialog(this);
		// The message names Facebook, Twitter, or a generic service, chosen by the same action
		// strings used below.
		dialog.setMessage(getString(R.string.settings_social_trying_to_login,
				"com.valrelor.beat.sns.link.FACEBOOK".equals(action) ? getString(R.string.sns_facebook) :
						"com.valrelor.beat.sns.link.TWITTER".equals(action) ? getString(R.string.sns_twitter) : getString(R.string.sns_etc)));
		// The dialog cannot be dismissed by the user; only onPageFinished and finishWithResultCode
		// dismiss it.
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		waitForLoadingDialog = dialog;
		waitForLoadingDialog.show();

		if ("com.valrelor.beat.sns.link.FACEBOOK".equals(action)) {
			// Subclassed anonymously because DefaultLinkHandler is abstract.
			linkHandler = new DefaultLinkHandler(this, getString(R.string.sns_facebook)) {};
			// handle intent
			final boolean requestForFacebookPublish = extra.getBooleanExtra("facebook_publish", false);

			// handle result
			LoginManager.getInstance().registerCallback(callbackManager, fbStatusCallback);

			// request facebook login
			LoginManager.getInstance().setLoginBehavior(LoginBehavior.NATIVE_WITH_FALLBACK);
			// Requesting only publish_actions leads to the save-link branch of fbStatusCallback.
			// The read permissions include user_friends, which leads to the account check and
			// token refresh branch. The callback is registered above, before either login call.
			if (requestForFacebookPublish) {
				LoginManager.getInstance().logInWithPublishPermissions(this, Collections.singletonList("publish_actions"));
			} else {
				LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email", "user_birthday", "user_friends"));
			}
		} else {
			setContentView(R.layout.activity_sns_link);
			final WebView webView = (WebView) findViewById(R.id.sns_link_view);
			// The server's link pages run in this WebView with JavaScript on.
			webView.getSettings().setJavaScriptEnabled(true);

			webView.setWebViewClient(new WebViewClient() {

				final BeatActivity activity = SnsLinkActivity.this;

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					if ( !url.startsWith("beat://sns") )
						return false;

					Uri uri = Uri.parse(url);

					boolean success = Boolean.parseBoolean(uri.getLastPathSegment());
					if (!success) {
						final int errorCode = Integer.parseInt(uri.getQueryParameter("code"));
						final String errorMessage = uri.getQueryParameter("message");
						linkHandler.onError(errorCode, errorMessage);
					} else {
						linkHandler.onSuccess(uri.getQueryParameter("user_id"));
					}

					return true;
				}

				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
					// Any load error shows the description inside the unknown-error text and
					// finishes with the failure code.
					BeatToastDialog.showToast(activity,
							String.format(getString(R.string.sns_link_unknown_error), description) );
					finishWithResultCode(64);
				}

				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					// onPageFinished dismisses the dialog, so each new page load, redirects
					// included, shows it again and hides the page until it is loaded.
					if (!waitForLoadingDialog.isShowing()) {
						waitForLoadingDialog.show();
					}

					view.setVisibility(View.INVISIBLE);
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					view.setVisibility(View.VISIBLE);
					waitForLoadingDialog.dismiss();
				}
			});

			// Builds the Twitter start URL under the social service, passing the current session
			// token as access_token.
			final UrlResolver urlResolver = new UrlResolver(this, "social");
			if ("com.valrelor.beat.sns.link.TWITTER".equals(action)) {
				linkHandler = new DefaultLinkHandler(this, getString(R.string.sns_twitter)) {};

				final Map<String, Object> data = new HashMap<String, Object>();
				data.put("access_token", urlResolver.getSession().token);
				webView.loadUrl(urlResolver.getAbsoluteServiceUrl("twitter", data, "start"));
			}
		}
	}

	private void finishWithResultCode(int resultCode) {
		// The event reports success only for result code 16.
		EventBus.getDefault().post(new Events.OnSnsLinkResult(getIntent().getAction(), 16 == resultCode));
		if (waitForLoadingDialog != null && waitForLoadingDialog.isShowing()) {
			waitForLoadingDialog.dismiss();
		}
		setResult(resultCode);
		finish();
	}

	interface OnLinkHandler {
		abstract void onSuccess(String userId);
		abstract void onError(int errorCode, String message);
	}

	/**
	 * serviceName fills the service slot of every toast this handler shows.
	 */
	public abstract class DefaultLinkHandler implements OnLinkHandler {

		private String serviceName;
		private boolean isHttp500AsCancel = false;

		public DefaultLinkHandler(Activity activity, String serviceName) {
			this.serviceName = serviceName;
		}

		public DefaultLinkHandler() {}

		@Override
		public final void onSuccess(String userId) {
			// The userId is not used here; success shows a toast and finishes with 16.
			BeatToastDialog.showToast(getString(R.string.sns_link_success, serviceName));
			finishWithResultCode(16);
		}

		@Override
		public final void onError(int errorCode, String message) {
			Log.e("beat.sns.link", "onError:: " + errorCode + ", " + message);

			// 403 is treated as a cancel and gives 32. 409 shows the duplicate message, 500 and
			// any unlisted code show the failed message, and 599 shows a generic unknown error.
			// Every code other than 403 finishes with 64.
			if (errorCode == 403) {
				BeatToast.showError(getString(R.string.sns_link_cancel, serviceName));
				finishWithResultCode(32);
			} else if (errorCode == 409) {
				BeatToast.showError(getString(R.string.sns_link_duplicate, serviceName));
				finishWithResultCode(64);
			} else if (errorCode == 500) {
				BeatToast.showError(getString(R.string.sns_link_failed, serviceName));
				finishWithResultCode(64);
  			} else if (errorCode == 599) {
				BeatToast.showError(getString(R.string.signup_google_error_unknown));
				finishWithResultCode(64);
			} else {
				BeatToast.showError(getString(R.string.sns_link_failed, serviceName));
				finishWithResultCode(64);
			}

		}
	}
}
