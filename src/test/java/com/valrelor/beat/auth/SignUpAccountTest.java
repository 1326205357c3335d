package com.valrelor.beat.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RadioButton;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.R;
import com.valrelor.beat.TestApp;
import com.valrelor.beat.activities.InputUserInfoActivity;
import com.valrelor.beat.activities.SplashActivity;
import com.valrelor.beat.api.services.session.SessionBuilder;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.HashMap;
import java.util.concurrent.Callable;

/** A new user who signs up is still signed in when the app starts anew. */
@RunWith(RobolectricTestRunner.class)
public class SignUpAccountTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestApp.useStandInServer();
    }

    @Test
    public void aSignUpStoresItsAccountAndTheNextStartGoesHome() throws Exception {
        TestApp.signOut();
        TestApp.useDevice("356938035643812");
        TestApp.bindPlayer();
        HashMap<String, Object> data = new HashMap<>();
        data.put("email", "joined" + System.nanoTime() + "@example.com");
        data.put("password", "abcdef");
        final InputUserInfoActivity form = Robolectric.buildActivity(InputUserInfoActivity.class,
                InputUserInfoActivity.createIntentWithData(BeatApp.getInstance(), InputUserInfoActivity.MODE_EMAIL, data)).setup().get();
        ((EditText) form.findViewById(R.id.input_name)).setText("Joon");
        ((EditText) form.findViewById(R.id.input_age)).setText("31");
        ((RadioButton) form.findViewById(R.id.radio_male)).setChecked(true);
        form.findViewById(R.id.btn_signup).performClick();
        assertEquals(Boolean.TRUE, TestApp.waitFor(new Callable<Boolean>() {
            @Override public Boolean call() { return form.isFinishing(); }
        }, 15000));
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());

        // A new process: nothing in memory, a new BeatApp over the same device, then the splash
        TestApp.signOut();
        ReflectionHelpers.setField(SessionBuilder.defaultBuilder(), "session", null);
        BeatApp restarted = new BeatApp();
        ReflectionHelpers.callInstanceMethod(restarted, "attachBaseContext",
                ReflectionHelpers.ClassParameter.from(Context.class, RuntimeEnvironment.getApplication().getBaseContext()));
        restarted.onCreate();
        final Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = TestApp.waitFor(new Callable<Intent>() {
            @Override public Intent call() {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                return shadowOf(splash).getNextStartedActivity();
            }
        }, 20000);
        assertNotNull("the splash routes nowhere", next);
        assertEquals("com.valrelor.beat.home.HomeActivity", next.getComponent().getClassName());
    }
}
