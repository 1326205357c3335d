package com.valrelor.beat.rights;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.TestApp;
import com.valrelor.beat.api.services.UserService;
import com.valrelor.beat.provider.resolvers.UserResolver;

import java.util.concurrent.TimeUnit;

/** Test support for helper C's tests: a seed user signs in, as after a logout of whoever came before. */
public final class SignedUser {
    private SignedUser() {}

    public static void signIn(String email, String password) throws Exception {
        // As logout does: no current user is kept from an earlier test or account.
        UserResolver.i(BeatApp.getInstance()).clearCurrentUser();
        TestApp.signIn(email, password);
    }

    /** A new account of its own, signed up as the app does, then signed in: no other test touches it. */
    public static String fresh() throws Exception {
        UserService users = new UserService(BeatApp.getInstance());
        String email = "fresh" + System.nanoTime() + "@example.com";
        String clientId = BeatApp.getSession(BeatApp.getInstance()).getConfig().getClientId();
        TestApp.bindPlayer();
        if (((android.telephony.TelephonyManager) BeatApp.getInstance().getSystemService(android.content.Context.TELEPHONY_SERVICE)).getDeviceId() == null) {
            TestApp.useDevice("356938035643811");
        }
        users.signupByEmail(email, "abcdef", clientId, "Fresh Tester", "", "M", 30, "").get(15, TimeUnit.SECONDS);
        signIn(email, "abcdef");
        return email;
    }

    public static void mina() throws Exception {
        signIn("mina@example.com", "secret1");
    }
}
