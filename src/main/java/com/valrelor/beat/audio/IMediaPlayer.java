/*
 * Defines the player contract, which BeatVideoPlayer implements, along with the nested Listener
 * interface through which playback events reach a single registered listener.
 */
package com.valrelor.beat.audio;

import android.content.Context;

import com.valrelor.beat.services.IBeatPlayContext;

import java.io.IOException;
import java.util.Map;

public interface IMediaPlayer {
    /**
     * BeatVideoPlayer stores the Listener it receives and also passes the same instance to the
     * ShowChannelVideoPlayer it wraps.
     */
    interface Listener {
        void onFirstSound(IMediaPlayer player);
        void onPositionPassed(IMediaPlayer player, int msec_passed);
        void onSeekComplete(IMediaPlayer player);
        boolean onError(IMediaPlayer player, int what, int extra);
        void onCompletion();//실제 프로그램이 끝났을 때
        void onAlmostCompletion();//곡이 거의 끝났을 때
        void onPrepared();
        void on5SecPositionPassed();
    }

    void create();
    /**
     * BeatVideoPlayer always returns false here, as it also does for isPreviewMode.
     */
    boolean isSeekable();
    void setVolume(float left, float right);
    void seekTo(int msec);
    void setWakeMode(Context context, int mode);
    void setAudioStreamType(int streamtype);
    /**
     * In BeatVideoPlayer this must come after setDataSource, because it builds the request from
     * the stored URI.
     */
    void prepareAsync() throws IllegalStateException;
    void pause() throws IllegalStateException;
    void start() throws IllegalStateException;
    void reset();
    void release();
    boolean isPlaying();
    void setDataSource(String path) throws IOException;
    void setDataSource(Context context, String uri, Map<String, String> headers) throws IOException;
    int getDuration();
    int getCurrentPosition();
    Listener getListener();
    void setListener(Listener listener);
    /**
     * BeatVideoPlayer implements this as an empty method, as it does create, reset and
     * setAudioStreamType.
     */
    void setSmoothShutdownWith(IBeatPlayContext newContext);
    void setTrackId(String trackId);
    String getTrackId();
    boolean isPreviewMode();
}
