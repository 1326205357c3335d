package com.valrelor.beat.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.BeatSecurity;
import com.valrelor.beat.BeatSecurityFactory;
import com.valrelor.beat.Events;
import com.valrelor.beat.R;
import com.valrelor.beat.activities.BeatActivity;
import com.valrelor.beat.api.MapperFactory;
import com.valrelor.beat.api.services.session.IAuthProvider;
import com.valrelor.beat.api.services.session.OAuthException;
import com.valrelor.beat.api.services.session.SessionBuilder;
import com.valrelor.beat.concurrent.CompleteCallable;
import com.valrelor.beat.dialogs.UnregisterDeviceDialog;
import com.valrelor.beat.net.NetworkSession;
import com.valrelor.beat.preference.BeatPreference;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

/**
 * Signs in with e-mail, Kakao or Facebook and stores the signed-in account.
 * KakaoLoginCompleteCallable and FacebookLoginCompleteCallable handle the Kakao and Facebook replies.
 */
public final class LoginHelper {
    /**
     * Receives login outcomes; handleError is also handed this callback.
     */
    public interface LoginCallback {

        /**
         * Login Fail
         */
        public void onFail();

        /**
         * 회원가입이 필요한 상황.
         */
        public void signupRequired();

        /**
         * 새로운 기기에서의 로그인 시도를 감지
         */
        public void suggestUnregistDevice(String loginType);

        /**
         * Error Raised
         * @param throwable
         */
        public void onError(Throwable throwable);

        /**
         * Login success
         */
        public void onSuccess();
    }

    /**
     * Completion handler for the e-mail login; it keeps the address so it can be stored after a
     * successful call.
     */
    public static final class LoginCallbackDelegator implements CompleteCallable {
        private Context context;
        private String email;
        private LoginHelper.LoginCallback callback;
        private AccountManager accountManager;
        private NetworkSession session;

        public LoginCallbackDelegator(String email, LoginHelper.LoginCallback loginCallback, Context context, AccountManager accountManager, NetworkSession networkSession) {
            this.email = email;
            this.callback = loginCallback;
            this.context = context;
            this.accountManager = accountManager;
            this.session = networkSession;
        }

        @Override
        public final void onComplete(Object object, Throwable throwable) {
            // Only when handleError returns false are the email saved, the account stored and onSuccess
            // called; otherwise this method does nothing more.
            if (!LoginHelper.handleError(throwable, "e-mail", this.email, this.callback, this.context)) {
                BeatPreference.setLastLoginEmail(BeatApp.getInstance(), this.email);
                // A null bundle is passed here, while the social logins tag their account with a type
                // bundle.
                LoginHelper.saveAccount(this.accountManager, this.session, this.email, null);
                this.callback.onSuccess();
                return;
            }
        }
    }

