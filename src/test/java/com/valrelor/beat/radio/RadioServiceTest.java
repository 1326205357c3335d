package com.valrelor.beat.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.TestApp;
import com.valrelor.beat.api.model.Artist;
import com.valrelor.beat.api.model.RadioChannel;
import com.valrelor.beat.api.model.RadioChannelComment;
import com.valrelor.beat.api.model.RadioChannelSlot;
import com.valrelor.beat.api.model.RadioEpisode;
import com.valrelor.beat.api.model.RadioSessionPolicy;
import com.valrelor.beat.api.services.RadioService;
import com.valrelor.beat.services.PlayerBinding;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * The radio calls that the channel list, credit dialogs, slot/episode pickers, comments, channel
 * artists and dislike dialogs make, against the stand-in server (user Rin, 5 hearts).
 */
@RunWith(RobolectricTestRunner.class)
public class RadioServiceTest {
    private RadioService radio;
    private String session;

    @BeforeClass
    public static void startServer() throws Exception {
        TestApp.useStandInServer();
    }

    @Before
    public void signIn() throws Exception {
        PlayerBinding.bind();
        TestApp.signIn("rin@example.com", "secret5");
        radio = new RadioService(BeatApp.getInstance());
        session = get(radio.getRadioSessionId());
        assertNotNull(session);
        assertEquals("the session id is kept", session, get(radio.getRadioSessionId()));
    }

    private static <T> T get(Future<T> future) throws Exception {
        return future.get(15, TimeUnit.SECONDS);
    }

    private static List<Integer> ids(List<RadioChannel> channels) {
        List<Integer> ids = new ArrayList<Integer>();
        for (RadioChannel c : channels) {
            ids.add(c.getId());
        }
        return ids;
    }

    /** Channel list, sections, situation pick and "my channels". */
    @Test
    public void channelListAndMyChannels() throws Exception {
        List<RadioChannel> channels = get(radio.getChannels(session));
        assertFalse(channels.isEmpty());
        assertFalse(get(radio.getRadioSections(session)).isEmpty());
        assertNotNull(get(radio.getSituationRecommendationChannels(session)));

        Pair<List<RadioChannel>, List<RadioChannel>> all = get(radio.getAllChannels());
        List<Integer> wanted = new ArrayList<Integer>();
        wanted.add(all.second.isEmpty() ? all.first.get(0).getId() : all.second.get(0).getId());
        wanted.add(all.first.get(0).getId());
        wanted.add(wanted.get(0));                       // duplicates are dropped
        assertTrue(get(radio.updateChannels(wanted)));
        assertEquals(wanted.subList(0, 2), ids(get(radio.getAllChannels()).first));
    }

    /** Credit is charged with hearts, metered by reports, refused past the hearts; ads skipped. */
    @Test
    public void creditChargedWithHeartsAndConsumed() throws Exception {
        int channel = get(radio.getChannels(session)).get(0).getId();
        RadioSessionPolicy before = get(radio.checkCreditPolicy(session, channel));
        assertNotNull(before);
        assertEquals(before, BeatApp.getCurrentRadioCreditPolicy());
        assertTrue(get(radio.chargeRadioCredit(1, session)));
        RadioSessionPolicy after = get(radio.checkCreditPolicy(session, channel));
        assertEquals(before.getCredits() + 3600, after.getCredits(), 0.1);
        assertNotNull(after.getExpiredAt());
        assertTrue(get(radio.consumeRadioCredit("play", 600, 0, 600, channel, "000000000000000000000000005001", session)));
        assertEquals(after.getCredits() - 600, get(radio.checkCreditPolicy(session, channel)).getCredits(), 0.1);
        assertFalse("more seconds than left", get(radio.consumeRadioCredit("play", 99999, 0, 1, channel, "000000000000000000000000005001", session)));
        assertFalse("more hearts than held", get(radio.chargeRadioCredit(1000, session)));
        // an ad is skipped: the first skip is free, the next one costs a heart that Rin has
        assertEquals(0, (int) get(radio.skipAd(session, "heart")));
        assertEquals(0, (int) get(radio.skipAd(session, "heart")));
    }

    /** Slots of a slotted channel, episodes of a podcast channel, and a channel played by slot/episode. */
    @Test
    public void slotsAndEpisodes() throws Exception {
        List<RadioChannelSlot> slots = get(radio.getSlots(session, 6));
        assertFalse(slots.isEmpty());
        assertNotNull(slots.get(0).getId());
        List<RadioEpisode> episodes = get(radio.getEpisodes(session, 4));
        assertEquals(2, episodes.size());
        assertEquals("Episode 2: Smoke", episodes.get(1).getName());
        RadioChannel bySlot = get(radio.getChannel(session, null, 6, true, slots.get(slots.size() - 1).getId()));
        assertEquals(6, bySlot.getId());
    }

    /** Write, list and delete a channel comment. */
    @Test
    public void channelComments() throws Exception {
        RadioChannelComment written = get(radio.writeChannelComment(2, "lovely ballads"));
        assertEquals("lovely ballads", written.getBody());
        Pair<String, List<RadioChannelComment>> page = get(radio.getChannelComments(2, null, 20));
        boolean listed = false;
        for (RadioChannelComment c : page.second) {
            listed |= written.getId().equals(c.getId());
        }
        assertTrue(listed);
        assertTrue(get(radio.deleteChannelComment(2, Integer.parseInt(written.getId()))));
        for (RadioChannelComment c : get(radio.getChannelComments(2, null, 20)).second) {
            assertFalse(written.getId().equals(c.getId()));
        }
    }

    /** A channel's seed artists are added and removed. */
    @Test
    public void channelArtists() throws Exception {
        List<Artist> seed = get(radio.getChannelArtists(session, 3));
        int count = seed.size();
        assertTrue(get(radio.addChannelArtist(session, 3, "3001")));
        List<Artist> added = get(radio.getChannelArtists(session, 3));
        assertEquals(count + 1, added.size());
        assertTrue(get(radio.deleteChannelArtist(session, 3, "3001")));
        assertEquals(count, get(radio.getChannelArtists(session, 3)).size());
    }

    /** Each dislike reason is accepted. */
    @Test
    public void dislikeReasons() throws Exception {
        for (String reason : Arrays.asList("dislike", "wrong", "mismatch")) {
            assertTrue(reason, get(radio.sendTrackDislikeFeedback(session, 1, "000000000000000000000000005002", reason)));
        }
    }

    /** The beat-start quest status and leaving the beat-start channel. */
    @Test
    public void beatStartQuest() throws Exception {
        assertNotNull(get(radio.getQuestStatus(session)));
        assertFalse(get(radio.sendStarFeedback(session))); // no stars today, so no 20-stars dialog
        assertTrue(get(radio.escapeBeatStartChannel(session)));
    }

    /** A related channel for an on-demand track, and the ad placement before it. */
    @Test
    public void autoplayChannelForOnDemandTrack() throws Exception {
        RadioChannel next = get(radio.getAutoPlayRecommendChannel("000000000000000000000000005001"));
        assertNotNull(next);
        Pair<String, RadioChannel> ad = get(radio.getOnDemandAdPlacementAndChannel("000000000000000000000000005001"));
        assertNotNull(ad);
        assertEquals("ondemand_channel_entrance", ad.first);
    }
}
