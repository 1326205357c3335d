package com.valrelor.beat.services;

import android.content.Intent;
import android.os.Parcelable;

import com.valrelor.beat.audio.IMediaPlayer;

/**
 * What the player service plays: an ordered set of playables with its own rules and logs. T is
 * the type of the context id.
 */
public interface IBeatPlayContext<T> extends Parcelable {

    /** Receives a playable, or null when there is none left. */
    interface PlayableResultCallback {
        void onResult(IBeatPlayable playable);
        void onError(Throwable throwable);
    }

    T getContextId();
    boolean equalsFromStringId(String stringContextId);
    void getCurrentPlayable(PlayableResultCallback handler);
    void getNextPlayable(PlayableResultCallback handler);
    void getPreviousPlayable(PlayableResultCallback handler);
    void reset();
    boolean getShuffle();
    void setShuffle(boolean shuffle, boolean forceUpdate);
    void setStartsWith(int startsWith);
    Intent getIntent();
    Intent[] getIntents();
    void openNowPlaying();
    boolean isDownloadable();
    String getAudioFetchMode();
    boolean isControlAllowed();
    boolean isSupportNext();
    boolean isNextAllowed(IBeatPlayerService playerService);
    boolean isNextAllowed(IBeatPlayerService playerService, boolean showToast);
    boolean isLocalPlayable();
    void onFirstSound(IMediaPlayer mp);
    void onPlayerStop();
    void onPlayerPause();
    void onPlayerReceivePlayRequestFromDirty();
    void on5SecPositionPassed(IBeatPlayable currentPlayable);
    void onCompletion(IBeatPlayable currentPlayable);
    void logPlay(IBeatPlayable playable, String playMode);
    void logStop(IBeatPlayable playable, boolean complete);
    void logSkip(IBeatPlayable playable, int seconds);
    void logPositionPassed(IBeatPlayable playable, int seconds);
    void logFirstSound(IBeatPlayable playable);
}
