package com.valrelor.beat.rights;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.TestApp;
import com.valrelor.beat.services.BeatPlaybackService;

import org.robolectric.Robolectric;

/** Test support for helper C's tests: the player service answers BeatApp's binding, then a seed user signs in. */
public final class SignedUser {
    private SignedUser() {}

    public static void signIn(String email, String password) throws Exception {
        BeatApp app = BeatApp.getInstance();
        BeatPlaybackService player = Robolectric.buildService(BeatPlaybackService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BeatPlaybackService.class), player.onBind(new Intent()));
        TestApp.signIn(email, password);
    }

    public static void mina() throws Exception {
        signIn("mina@example.com", "secret1");
    }
}
