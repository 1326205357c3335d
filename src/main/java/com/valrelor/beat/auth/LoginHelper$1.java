package com.valrelor.beat.auth;

import app.shared.auth.account.login.EventRegistrar;

import android.accounts.AccountManager;
import android.content.Context;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.concurrent.CompleteCallable;
import com.valrelor.beat.net.NetworkSession;
import com.valrelor.beat.preference.BeatPreference;

/**
 * Completion handler for the e-mail login; it keeps the address so it can be stored after a
 * successful call.
 */
public final class LoginHelper$1 implements CompleteCallable {
    private Context context;
    private String email;
    private LoginHelper$LoginCallback callback;
    private AccountManager accountManager;
    private NetworkSession session;

    public LoginHelper$1(String str, LoginHelper$LoginCallback loginHelper$LoginCallback, Context context, AccountManager accountManager, NetworkSession networkSession) {
        this.email = str;
        this.callback = loginHelper$LoginCallback;
        this.context = context;
        this.accountManager = accountManager;
        this.session = networkSession;
    }

    @Override
    public final void onComplete(Object object, Throwable throwable) {
        // Only when access$000 returns false are the email saved, the account stored and onSuccess
        // called; otherwise this method does nothing more.
        if (!EventRegistrar.access$000(throwable, "e-mail", this.email, this.callback, this.context)) {
            BeatPreference.setLastLoginEmail(BeatApp.getInstance(), this.email);
            // A null bundle is passed here, while the social logins tag their account with a type
            // bundle.
            EventRegistrar.saveAccount(this.accountManager, this.session, this.email, null);
            this.callback.onSuccess();
            return;
        }
    }
}
