package com.valrelor.beat.social;

import static com.valrelor.beat.social.Signed.app;
import static com.valrelor.beat.social.Signed.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.preference.Preference;
import android.webkit.WebView;
import android.widget.ListView;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.R;
import com.valrelor.beat.TestApp;
import com.valrelor.beat.activities.SnsLinkActivity;
import com.valrelor.beat.activities.musicinfo.TrackInfoActivity;
import com.valrelor.beat.api.model.Invitation;
import com.valrelor.beat.api.services.UserService;
import com.valrelor.beat.preference.SettingsActivity;
import com.valrelor.beat.preference.SubPreferenceActivity;
import com.valrelor.beat.provider.resolvers.UserResolver;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.Map;

/**
 * An invitation code rewards once; a track page's share sheet shares it through the chooser with its link;
 * the Facebook and Twitter rows of Settings › Connected accounts open the linking screen.
 */
@RunWith(RobolectricTestRunner.class)
public class InviteAndShareTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestApp.useStandInServer();
    }

    @Test
    public void invitationCodeIsAppliedOnce() throws Exception {
        Signed.mina();
        String code = UserResolver.i(app()).getCurrentUser().getInvitationCode();
        assertNotNull(code);
        Invitation invitation = await(new UserService(app()).makeInvitation());
        assertTrue(invitation.getInviteMessage().contains(code));
        assertNotNull(invitation.getInviteUrl());

        // a new user enters Mina's code
        String email = "guest" + System.nanoTime() + "@example.com";
        String clientId = BeatApp.getSession(app()).getConfig().getClientId();
        await(new UserService(app()).signupByEmail(email, "secret9", clientId, "Guest", "guest", "F", 22, null));
        TestApp.signIn(email, "secret9");
        Map<String, Object> first = await(new UserService(app()).insertInvitationCode(code));
        assertEquals(Boolean.TRUE, first.get("result"));
        Map<String, Object> again = await(new UserService(app()).insertInvitationCode(code));
        assertEquals(Boolean.FALSE, again.get("result"));
        Map<String, Object> unknown = await(new UserService(app()).insertInvitationCode("NOPE000"));
        assertEquals(Boolean.FALSE, unknown.get("result"));
    }

    @Test
    public void trackIsSharedThroughTheChooserWithItsLink() throws Exception {
        Signed.mina();
        // the track page's share button opens the share sheet; its other apps page offers the chooser
        TrackInfoActivity page = Robolectric.buildActivity(TrackInfoActivity.class,
                TrackInfoActivity.Companion.createIntent(app(), "000000000000000000000000005001")).setup().get();
        assertNotNull(TestApp.waitFor(() -> page.getTrack(), 15000));
        page.findViewById(R.id.btn_share).performClick();
        android.support.v4.app.DialogFragment sheet = TestApp.waitFor(() ->
                (android.support.v4.app.DialogFragment) page.getSupportFragmentManager().findFragmentByTag("share_action_sheet"), 5000);
        assertNotNull("no share sheet", sheet);
        sheet.getDialog().findViewById(R.id.txt_external).performClick();
        assertTrue(TestApp.waitFor(() -> sheet.getDialog().findViewById(R.id.btn_more) != null, 5000));
        sheet.getDialog().findViewById(R.id.btn_more).performClick();
        Intent chooser = TestApp.nextActivity(page, 15000);
        assertNotNull("no share chooser", chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains(page.getTrack().getName()) && text.contains("http"));
    }

    /** Taps the row titled so on a settings screen and returns the activity it starts. */
    static Intent tapRow(Activity screen, int title) throws Exception {
        ListView rows = screen.findViewById(android.R.id.list);
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItemAtPosition(i) instanceof Preference
                    && screen.getString(title).equals(((Preference) rows.getItemAtPosition(i)).getTitle())) {
                rows.performItemClick(rows.getChildAt(i - rows.getFirstVisiblePosition()), i, i);
            }
        }
        return TestApp.nextActivity(screen, 5000);
    }

    @Test
    public void connectedAccountsRowsOpenTheLinkingScreen() throws Exception {
        Signed.mina();
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Intent connect = tapRow(settings, R.string.settings_connect_sns);
        Activity accounts = Robolectric.buildActivity(SubPreferenceActivity.class, connect).setup().get();
        Intent facebook = tapRow(accounts, R.string.sns_facebook);
        assertEquals(SnsLinkActivity.class.getName(),
                app().getPackageManager().resolveActivity(facebook, 0).activityInfo.name);
        Intent twitter = tapRow(accounts, R.string.sns_twitter);
        assertEquals(SnsLinkActivity.class.getName(),
                app().getPackageManager().resolveActivity(twitter, 0).activityInfo.name);
        // the Twitter link opens the server's linking page
        Activity link = Robolectric.buildActivity(SnsLinkActivity.class, twitter).setup().get();
        WebView page = link.findViewById(R.id.sns_link_view);
        assertTrue(Shadows.shadowOf(page).getLastLoadedUrl().contains("social/twitter/start"));
    }
}
