package com.valrelor.beat.services;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.TestApp;
import com.valrelor.beat.activities.NowPlayingActivity;
import com.valrelor.beat.helpers.RadioHelper;
import com.valrelor.beat.helpers.beans.RadioChannelPlayParameters;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Test support: Robolectric does not create a bound service by itself, so the app's bind of
 * BeatPlaybackService is pointed at a service built here, as Android would create it. The host's
 * AudioTrack takes PCM at once; here it takes it in real time and holds it while paused, as a
 * device's blocking write does, so playback lasts as long as its audio.
 */
public final class PlayerBinding {
    /** While set, a playing track's audio takes no more PCM: the track stands still until a stop or a skip. */
    public static volatile boolean hold;

    private PlayerBinding() {}

    /** Call before anything idles the main looper (before TestApp.signIn). The device is on Wi-Fi. */
    public static BeatPlaybackService bind() {
        BeatApp app = BeatApp.getInstance();
        hold = false;
        ShadowAudioTrack.addAudioDataListener(new ShadowAudioTrack.OnAudioDataWrittenListener() {
            @Override
            public void onAudioDataWritten(AudioTrack track, byte[] pcm, AudioFormat format) {
                long bytesPerSecond = (long) format.getSampleRate() * format.getChannelCount()
                        * (format.getEncoding() == AudioFormat.ENCODING_PCM_8BIT ? 1 : 2);
                try {
                    while (track.getPlayState() == AudioTrack.PLAYSTATE_PAUSED
                            || hold && track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                        Thread.sleep(10);
                    }
                    Thread.sleep(pcm.length * 1000L / bytesPerSecond);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        });
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        BeatPlaybackService service = Robolectric.buildService(BeatPlaybackService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BeatPlaybackService.class),
                service.onBind(new Intent(app, BeatPlaybackService.class)));
        shadowOf(Looper.getMainLooper()).idle();
        // the app's first bind may have landed before this service was there: bound anew, so no second service is built
        app.getPlayerServiceSync();
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    /** The player service as the app holds it, connecting first when needed. */
    public static IBeatPlayerService player() throws Exception {
        final BeatApp app = BeatApp.getInstance();
        long end = System.currentTimeMillis() + 5000;
        IBeatPlayerService player = app.getPlayerServiceSync();
        while (player == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            player = app.getPlayerServiceSync();
        }
        return player;
    }

    /** Rin listens to radio channel 1 on the bound player; the radio's now-playing screen is then opened. */
    public static NowPlayingActivity radioOnNowPlaying(final BeatPlaybackService player) throws Exception {
        TestApp.signIn("rin@example.com", "secret5");
        RadioHelper.playRadioWithoutUi(new RadioChannelPlayParameters(1, null, -1, null, true, null, false, false), false, null);
        assertNotNull(TestApp.waitFor(() -> player.isPlaying() ? player : null, 15000));
        return Robolectric.buildActivity(NowPlayingActivity.class,
                NowPlayingActivity.Companion.getNowPlayingIntent(BeatApp.getInstance(), NowPlayingActivity.MODE_RADIO)).setup().get();
    }
}
