package com.valrelor.beat.services;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The player service as the screens reach it (see LocalBeatPlayerServiceImpl).
 */
public interface IBeatPlayerService extends IInterface {
    boolean isPlaying() throws RemoteException;
    boolean isPaused() throws RemoteException;
    boolean isStopped() throws RemoteException;
    void requestPrepare() throws RemoteException;
    void play() throws RemoteException;
    void stop() throws RemoteException;
    void stopForce() throws RemoteException;
    void pause() throws RemoteException;
    void prev(boolean forcePreviousTrack) throws RemoteException;
    void next() throws RemoteException;
    void nextAnyway() throws RemoteException;
    IBeatPlayContext getPlayContext() throws RemoteException;
    IBeatPlayable getCurrentPlayable() throws RemoteException;
    void setPlayContext(IBeatPlayContext playContext) throws RemoteException;
    void updatePlayContext(IBeatPlayContext playContext) throws RemoteException;
    void clearPlayContext() throws RemoteException;
    void restorePlayState() throws RemoteException;
    long getDuration() throws RemoteException;
    long getPosition() throws RemoteException;
    void setPosition(int position) throws RemoteException;
    void setRepeat(int repeatMode) throws RemoteException;
    int getRepeat() throws RemoteException;
    void setShuffle(boolean shuffle) throws RemoteException;
    boolean isShuffle() throws RemoteException;
    void setAuthToken(String authToken) throws RemoteException;
    boolean isPlayerPrepared() throws RemoteException;
    boolean isPlayingContext(String contextClassName, String stringContextId) throws RemoteException;
    void updateStarredStatus(String trackId, boolean starred) throws RemoteException;
    void setRemotePlay(boolean isRemote, Bundle mediaInfo) throws RemoteException;
    void prepareNotification() throws RemoteException;
    void prepareNextTracks(int keepHead) throws RemoteException;
    void setVoiceCaptionEnabled(boolean enabled) throws RemoteException;
    boolean isVoiceCaptionEnabled() throws RemoteException;
    void setKeepIndex(int keepIndex) throws RemoteException;
    boolean isPreviewMode() throws RemoteException;
    void radioSessionCreditCharged() throws RemoteException;
}
