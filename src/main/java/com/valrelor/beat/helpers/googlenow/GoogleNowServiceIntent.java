/*
 * Fetches a Google Now auth code through Google Play services and either uploads it to the Beat
 * backend or revokes it, all on the IntentService worker thread. The two static factories build
 * intents that differ only in the action extra, and onHandleIntent reads that extra to pick a
 * flow. getAuthCodeSync returns a pair of a result tag and a string. On the OK tag the string is
 * uploaded. On the revoke tag it is posted to Google's revoke endpoint and the fetch is tried once
 * more. The revoke request fetches the current state first and revokes whatever string comes back.
 */
package com.valrelor.beat.helpers.googlenow;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.api.services.GoogleNowService;
import com.valrelor.beat.concurrent.CompleteCallback;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.search.GoogleNowAuthState;
import com.google.android.gms.search.SearchAuth;
import com.google.android.gms.search.SearchAuthApi;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class GoogleNowServiceIntent extends IntentService {

	private final static String TAG = "GoogleNowServiceIntent";

	/**
	 * Key of the string extra that selects the flow; onHandleIntent returns at once when the
	 * extras or this value are missing or empty.
	 */
	private final static String ACTION = "action";

	/**
	 * Values of the action extra; any other value is logged and then ignored.
	 */
	private final static String ACTION_GET_AUTH_CODE = "ACTION_GET_AUTH_CODE";
	private final static String ACTION_REVOKE_AUTH_CODE = "ACTION_REVOKE_AUTH_CODE";

	/**
	 * Tags in the first element of getAuthCodeSync's pair: OK carries a code to upload, REVOKE
	 * carries a token to revoke before retrying, FAIL carries null.
	 */
	private final static String AUTH_RET_AUTH_OK = "AUTH_OK";
	private final static String AUTH_RET_AUTH_REVOKE = "AUTH_REVOKE";
	private final static String AUTH_RET_AUTH_FAIL = "AUTH_FAIL";

	/**
	 * Chosen by NowAuthHelper's dev flag and passed to getGoogleNowAuth as its second argument.
	 */
	private final static String OAUTH_CLIENTID_DEV = "YOUR_DEV_OAUTH_CLIENT_ID.apps.googleusercontent.com";
	private final static String OAUTH_CLIENTID_REAL = "YOUR_RELEASE_OAUTH_CLIENT_ID.apps.googleusercontent.com";
	/**
	 * The %s is replaced by the token, so the token travels in the query string of the POST.
	 */
	private final static String REVOKE_URL = "https://accounts.google.com/o/oauth2/revoke?token=%s";

	/**
	 * The receiver hands this intent to startService, which leads to the get-and-upload flow.
	 */
	public static Intent getAuthCodeIntent(Context context) {
		Intent intent = new Intent(context, GoogleNowServiceIntent.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(ACTION, ACTION_GET_AUTH_CODE);
		return intent;
	}

	public static Intent revokeAuthCodeIntent(Context context) {
		Intent intent = new Intent(context, GoogleNowServiceIntent.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(ACTION, ACTION_REVOKE_AUTH_CODE);
		return intent;
	}

	/**
	 * The name passed to super labels the worker thread that runs onHandleIntent.
	 */
	public GoogleNowServiceIntent() {
		super(TAG);
	}

	/**
	 * Runs on the worker thread, one intent at a time, so the blocking await and HTTP calls below
	 * are allowed here.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle bundle = intent.getExtras();
		if (bundle == null || TextUtils.isEmpty(bundle.getString(ACTION)))
			return;

		String action = bundle.getString(ACTION);
		Log.w(TAG, "Request Google now Action -> " + action);

		Pair<String, String> response = null;
		// 1. get auth code
		if (ACTION_GET_AUTH_CODE.equals(action)) {
			response = getAuthCodeSync();
			switch (response.first) {
				case AUTH_RET_AUTH_OK:
					// 2. send auth code to server.
					sendAuthCodeToServer(response.second);
					break;
				case AUTH_RET_AUTH_REVOKE:
					// Revoke expired token, and retry
					if (revokeAuthCodeSync(response.second)) {
						response = getAuthCodeSync();
						// 2. send auth code to server.
						if (AUTH_RET_AUTH_OK.equals(response.first)) {
							sendAuthCodeToServer(response.second);
							Log.w(TAG, "retry get auth code success");
						} else {
							Log.w(TAG, "retry get auth code fail -> " + response.first);
						}
					}
					break;
				case AUTH_RET_AUTH_FAIL:
					Log.w(TAG, "get auth code fail");
					break;
			}
		} else if (ACTION_REVOKE_AUTH_CODE.equals(action)) {
			// On the OK tag this revokes the current code, and on the REVOKE tag it revokes the
			// returned token; on FAIL the string is null, so revokeAuthCodeSync sends nothing.
			response = getAuthCodeSync();
			revokeAuthCodeSync(response.second);
		}

	}

	/**
	 * 1. get auth code.
	 * @return String AUTH_RET_AUTH_OK, AUTH_RET_AUTH_REVOKE or AUTH_RET_AUTH_FAIL with auth code.
	 */
	private static Pair<String, String> getAuthCodeSync(){
		SearchAuthApi searchApi = SearchAuth.SearchAuthApi;
		// A new client is built from the application context on each call and disconnected in the
		// finally block, even when await throws.
		GoogleApiClient apiClient = new GoogleApiClient.Builder(BeatApp.getInstance())
				.addApi(SearchAuth.API)
				.build();

		apiClient.connect();

		String scope = NowAuthHelper.getInstance().isDevBuild ? OAUTH_CLIENTID_DEV : OAUTH_CLIENTID_REAL;
		GoogleNowAuthState authState = null;
		Status status = null;
		try {
			PendingResult<SearchAuthApi.GoogleNowAuthResult> pendingResult = searchApi.getGoogleNowAuth(apiClient, scope);
			// Blocks the calling thread until Play services answers, so this must not run on the
			// main thread.
			SearchAuthApi.GoogleNowAuthResult authResult = pendingResult.await();
			status = authResult.getStatus();
			authState = authResult.getGoogleNowAuthState();
		} finally {
			apiClient.disconnect();
		}

		// A non-empty zzaNM wins and gives OK. Otherwise a non-empty zzaNN gives REVOKE. A failed
		// status, a null state or both fields empty give FAIL with null.
		if (status != null && status.isSuccess()) {
			if (authState != null) {
				if (!TextUtils.isEmpty(authState.zzaNM)) {
					return new Pair<String, String>(AUTH_RET_AUTH_OK, authState.zzaNM);
				} else if (!TextUtils.isEmpty(authState.zzaNN)) {
					return new Pair<String, String>(AUTH_RET_AUTH_REVOKE, authState.zzaNN);
				}
			}

		}
		return new Pair<String, String>(AUTH_RET_AUTH_FAIL, null);
	}

	/**
	 * 1-2. (Optional) Revoke auth code.
	 */
	private static boolean revokeAuthCodeSync(String authCode) {
		boolean result = false;
		// A null or empty code sends no request and returns false.
		if (!TextUtils.isEmpty(authCode)) {
			HttpClient httpClient = new DefaultHttpClient();
			String revokeUrl = String.format(REVOKE_URL, authCode);

			final HttpPost request = new HttpPost(revokeUrl);

			try {
				HttpResponse response = httpClient.execute(request);
				final int status = response.getStatusLine().getStatusCode();
				// A 400 counts as done as well as a 200, so the caller goes on to retry. Any other
				// status, or a protocol or I/O exception, leaves false.
				if (status == 200 || status == 400) {
					result = true;
				} else {
					result = false;
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Shut down in finally so the connection manager is released whatever the outcome.
				httpClient.getConnectionManager().shutdown();
			}
		}
		return result;

	}

	/**
	 * 2. send auth code to Beat.
	 * @param authCode "AUTH_OK" return auth code.
	 */
	private void sendAuthCodeToServer(String authCode){
		// The upload runs asynchronously through BeatApp.then; a failure is only logged and never
		// retried here.
		if (!TextUtils.isEmpty(authCode)) {
			BeatApp.getInstance().then(new GoogleNowService(this).upsertNowAuthCode(authCode), new CompleteCallback<Boolean>() {
				@Override
				protected void onSuccess(Boolean result) {
				}
				@Override
				protected void onError(Throwable e) {
					super.onError(e);
					Log.e(TAG, "[fail] upsert auth code to server : " + e.toString());
				}
			});
		}
	}
}
