/*
 * Plays a radio stream's video through the IMediaPlayer contract by forwarding calls to the
 * ShowChannelVideoPlayer returned by getInstance() when this object is constructed. setDataSource
 * only stores the URI. prepareAsync then clears that player's prepare and seek state and its log
 * flags, copies in this stream's video id, buttons and a fresh auth token, and starts a
 * VideoUriPlayTask on the URI with the token appended. release reports accumulated play time,
 * notifies the UI callback, sends an exit feedback event, and then stops and resets the player.
 * These calls write directly into fields of that instance rather than into fields of this class.
 */
package com.valrelor.beat.audio;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.valrelor.beat.api.model.BeatVButton;
import com.valrelor.beat.api.model.RadioStream;
import com.valrelor.beat.api.services.session.SessionBuilder;
import com.valrelor.beat.helpers.PlayerServiceHelper;
import com.valrelor.beat.services.IBeatPlayContext;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

public final class BeatVideoPlayer implements IMediaPlayer {
    /**
     * Assigned only in the constructor, from ShowChannelVideoPlayer.getInstance(); prepareAsync,
     * release and setListener write its fields directly.
     */
    private ShowChannelVideoPlayer mediaPlayer;
    private Listener listener;
    private String trackId;
    private String videoId;
    private List<BeatVButton> buttons;
    /**
     * Stored by setDataSource and read only by prepareAsync, which calls Uri.parse on it, so it
     * must be set before prepareAsync.
     */
    private String uri;

    /**
     * The video id and buttons are read once here; each later prepareAsync call copies these same
     * values into the player.
     */
    public BeatVideoPlayer(RadioStream radio) {
        mediaPlayer = ShowChannelVideoPlayer.getInstance();
        //Video
        videoId = radio.getVideoId();
        buttons = radio.getVideoButtons();
    }

    @Override
    public final void create() {
    }

    @Override
    public final boolean isSeekable() {
        // Always reports non-seekable, although seekTo still forwards the position to the player.
        return false;
    }

    @Override
    public final void setVolume(float left, float right) {
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(left, right);
        }
    }

    @Override
    public final void seekTo(int msec) {
        mediaPlayer.seekTo(msec);
    }

    @Override
    public final void setWakeMode(Context context, int mode) {
        new WeakReference<>(context);
    }

    @Override
    public final void setAudioStreamType(int streamtype) {
    }

    @Override
    public final void prepareAsync() throws IllegalStateException  {
        Log.e("beat.player.video", "beat VIDEO : prepareAsync");
        ShowChannelVideoPlayer player = mediaPlayer;
        player.setAudioStreamType(3);
        // Clears the prepared flag and any pending start or seek left over from a previous video
        // before the new load begins.
        player.isPrepared = false;
        player.startWhenPrepared = false;
        player.seekWhenPrepared = 0;
        // A new token is fetched on every prepare; it is stored on the player and also sent in the
        // request as the access_token query parameter.
        player.authToken = SessionBuilder.defaultBuilder().authProvider.getToken();
        player.videoId = videoId;
        player.buttons = buttons;
        // Resets the call, impression and play log flags so that each of these logs can be sent
        // again for this video.
        player.isCallLogSend.set(false);
        player.isImpressionLogSend.set(false);
        player.isPlayLogSend.set(false);
        Uri.Builder builder = Uri.parse(uri).buildUpon();
        builder.appendQueryParameter("access_token", player.authToken);
        // The task is created as an inner instance bound to the player and is given the URI that
        // carries the token.
        player.new VideoUriPlayTask().execute(builder.build());
    }

    @Override
    public final void pause() throws IllegalStateException  {
        Log.e("beat.player.video", "beat VIDEO : pause");
        mediaPlayer.pause();
    }

    @Override
    public final void start() throws IllegalStateException  {
        Log.e("beat.player.video", "beat VIDEO : start");
        mediaPlayer.start();
    }

    @Override
    public final void reset() {
    }

    @Override
    public final void release() {
        Log.e("beat.player.video", "beat VIDEO : release");
        ShowChannelVideoPlayer player = mediaPlayer;
        // Progress updates are removed first, so the runnable no longer runs while the player is
        // being stopped and reset.
        player.handler.removeCallbacks(player.progressBarUpdateRunnable);
        // The accumulated time is handed to PlayerServiceHelper and then zeroed, so a later
        // release does not count the same time again.
        PlayerServiceHelper.accPlayedTime(player.accPlayedTime);
        player.accPlayedTime = 0;
        if (player.uiCallback != null) {
            player.uiCallback.onPlayFinished();
        }
        // The exit feedback reads the current position before stop and reset run.
        player.showChannelFeedback("show_channel_exit", player.videoId, player.getCurrentPosition());
        player.stop();
        player.reset();
    }

    @Override
    public final boolean isPlaying() {
        // Like getCurrentPosition, this checks for null and returns false when there is no player.
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    @Override
    public final void setDataSource(String path) throws IOException {
        Log.e("beat.player.video", "beat VIDEO : setDataSource");
        this.uri = path;
    }

    @Override
    public final void setDataSource(Context context, String uri, Map<String, String> headers) throws IOException {
        setDataSource(uri);
    }

    @Override
    public final int getDuration() {
        return mediaPlayer.getDuration();
    }

    @Override
    public final int getCurrentPosition() {
        return mediaPlayer == null ? 0 : mediaPlayer.getCurrentPosition();
    }

    @Override
    public final Listener getListener() {
        return listener;
    }

    @Override
    public final void setListener(Listener listener) {
        this.listener = listener;
        // The same listener is also written into the player, so both objects hold the same
        // instance.
        mediaPlayer.listener = listener;
    }

    @Override
    public final void setSmoothShutdownWith(IBeatPlayContext newContext) {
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
        return false;
    }
}
