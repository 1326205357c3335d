package com.valrelor.beat.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Pair;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.TestApp;
import com.valrelor.beat.api.model.Mix;
import com.valrelor.beat.api.model.MixTrack;
import com.valrelor.beat.api.model.RadioChannel;
import com.valrelor.beat.api.model.StarTrack;
import com.valrelor.beat.api.services.MixService;
import com.valrelor.beat.api.services.MusicService;
import com.valrelor.beat.api.services.RadioService;
import com.valrelor.beat.api.services.UserService;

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

/** The app's own api/services classes against the API stand-in: sign up, log in, channels, a mix, a star. */
@RunWith(RobolectricTestRunner.class)
public class ApiServicesTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestApp.useStandInServer();
    }

    @Before
    public void newProcess() {
        TestApp.signOut();
    }

    private static <T> T get(Future<T> future) throws Exception {
        return future.get(15, TimeUnit.SECONDS);
    }

    @Test
    public void signUpLogInAndUseChannelsMixesAndStars() throws Exception {
        Context app = BeatApp.getInstance();
        UserService users = new UserService(app);
        String email = "api" + System.nanoTime() + "@example.com";
        assertTrue(get(users.checkEmailAvailable(email)));
        TestApp.useDevice("356938035643810");
        String clientId = BeatApp.getSession(app).getConfig().getClientId();
        String token = get(users.signupByEmail(email, "abcdef", clientId, "Api Tester", "", "M", 30, ""));
        assertEquals(token, BeatApp.getSession(app).token);
        TestApp.signOut();
        assertFalse("a taken address is offered", get(users.checkEmailAvailable(email)));
        TestApp.signIn(email, "abcdef");

        RadioService radio = new RadioService(app);
        List<RadioChannel> channels = get(radio.getChannels(get(radio.getRadioSessionId())));
        assertFalse(channels.isEmpty());

        MixService mixes = new MixService(app);
        Mix draft = new Mix();
        draft.setName("Road trip");
        Mix mix = get(mixes.save(draft));
        assertEquals("Road trip", mix.getName());
        Pair<Integer, List<MixTrack>> added = get(mixes.createMixTracks(mix.getId(), Arrays.asList("000000000000000000000000005001", "000000000000000000000000005003")));
        assertEquals(2, (int) added.first);
        List<String> ids = new ArrayList<>();
        for (MixTrack t : get(mixes.getTracks(mix.getId()))) {
            ids.add(t.getTrackId());
        }
        assertEquals(Arrays.asList("000000000000000000000000005001", "000000000000000000000000005003"), ids);
        assertEquals(1, (int) get(mixes.deleteMixTracks(mix.getId(), Arrays.asList("000000000000000000000000005001"))).first);
        assertEquals(1, get(mixes.getTracks(mix.getId())).size());

        MusicService music = new MusicService(app);
        int stars = get(music.getTrack("000000000000000000000000005004")).getStarCount();
        StarTrack star = get(music.starTrack("000000000000000000000000005004", true));
        assertNotNull(star);
        assertEquals("000000000000000000000000005004", star.getTrackId());
        assertEquals(1, (int) get(music.getStarredTracksCount(star.getUserId())));
        assertEquals(stars + 1, get(music.getTrack("000000000000000000000000005004")).getStarCount());
        assertTrue(get(music.unstarTrack("000000000000000000000000005004")));
        assertEquals(0, (int) get(music.getStarredTracksCount(star.getUserId())));
    }
}
