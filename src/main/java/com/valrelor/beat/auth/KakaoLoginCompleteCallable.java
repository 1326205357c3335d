/*
 * Finishes a Kakao sign-in once the server call completes. When LoginHelper.handleError reports no
 * error, onComplete reads the access token and email from the result map. It stores the token on
 * the shared network session and saves the account tagged with the "kakao" social type. It then
 * clears the last login email and reports success through the callback.
 */
package com.valrelor.beat.auth;

import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.concurrent.CompleteCallable;
import com.valrelor.beat.net.NetworkSession;
import com.valrelor.beat.preference.BeatPreference;

import java.util.Map;

/**
 * Completion handler for the kakao login; kakaoId is passed to handleError as a string.
 */
public final class KakaoLoginCompleteCallable implements CompleteCallable {
    private long kakaoId;
    private Context context;
    private LoginHelper.LoginCallback callback;
    private NetworkSession beatSession;

    public KakaoLoginCompleteCallable(long kakaoId, LoginHelper.LoginCallback loginCallback, Context context, NetworkSession networkSession) {
        this.kakaoId = kakaoId;
        this.callback = loginCallback;
        this.context = context;
        this.beatSession = networkSession;
    }

    @Override
    public final void onComplete(Object object, Throwable throwable) {
        Map map = (Map) object;
        // A true return means handleError has already dealt with the failure, so the method does
        // nothing more.
        if (!LoginHelper.handleError(throwable, "kakao", String.valueOf(this.kakaoId), this.callback, this.context)) {
            String accessToken = map.get("access_token").toString();
            // Unlike the Facebook flow, the email comes straight from the result map, with no
            // fallback to a stored user.
            String email = map.get("email").toString();
            this.beatSession.token = accessToken;
            Bundle bundle = new Bundle();
            bundle.putString("com.valrelor.beat.auth.social.type", "kakao");
            LoginHelper.saveAccount(AccountManager.get(BeatApp.getInstance()), this.beatSession, email, bundle);
            BeatPreference.setLastLoginEmail(BeatApp.getInstance(), "");
            this.callback.onSuccess();
            return;
        }
    }
}
