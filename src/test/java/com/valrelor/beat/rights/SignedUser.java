package com.valrelor.beat.rights;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.TestApp;
import com.valrelor.beat.provider.resolvers.UserResolver;

/** Test support for helper C's tests: a seed user signs in, as after a logout of whoever came before. */
public final class SignedUser {
    private SignedUser() {}

    public static void signIn(String email, String password) throws Exception {
        // As logout does: no current user is kept from an earlier test or account.
        UserResolver.i(BeatApp.getInstance()).clearCurrentUser();
        TestApp.signIn(email, password);
    }

    public static void mina() throws Exception {
        signIn("mina@example.com", "secret1");
    }
}
