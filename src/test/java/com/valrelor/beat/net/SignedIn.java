package com.valrelor.beat.net;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.TestApp;
import com.valrelor.beat.api.services.session.SessionBuilder;
import com.valrelor.beat.provider.resolvers.UserResolver;
import com.valrelor.beat.services.BeatPlaybackService;

import org.robolectric.Robolectric;

/** Test support for helper E's tests: the player service answers BeatApp's binding, then a user signs in. */
public final class SignedIn {
    private SignedIn() {}

    public static void as(String email, String password) throws Exception {
        BeatApp app = BeatApp.getInstance();
        BeatPlaybackService player = Robolectric.buildService(BeatPlaybackService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BeatPlaybackService.class), player.onBind(new Intent()));
        // the previous test's user row outlives the test's app, as after a logout it would not
        UserResolver.create(app).clearCurrentUser();
        TestApp.signIn(email, password);
    }

    /** Drops the session's sign-in as SettingsFragment's logout does (it outlives a test's app). */
    public static void out() {
        SessionBuilder.defaultBuilder().authProvider = null;
        UserResolver.create(BeatApp.getInstance()).clearCurrentUser();
    }
}
