package com.valrelor.beat.api.services.session;

import android.content.Context;

import com.valrelor.beat.net.NetworkSession;

/**
 * Holds the signed-in auth provider and hands out the shared NetworkSession built from
 * SessionConfiguration.
 */
public final class SessionBuilder {
    private static final SessionBuilder defaultBuilder = new SessionBuilder();

    public IAuthProvider authProvider;
    private NetworkSession session;

    public static SessionBuilder defaultBuilder() {
        return defaultBuilder;
    }

    /**
     * The same session is returned on every call, so a token set on it is seen by all services.
     * A new session takes the auth provider's token.
     */
    public synchronized NetworkSession with(Context context) {
        if (session == null) {
            Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            NetworkSession s = new NetworkSession();
            s.context = app;
            s.config = new NetworkSession.Config(SessionConfiguration.fromSettings(app));
            s.token = (authProvider != null) ? authProvider.getToken() : null;
            session = s;
        }
        return session;
    }
}
