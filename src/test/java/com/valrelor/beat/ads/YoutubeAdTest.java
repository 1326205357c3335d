package com.valrelor.beat.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;

import com.valrelor.beat.R;
import com.valrelor.beat.TestApp;
import com.valrelor.beat.activities.NowPlayingActivity;
import com.valrelor.beat.api.model.RadioAd;
import com.valrelor.beat.services.BeatPlaybackService;
import com.valrelor.beat.services.PlayerBinding;
import com.valrelor.beat.services.impl.context.RadioPlayContext;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * A YouTube video ad on the radio's now-playing screen, on a device without the YouTube
 * app. The player asks to get YouTube; cancelling that ends the ad: its panel goes and the radio
 * stops. The stand-in server serves no ads, so the radio's ad turn is given here.
 */
@RunWith(RobolectricTestRunner.class)
public class YoutubeAdTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestApp.useStandInServer();
    }

    @Test
    public void cancellingGetYoutubeEndsTheAd() throws Exception {
        final BeatPlaybackService player = PlayerBinding.bind();
        NowPlayingActivity screen = PlayerBinding.radioOnNowPlaying(player);
        shadowOf(Looper.getMainLooper()).idle();

        RadioAd ad = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false).readValue(
                "{\"_type\":\"radio_ad\",\"id\":\"91\",\"ad_type\":\"visual\",\"name\":\"Spring sale\",\"video\":{\"youtube_id\":\"yt91\"}}", RadioAd.class);
        ((RadioPlayContext) player.playContext).playVisualAd(ad);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog getYoutube = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no dialog to get YouTube", getYoutube);
        assertEquals("Get YouTube", shadowOf(getYoutube).getTitle().toString());
        assertEquals(View.VISIBLE, screen.videoAdPanel.getVisibility());

        getYoutube.cancel();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("the ad panel stays", View.GONE, screen.videoAdPanel.getVisibility());
        assertFalse("the radio plays on", player.isPlaying());

        // the ad is over: Play plays the radio again, once its page has the track that it plays (a late answer)
        final View play = screen.findViewById(R.id.btn_playpause_control);
        assertNotNull("Play never gets its track", TestApp.waitFor(() -> ReflectionHelpers.getField(play.getParent(), "playContext"), 15000));
        play.performClick();
        assertNotNull("Play is refused as during an ad", TestApp.waitFor(() -> player.isPlaying() ? player : null, 15000));
    }
}
