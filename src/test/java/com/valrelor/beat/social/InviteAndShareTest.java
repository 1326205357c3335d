package com.valrelor.beat.social;

import static com.valrelor.beat.social.Signed.app;
import static com.valrelor.beat.social.Signed.await;
import static com.valrelor.beat.social.Signed.result;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.TestApp;
import com.valrelor.beat.api.model.Invitation;
import com.valrelor.beat.api.services.UserService;
import com.valrelor.beat.helpers.SnsShareStarter;
import com.valrelor.beat.provider.contents.TrackContent;
import com.valrelor.beat.provider.resolvers.TrackResolver;
import com.valrelor.beat.provider.resolvers.UserResolver;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** Jobs 60-61: an invitation code rewards once; a track is shared through the chooser with its link. */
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
        TrackContent track = result(h -> TrackResolver.i(app()).getTrackByTrackId("5001", h));
        // the share sheet's activity starts the share
        android.app.Activity sheetHost = org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup().get();
        new SnsShareStarter(sheetHost, track).startShare(new SnsShareStarter.ShareItem("etc", "ET CETERA", "Listen"));
        Intent chooser = TestApp.nextActivity(sheetHost, 15000);
        assertNotNull("no share chooser", chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("Listen\n") && text.contains(track.getName()) && text.contains("http"));
    }
}
