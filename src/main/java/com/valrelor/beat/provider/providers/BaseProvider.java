package com.valrelor.beat.provider.providers;

import android.content.Context;
import android.text.TextUtils;

import com.valrelor.beat.api.services.session.IAuthProvider;
import com.valrelor.beat.api.services.session.SessionBuilder;

/**
 * Base of the providers that BeatContentProvider calls by name. Each provider works for one call
 * with the context it was built with.
 */
public abstract class BaseProvider {
    protected Context context;

    public final Context getContext() {
        return context;
    }

    public final void setContext(Context context) {
        this.context = context;
    }

    /**
     * True while an access token is stored for the signed-in user.
     */
    protected final boolean isLoggedIn() {
        IAuthProvider authProvider = SessionBuilder.defaultBuilder().authProvider;
        return authProvider != null && !TextUtils.isEmpty(authProvider.getToken());
    }
}