    /**
     * Signs in with a Kakao account; a purge device id releases that device for this one.
     */
    public static void loginWithKakao(long kakaoId, String kakaoAccessToken, String purgeDeviceId, LoginCallback callback, Context context) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("kakao_id", Long.toString(kakaoId)));
        params.add(new BasicNameValuePair("kakao_access_token", kakaoAccessToken));
        NetworkSession session = BeatApp.getSession(context);
        requestToken(session, "kakao", params, purgeDeviceId, new KakaoLoginCompleteCallable(kakaoId, callback, context, session), callback);
    }

    /**
     * Signs in with a Facebook account; email may be null when Facebook did not share it.
     */
    public static void loginWithFacebook(String graphUserId, String accessToken, String email, String purgeDeviceId, LoginCallback callback, Context context) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("graph_user_id", graphUserId));
        params.add(new BasicNameValuePair("access_token", accessToken));
        NetworkSession session = BeatApp.getSession(context);
        requestToken(session, "facebook", params, purgeDeviceId, new FacebookLoginCompleteCallable(graphUserId, callback, context, session, email), callback);
    }

    // OAuth2 token request with the given grant and this device's id and signature, as the
    // password grant of NetworkSession.authenticate sends them.
    private static void requestToken(NetworkSession session, String grantType, List<NameValuePair> params, String purgeDeviceId,
            CompleteCallable handler, LoginCallback callback) {
        String clientId = session.getConfig().getClientId();
        String deviceId;
        try {
            deviceId = BeatSecurityFactory.createInstance(BeatApp.getInstance()).getDeviceUniqueIdForAPI();
        } catch (BeatSecurity.UnsupportedDeviceException e) {
            callback.onError(e);
            return;
        }
        params.add(new BasicNameValuePair("grant_type", grantType));
        params.add(new BasicNameValuePair("client_id", clientId));
        params.add(new BasicNameValuePair("device_id", deviceId));
        params.add(new BasicNameValuePair("device_model", BeatSecurity.getModelName()));
        params.add(new BasicNameValuePair("device_sig", BeatSecurity.createSignature(deviceId)));
        if (!TextUtils.isEmpty(purgeDeviceId)) {
            params.add(new BasicNameValuePair("device_purge_id", purgeDeviceId));
        }
        HttpEntity payload = null;
        try {
            payload = new UrlEncodedFormEntity(params, "utf-8");
        } catch (UnsupportedEncodingException e) {
        }
        String url = "/1/oauth/access_token?grant_type=" + grantType + "&client_id=" + clientId;
        BeatApp.getInstance().then(session.postJson(url, payload), handler);
    }

    /**
     * Hands a failed login to the callback and returns true; returns false when there is no
     * error. The token endpoint answers errors as OAuthException: "user_not_found" asks for
     * sign-up, "device_limit_exceeded" carries the registered devices (a JSON list) in its
     * description and offers to release one, "invalid_grant" is a refused login.
     */
    static boolean handleError(Throwable throwable, String method, String id, LoginCallback callback, Context context) {
        if (throwable == null) {
            return false;
        }
        OAuthException oauth = null;
        for (Throwable t = throwable; t != null && oauth == null; t = t.getCause()) {
            if (t instanceof OAuthException) {
                oauth = (OAuthException) t;
            }
        }
        if (oauth == null) {
            callback.onError(throwable);
        } else if ("user_not_found".equals(oauth.getError())) {
            callback.signupRequired();
        } else if ("device_limit_exceeded".equals(oauth.getError()) && context instanceof BeatActivity) {
            List<Map<String, Object>> devices;
            try {
                devices = MapperFactory.getMapper().readValue(oauth.getErrorDescription(), List.class);
            } catch (IOException e) {
                callback.onError(e);
                return true;
            }
            UnregisterDeviceDialog.showInstance((BeatActivity) context, devices, method, id, callback);
        } else if ("invalid_grant".equals(oauth.getError())) {
            String message = oauth.getErrorDescription();
            new AlertDialog.Builder(context)
                    .setMessage(TextUtils.isEmpty(message) ? context.getString(R.string.error_check_auth) : message)
                    .setPositiveButton(android.R.string.ok, new InvalidGrantOkClickListener())
                    .setOnCancelListener(new InvalidGrantCancelListener())
                    .show();
            callback.onFail();
        } else {
            callback.onError(oauth);
        }
        return true;
    }

    /**
     * Stores the signed-in account (one at a time) with the session's token, makes it the
     * session's auth provider and announces the sign-in.
     */
    public static void saveAccount(AccountManager accountManager, NetworkSession session, String email, Bundle userData) {
        for (Account old : accountManager.getAccountsByType(BeatApp.ACCOUNT_TYPE)) {
            if (!old.name.equals(email)) {
                accountManager.removeAccount(old, null, null);
            }
        }
        Account account = new Account(email, BeatApp.ACCOUNT_TYPE);
        if (!accountManager.addAccountExplicitly(account, null, userData) && userData != null) {
            for (String key : userData.keySet()) {
                accountManager.setUserData(account, key, userData.getString(key));
            }
        }
        accountManager.setAuthToken(account, BeatApp.ACCOUNT_TYPE, session.token);
        SessionBuilder.defaultBuilder().authProvider = new IAuthProvider(session.token, email);
        EventBus.getDefault().post(new Events.OnAuthenticatedEvent(session.token, email, true));
    }
}
