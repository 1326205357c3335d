package com.valrelor.beat.audio;

import android.content.Context;
import android.media.AudioTrack;

import com.valrelor.beat.services.IBeatPlayContext;
import com.valrelor.beat.services.IBeatPlayable;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * IMediaPlayer over the project's own decoding path: a DecodeExecutor thread reads the source
 * (stream or file), decodes it and writes PCM into audioTrack through AudioPlayerConsumer.
 */
public final class BeatMediaPlayer implements IMediaPlayer {
    /** The running decode job; replaced on every prepareAsync. */
    public DecodeExecutor decodeExecutor;

    final IBeatPlayable playable;
    WeakReference<Context> wakeContext = new WeakReference<Context>(null);
    int wakeMode;
    IBeatPlayContext smoothPlayContext;
    /** Track length in ms, -9 when unknown. */
    int duration;
    String trackId;
    volatile AudioTrack audioTrack;
    float volumeLeft = 1.0f;
    float volumeRight = 1.0f;

    private Listener listener;
    private String uri;
    private Map<String, String> headers = new HashMap<String, String>();

    public BeatMediaPlayer(IBeatPlayable playable) {
        this.playable = playable;
        this.duration = playable != null && playable.getDuration() > 0 ? playable.getDuration() : -9;
    }

    @Override
    public final void create() {
    }

    @Override
    public final boolean isSeekable() {
        return decodeExecutor != null && decodeExecutor.seekable();
    }

    @Override
    public final void setVolume(float left, float right) {
        volumeLeft = left;
        volumeRight = right;
        AudioTrack track = audioTrack;
        if (track != null && track.getState() == AudioTrack.STATE_INITIALIZED) {
            track.setStereoVolume(left, right);
        }
    }

    @Override
    public final void seekTo(int msec) {
        if (decodeExecutor != null) {
            decodeExecutor.seek(msec);
            if (listener != null) {
                listener.onSeekComplete(this);
            }
        }
    }

    @Override
    public final void setWakeMode(Context context, int mode) {
        wakeContext = new WeakReference<Context>(context);
        wakeMode = mode;
    }

    @Override
    public final void setAudioStreamType(int streamtype) {
    }

    /**
     * Starts a new decode thread; the listener hears onPrepared once the source is open.
     */
    @Override
    public final void prepareAsync() throws IllegalStateException {
        if (uri == null) {
            throw new IllegalStateException("no data source");
        }
        stopExecutor();
        DecodeExecutor executor = new DecodeExecutor(this, true);
        executor.uri = uri;
        executor.headers = headers;
        executor.listener = listener;
        executor.pauseHandler = new DecodeExecutor.PauseReleaseHandler(executor);
        executor.thread = new Thread(executor, "beat-decoder");
        decodeExecutor = executor;
        executor.thread.start();
    }

    @Override
    public final void pause() throws IllegalStateException {
        if (decodeExecutor != null) {
            decodeExecutor.pause();
        }
    }

    @Override
    public final void start() throws IllegalStateException {
        if (decodeExecutor == null) {
            throw new IllegalStateException("not prepared");
        }
        decodeExecutor.play();
    }

    @Override
    public final void reset() {
        stopExecutor();
        uri = null;
    }

    @Override
    public final void release() {
        stopExecutor();
        listener = null;
    }

    private void stopExecutor() {
        DecodeExecutor executor = decodeExecutor;
        decodeExecutor = null;
        if (executor != null) {
            executor.stop();
        }
        audioTrack = null;
    }

    @Override
    public final boolean isPlaying() {
        DecodeExecutor executor = decodeExecutor;
        return executor != null && !executor.paused && !executor.stopped
                && executor.thread != null && executor.thread.isAlive();
    }

    @Override
    public final void setDataSource(String path) throws IOException {
        setDataSource(null, path, null);
    }

    @Override
    public final void setDataSource(Context context, String uri, Map<String, String> headers) throws IOException {
        this.uri = uri;
        // The executor reads X-BEAT-* keys, so it always gets a map.
        this.headers = headers == null ? new HashMap<String, String>() : new HashMap<String, String>(headers);
    }

    @Override
    public final int getDuration() {
        return duration;
    }

    @Override
    public final int getCurrentPosition() {
        DecodeExecutor executor = decodeExecutor;
        return executor == null ? 0 : (int) (executor.getCurrentTime() * 1000);
    }

    @Override
    public final Listener getListener() {
        return listener;
    }

    @Override
    public final void setListener(Listener listener) {
        this.listener = listener;
        if (decodeExecutor != null) {
            decodeExecutor.listener = listener;
        }
    }

    @Override
    public final void setSmoothShutdownWith(IBeatPlayContext newContext) {
        this.smoothPlayContext = newContext;
    }

    @Override
    public final void setTrackId(String trackId) {
        this.trackId = trackId;
    }

    @Override
    public final String getTrackId() {
        return trackId;
    }

    @Override
    public final boolean isPreviewMode() {
        return decodeExecutor != null && decodeExecutor.previewMode;
    }
}
