package com.valrelor.beat.links;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.R;
import com.valrelor.beat.TestApp;
import com.valrelor.beat.activities.GatewayActivity;
import com.valrelor.beat.activities.LandingActivity;
import com.valrelor.beat.net.SignedIn;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Gateway and landing links open the right screen; signed-out users go to the entrance. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestApp.useStandInServer();
    }

    private static Activity open(Class<? extends Activity> type, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        intent.setClass(RuntimeEnvironment.getApplication(), type);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void signedOutLinkGoesToTheEntranceAndIsKept() throws Exception {
        SignedIn.out();
        BeatApp.redirectUri = null;
        Activity gateway = open(GatewayActivity.class, "https://beat.example/albums/4001");
        Intent next = TestApp.nextActivity(gateway, 5000);
        assertEquals("com.valrelor.beat.activities.EntranceActivity", next.getComponent().getClassName());
        assertEquals(Uri.parse("https://beat.example/albums/4001"), BeatApp.redirectUri);
        assertTrue(gateway.isFinishing());
    }

    @Test
    public void signedInLinksOpenTheirScreens() throws Exception {
        SignedIn.as("mina@example.com", "secret1");
        Activity gateway = open(GatewayActivity.class, "https://beat.example/albums/4001");
        Intent album = TestApp.nextActivity(gateway, 5000);
        assertEquals("com.valrelor.beat.activities.musicinfo.AlbumInfoActivity", album.getComponent().getClassName());
        assertEquals("4001", album.getStringExtra("album_id"));
        assertTrue(gateway.isFinishing());

        Activity landing = open(LandingActivity.class, "bpc://landing?type=track_detail&track_id=000000000000000000000000005001");
        Intent track = TestApp.nextActivity(landing, 5000);
        assertEquals("com.valrelor.beat.activities.musicinfo.TrackInfoActivity", track.getComponent().getClassName());

        Activity web = open(LandingActivity.class, "https://beat.example/event");
        Intent browser = TestApp.nextActivity(web, 5000);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://beat.example/event", browser.getDataString());
        assertTrue(web.isFinishing());

        Activity noType = open(LandingActivity.class, "bpc://landing?track_id=000000000000000000000000005001");
        assertTrue(noType.isFinishing());

        // an episode link without its number plays the channel
        Activity episode = open(LandingActivity.class, "bpc://landing?type=play_episode&channel_id=7");
        Intent radio = TestApp.nextActivity(episode, 5000);
        assertEquals("com.valrelor.beat.home.HomeActivity", radio.getComponent().getClassName());
        assertEquals(-1, radio.getIntExtra("channel_episode_no", 0));
    }

    @Test
    public void inviteLinkOffersTheAppsAndSharesTheInvitation() throws Exception {
        SignedIn.as("mina@example.com", "secret1");
        final FragmentActivity landing = (FragmentActivity) open(LandingActivity.class, "bpc://landing?type=invite_friends");
        Fragment picker = TestApp.waitFor(() -> {
            Fragment f = landing.getSupportFragmentManager().findFragmentByTag("invite");
            return f != null && f.getView() != null ? f : null;
        }, 10000);
        assertNotNull("no app picker", picker);
        for (int id : new int[] {R.id.btn_kakao, R.id.btn_band, R.id.btn_fb}) {
            assertEquals(View.VISIBLE, picker.getView().findViewById(id).getVisibility());
        }
        picker.getView().findViewById(R.id.btn_other).performClick();
        Intent share = TestApp.nextActivity(landing, 10000);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).length() > 0);
    }
}
