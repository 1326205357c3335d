package com.valrelor.beat.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.R;
import com.valrelor.beat.TestApp;
import com.valrelor.beat.activities.FindAccountActivity;
import com.valrelor.beat.api.services.UserService;
import com.valrelor.beat.api.services.session.SessionBuilder;
import com.valrelor.beat.dialogs.BeatFeedbackDialog;
import com.valrelor.beat.preference.SettingsActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** Log out and delete the account from the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestApp.useStandInServer();
    }

    @Before
    public void newProcess() {
        TestApp.signOut();
    }

    private static SettingsActivity settings() throws Exception {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertFalse("settings closed: no user", activity.isFinishing());
        return activity;
    }

    private static void click(SettingsActivity activity, String key) {
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.content);
        Preference preference = fragment.findPreference(key);
        assertTrue(preference.getOnPreferenceClickListener().onPreferenceClick(preference));
    }

    private static void waitFinished(final Activity activity) throws Exception {
        assertEquals(Boolean.TRUE, TestApp.waitFor(new Callable<Boolean>() {
            @Override public Boolean call() { return activity.isFinishing(); }
        }, 15000));
    }

    private static boolean signedOut() {
        return AccountManager.get(BeatApp.getInstance()).getAccountsByType(BeatApp.ACCOUNT_TYPE).length == 0
                && SessionBuilder.defaultBuilder().authProvider == null;
    }

    @Test
    public void logoutClearsTheAccountAndClosesEveryScreen() throws Exception {
        TestApp.useDevice("356938035643891");
        TestApp.signIn("tae@example.com", "secret4");
        Activity other = Robolectric.buildActivity(FindAccountActivity.class).setup().get();
        SettingsActivity activity = settings();
        click(activity, "settings_logout");
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertNotNull(confirm);
        confirm.findViewById(R.id.dialog_btn_neutral).performClick();
        waitFinished(activity);
        waitFinished(other);
        assertTrue(signedOut());
    }

    /** The newest shown feedback dialog that is not among the given ones. */
    private static BeatFeedbackDialog nextFeedback(final SettingsActivity activity, final List<BeatFeedbackDialog> seen) throws Exception {
        BeatFeedbackDialog dialog = TestApp.waitFor(new Callable<BeatFeedbackDialog>() {
            @Override public BeatFeedbackDialog call() {
                for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                    if (f instanceof BeatFeedbackDialog && f.getView() != null && !seen.contains(f)) {
                        return (BeatFeedbackDialog) f;
                    }
                }
                return null;
            }
        }, 15000);
        assertNotNull("no feedback dialog", dialog);
        seen.add(dialog);
        return dialog;
    }

    @Test
    public void deleteAccountAfterTheSurveyRemovesTheUser() throws Exception {
        TestApp.useDevice("356938035643892");
        String email = "leave" + System.nanoTime() + "@example.com";
        UserService users = new UserService(BeatApp.getInstance());
        users.signupByEmail(email, "abcdef", BeatApp.getSession(BeatApp.getInstance()).getConfig().getClientId(),
                "Leaver", "", "male", 40, "").get(15, TimeUnit.SECONDS);
        TestApp.signIn(email, "abcdef");
        SettingsActivity activity = settings();
        List<BeatFeedbackDialog> seen = new ArrayList<>();
        click(activity, "settings_delete_user");
        nextFeedback(activity, seen).getView().findViewById(R.id.btn_negative).performClick(); // "yes, delete"
        ViewGroup reasons = (ViewGroup) nextFeedback(activity, seen).getView().findViewById(R.id.list_feedback_items);
        assertTrue("the survey lists no reasons", reasons.getChildCount() > 0);
        reasons.getChildAt(0).performClick();
        nextFeedback(activity, seen).getView().findViewById(R.id.btn_positive).performClick();
        waitFinished(activity);
        assertTrue(signedOut());
        assertTrue("the address is still taken", users.checkEmailAvailable(email).get(15, TimeUnit.SECONDS));
    }
}
