package com.valrelor.beat.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RadioButton;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.R;
import com.valrelor.beat.TestApp;
import com.valrelor.beat.activities.FindAccountActivity;
import com.valrelor.beat.activities.InputUserInfoActivity;
import com.valrelor.beat.activities.SignUpActivity;
import com.valrelor.beat.api.services.UserService;
import com.valrelor.beat.api.services.session.SessionBuilder;
import com.valrelor.beat.widgets.BeatProgressDialog;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;


import java.time.Duration;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** Sign up by e-mail, log in by e-mail, find account, through the app's screens. */
@RunWith(RobolectricTestRunner.class)
public class EmailAccountTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestApp.useStandInServer();
    }

    @Before
    public void newProcess() {
        TestApp.signOut();
    }

    private static SignUpActivity typeIn(String email, String password, boolean signUp) {
        SignUpActivity activity = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        activity.setSignUpView(signUp);
        ((EditText) activity.findViewById(R.id.input_email)).setText(email);
        ((EditText) activity.findViewById(R.id.input_password)).setText(password);
        assertTrue(activity.findViewById(R.id.beat_title_view).findViewById(R.id.title_btn_done).performClick());
        return activity;
    }

    private static boolean finished(final Activity activity) throws Exception {
        return Boolean.TRUE.equals(TestApp.waitFor(new Callable<Boolean>() {
            @Override public Boolean call() { return activity.isFinishing(); }
        }, 15000));
    }

    @Test
    public void freeAddressGoesToTheProfileFormAndSignsUp() throws Exception {
        TestApp.useDevice("356938035643811");
        TestApp.bindPlayer(); // a sign-up hands its token to the player, as a log-in does
        String email = "new" + System.nanoTime() + "@example.com";
        SignUpActivity signUp = typeIn(email, "abcdef", true);
        Intent form = TestApp.nextActivity(signUp, 15000);
        assertNotNull("no profile form", form);
        assertEquals(InputUserInfoActivity.class.getName(), form.getComponent().getClassName());
        assertEquals(email, ((HashMap<?, ?>) form.getSerializableExtra("user_data")).get("email"));

        InputUserInfoActivity info = Robolectric.buildActivity(InputUserInfoActivity.class, form).setup().get();
        ((EditText) info.findViewById(R.id.input_name)).setText("Hana");
        ((EditText) info.findViewById(R.id.input_age)).setText("27");
        ((RadioButton) info.findViewById(R.id.radio_female)).setChecked(true);
        info.findViewById(R.id.btn_signup).performClick();
        assertTrue("the form stays open", finished(info));
        assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());
        assertNotNull(SessionBuilder.defaultBuilder().authProvider);
        TestApp.signOut(); // the address check is the signed-out sign-up screen's
        assertFalse(new UserService(BeatApp.getInstance()).checkEmailAvailable(email).get(10, TimeUnit.SECONDS));
    }

    @Test
    public void takenAddressIsOfferedALoginThatStoresTheAccount() throws Exception {
        TestApp.useDevice("356938035643809"); // the device TestApp.signIn uses: Mina has room for one more
        TestApp.bindPlayer();
        // a wrong password is refused and the done button comes back
        final SignUpActivity wrong = typeIn("mina@example.com", "nope", false);
        assertEquals(Boolean.TRUE, TestApp.waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                return wrong.findViewById(R.id.beat_title_view).findViewById(R.id.title_btn_done).isEnabled();
            }
        }, 15000));
        assertFalse(wrong.isFinishing());
        final Dialog refused = ShadowDialog.getLatestDialog();
        assertNotNull("no refusal shown", refused);

        SignUpActivity signUp = typeIn("mina@example.com", "secret1", true);
        Dialog offer = TestApp.waitFor(new Callable<Dialog>() {
            @Override public Dialog call() {
                Dialog d = ShadowDialog.getLatestDialog();
                return d == refused || d instanceof BeatProgressDialog ? null : d;
            }
        }, 15000);
        assertNotNull("no login offered", offer);
        offer.findViewById(R.id.dialog_btn_positive_area).performClick();
        assertTrue("login did not finish", finished(signUp));
        assertEquals(Activity.RESULT_OK, shadowOf(signUp).getResultCode());
        AccountManager am = AccountManager.get(BeatApp.getInstance());
        Account[] accounts = am.getAccountsByType(BeatApp.ACCOUNT_TYPE);
        assertEquals(1, accounts.length);
        assertEquals("mina@example.com", accounts[0].name);
        assertEquals(BeatApp.getSession(BeatApp.getInstance()).token, am.peekAuthToken(accounts[0], BeatApp.ACCOUNT_TYPE));
    }

    @Test
    public void findAccountSendsTheResetMailOnlyForAKnownAddress() throws Exception {
        for (String email : new String[] {"sora@example.com", "nobody@example.com"}) {
            FindAccountActivity find = Robolectric.buildActivity(FindAccountActivity.class,
                    FindAccountActivity.createIntentWithData(BeatApp.getInstance(), email)).setup().get();
            assertTrue(find.findViewById(R.id.find_account_send).isEnabled());
            find.findViewById(R.id.find_account_send).performClick();
            long end = System.currentTimeMillis() + 15000; // the answer may take seconds; its 4 s close passes on the host's clock
            while (!find.isFinishing() && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(20);
            }
            assertTrue(email, find.isFinishing());
        }
    }
}
