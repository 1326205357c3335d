package com.valrelor.beat.net;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.TestApp;
import com.valrelor.beat.provider.resolvers.UserResolver;

/** Test support for helper E's tests: switching users as logout then login would, within one test JVM. */
public final class SignedIn {
    private SignedIn() {}

    public static void as(String email, String password) throws Exception {
        // the previous test's user row outlives the test's app, as after a logout it would not
        UserResolver.create(BeatApp.getInstance()).clearCurrentUser();
        TestApp.signIn(email, password);
    }

    /** Nobody signed in, and no stored user row (as SettingsFragment's logout leaves it). */
    public static void out() {
        TestApp.signOut();
        UserResolver.create(BeatApp.getInstance()).clearCurrentUser();
    }
}
