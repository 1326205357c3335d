package com.valrelor.beat.account;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.widget.EditText;
import android.widget.RadioButton;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.R;
import com.valrelor.beat.TestApp;
import com.valrelor.beat.activities.InputUserInfoActivity;
import com.valrelor.beat.auth.LoginHelper;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.concurrent.Callable;

/**
 * Facebook and Kakao sign-in as far as this machine allows. The SDK sign-in itself
 * cannot be had (the Kakao stand-in session never opens, Facebook's servers are out of reach), so
 * the tests start where the app hands the SDK's user to LoginHelper and to the sign-up form.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialLoginTest {

    /** Records the login outcome the way the screens' callbacks receive it. */
    static final class Outcome implements LoginHelper.LoginCallback {
        volatile String result;
        @Override public void onFail() { result = "fail"; }
        @Override public void signupRequired() { result = "signup"; }
        @Override public void suggestUnregistDevice(String purgeId) { result = "device"; }
        @Override public void onError(Throwable e) { result = "error " + e; }
        @Override public void onSuccess() { result = "success"; }

        String await() throws Exception {
            return TestApp.waitFor(new Callable<String>() {
                @Override public String call() { return result; }
            }, 15000);
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        TestApp.useStandInServer();
    }

    @Before
    public void device() {
        TestApp.signOut();
        TestApp.useDevice("3569380356438" + (10 + (int) (System.nanoTime() % 80)));
        TestApp.bindPlayer();
    }

    private static void fillAndSignUp(int mode, HashMap<String, Object> data, String email) throws Exception {
        final InputUserInfoActivity form = Robolectric.buildActivity(InputUserInfoActivity.class,
                InputUserInfoActivity.createIntentWithData(BeatApp.getInstance(), mode, data)).setup().get();
        ((EditText) form.findViewById(R.id.input_name)).setText("Social Tester");
        ((EditText) form.findViewById(R.id.input_email)).setText(email);
        ((EditText) form.findViewById(R.id.input_age)).setText("31");
        ((RadioButton) form.findViewById(R.id.radio_male)).setChecked(true);
        form.findViewById(R.id.btn_signup).performClick();
        assertEquals(Boolean.TRUE, TestApp.waitFor(new Callable<Boolean>() {
            @Override public Boolean call() { return form.isFinishing(); }
        }, 15000));
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
    }

    private static void assertAccount(String email, String type) {
        AccountManager am = AccountManager.get(BeatApp.getInstance());
        Account[] accounts = am.getAccountsByType(BeatApp.ACCOUNT_TYPE);
        assertEquals(1, accounts.length);
        assertEquals(email, accounts[0].name);
        assertEquals(type, am.getUserData(accounts[0], "com.valrelor.beat.auth.social.type"));
    }

    @Test
    public void facebookUserLogsInOrSignsUpFirst() throws Exception {
        Outcome known = new Outcome();
        LoginHelper.loginWithFacebook("fb-5550003", "fb-token", "sora@example.com", null, known, BeatApp.getInstance());
        assertEquals("success", known.await());
        assertAccount("sora@example.com", "facebook");

        String graphId = "fb-" + System.nanoTime();
        Outcome unknown = new Outcome();
        LoginHelper.loginWithFacebook(graphId, "fb-token", null, null, unknown, BeatApp.getInstance());
        assertEquals("signup", unknown.await());
        HashMap<String, Object> data = new HashMap<>();
        data.put("fb_user_id", graphId);
        data.put("access_token", "fb-token");
        String email = "fb" + System.nanoTime() + "@example.com";
        fillAndSignUp(InputUserInfoActivity.MODE_FACEBOOK, data, email);
        Outcome again = new Outcome();
        LoginHelper.loginWithFacebook(graphId, "fb-token", email, null, again, BeatApp.getInstance());
        assertEquals("success", again.await());
        assertAccount(email, "facebook");
    }

    @Test
    public void kakaoUserSignsUpThenLogsIn() throws Exception {
        long kakaoId = 800000 + System.nanoTime() % 100000;
        Outcome unknown = new Outcome();
        LoginHelper.loginWithKakao(kakaoId, "kakao-token", null, unknown, BeatApp.getInstance());
        assertEquals("signup", unknown.await());
        HashMap<String, Object> data = new HashMap<>();
        data.put("kakao_id", kakaoId);
        data.put("kakao_access_token", "kakao-token");
        String email = "kakao" + kakaoId + "@example.com";
        fillAndSignUp(InputUserInfoActivity.MODE_KAKAO, data, email);
        Outcome again = new Outcome();
        LoginHelper.loginWithKakao(kakaoId, "kakao-token", null, again, BeatApp.getInstance());
        assertEquals("success", again.await());
        assertAccount(email, "kakao");
    }
}
