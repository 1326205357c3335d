// Stand-in for the Kakao SDK session (Kakao sign-in cannot be had): the session is always closed, it has
// no access token, and a sign-in result handed to it ends in onSessionOpenFailed.
package com.kakao.auth;

import android.app.Activity;
import android.content.Intent;

import com.kakao.util.exception.KakaoException;

import java.util.ArrayList;
import java.util.List;

public class Session {
    private static final Session currentSession = new Session();

    public final List<ISessionCallback> sessionCallbacks = new ArrayList<ISessionCallback>();
    public final AuthCodeGetter getterAuthCode = new AuthCodeGetter();

    public static Session getCurrentSession() {
        return currentSession;
    }

    public String getAccessToken() {
        return null;
    }

    public boolean isClosed() {
        return true;
    }

    /** Opening from a stored token: there is none. */
    public boolean implicitOpen() {
        return false;
    }

    /** Starts sign-in: it cannot be had, so the callbacks hear that opening failed. */
    public void open(AuthType authType, Activity activity) {
        notifyOpenFailed();
    }

    public void internalClose(KakaoException exception, boolean forced) {
    }

    /** Receives the sign-in activity result: sign-in is not available, so it fails. */
    public final class AuthCodeGetter {
        public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
            notifyOpenFailed();
            return true;
        }
    }

    private void notifyOpenFailed() {
        List<ISessionCallback> callbacks;
        synchronized (sessionCallbacks) {
            callbacks = new ArrayList<ISessionCallback>(sessionCallbacks);
        }
        for (ISessionCallback callback : callbacks) {
            callback.onSessionOpenFailed(new KakaoException("Kakao sign-in is not available"));
        }
    }
}
