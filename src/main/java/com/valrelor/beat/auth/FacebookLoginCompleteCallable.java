/*
 * Finishes a Facebook sign-in once the server call completes. When LoginHelper.handleError reports
 * no error, onComplete reads the access token from the result map and puts it on both the shared
 * network session and the default session builder's auth provider. It then picks an email: the one
 * given to the constructor, or else the stored current user's. With that email it saves the
 * account tagged with the "facebook" social type, clears the last login email and reports success
 * through the callback. When handleError returns true, nothing else happens here.
 */
package com.valrelor.beat.auth;

import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.api.services.session.IAuthProvider;
import com.valrelor.beat.api.services.session.SessionBuilder;
import com.valrelor.beat.concurrent.CompleteCallable;
import com.valrelor.beat.net.NetworkSession;
import com.valrelor.beat.preference.BeatPreference;
import com.valrelor.beat.provider.contents.UserContent;
import com.valrelor.beat.provider.resolvers.UserResolver;

import java.util.Map;

public final class FacebookLoginCompleteCallable
implements CompleteCallable {
    private Context context;
    private LoginHelper.LoginCallback callback;
    private String graphUserId;
    private NetworkSession beatSession;
    private String email;

    public FacebookLoginCompleteCallable(String graphUserId, LoginHelper.LoginCallback loginCallback, Context context, NetworkSession networkSession, String email) {
        this.graphUserId = graphUserId;
        this.callback = loginCallback;
        this.context = context;
        this.beatSession = networkSession;
        this.email = email;
    }

    @Override
    public final void onComplete(Object object, Throwable throwable) {
        // The result is expected to be a map holding at least an "access_token" entry.
        Map map = (Map)object;
        if (!LoginHelper.handleError(throwable, "facebook", this.graphUserId, this.callback, this.context)) {
            String accessToken = map.get("access_token").toString();
            this.beatSession.token = accessToken;
            SessionBuilder.defaultBuilder().authProvider = new IAuthProvider(accessToken, "not.identified@company.example");
            Bundle bundle = new Bundle();
            bundle.putString("com.valrelor.beat.auth.social.type", "facebook");
            String email = this.email;
            // An empty or null email from the constructor falls back to the locally stored current
            // user's email.
            if (TextUtils.isEmpty(email)) {
                UserContent userContent = UserResolver.i(BeatApp.getInstance()).getCurrentUser();
                // Without a stored user the account can't be saved, so this reports an error and
                // returns before saveAccount and onSuccess.
                if (userContent == null) {
                    this.callback.onError(new IllegalStateException("facebook auth success but can not get logged in user"));
                    return;
                }
                email = userContent.getEmail();
            }
            LoginHelper.saveAccount(AccountManager.get(BeatApp.getInstance()), this.beatSession, email, bundle);
            BeatPreference.setLastLoginEmail(BeatApp.getInstance(), "");
            this.callback.onSuccess();
            return;
        }
    }
}
