/*
 * Exposes a BeatPlaybackService through the IBeatPlayerService interface for callers in the same
 * process, mostly by passing each call straight to the service or reading its public fields.
 * createBinder is the only way to build it. It wraps the implementation in a LocalBinder whose
 * impl field lets a bound client reach the object directly, and asBinder returns that same binder.
 * Some calls add rules of their own: seeking only when prepared and playing or paused, persisting
 * some repeat modes, updating the authorization header, and radio actions that apply only to a
 * RadioPlayContext.
 */
package com.valrelor.beat.services.impl;

import android.content.Context;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.adapters.RadioPagerAdapter;
import com.valrelor.beat.api.services.session.IAuthProvider;
import com.valrelor.beat.api.services.session.SessionBuilder;
import com.valrelor.beat.commons.RepeatMode;
import com.valrelor.beat.preference.BeatPreference;
import com.valrelor.beat.provider.contents.UserContent;
import com.valrelor.beat.provider.resolvers.UserResolver;
import com.valrelor.beat.services.BeatPlaybackService;
import com.valrelor.beat.services.IBeatPlayContext;
import com.valrelor.beat.services.IBeatPlayable;
import com.valrelor.beat.services.IBeatPlayerService;
import com.valrelor.beat.services.impl.context.RadioPlayContext;

public final class LocalBeatPlayerServiceImpl implements IBeatPlayerService {
    private BeatPlaybackService service;
    /**
     * Set by createBinder right after construction. The private constructor makes createBinder the
     * only way to get an instance, so asBinder does not return null.
     */
    private IBinder binder;

    private LocalBeatPlayerServiceImpl(BeatPlaybackService service) {
        this.service = service;
    }

    @Override
    public final boolean isPlaying() throws RemoteException {
        return service.isPlaying();
    }

    @Override
    public final boolean isPaused() throws RemoteException {
        return service.playerState == BeatPlaybackService.PlaybackState.PAUSED;
    }

    @Override
    public final boolean isStopped() throws RemoteException {
        return service.playerState == BeatPlaybackService.PlaybackState.STOPPED;
    }

    @Override
    public final void requestPrepare() throws RemoteException {
        service.requestPrepare();
    }

    @Override
    public final void play() throws RemoteException {
        service.play();
    }

    @Override
    public final void stop() throws RemoteException {
        service.stop();
    }

    @Override
    public final void stopForce() throws RemoteException {
        service.stop(true);

    }

    @Override
    public final void pause() throws RemoteException {
        service.pause();
    }

    @Override
    public final void prev(boolean forcePreviousTrack) throws RemoteException {
        service.prev(forcePreviousTrack);
    }

    @Override
    public final void next() throws RemoteException {
        // Always passes false to the service's next. What the flag changes is decided inside
        // BeatPlaybackService, and nextAnyway is a separate entry point.
        service.next(false);
    }

    @Override
    public final void nextAnyway() throws RemoteException {
        service.nextAnyway();
    }

    @Override
    public final IBeatPlayContext getPlayContext() throws RemoteException {
        return service.playContext;
    }

    @Override
    public final IBeatPlayable getCurrentPlayable() throws RemoteException {
        return service.currentPlayable;
    }

    @Override
    public final void setPlayContext(IBeatPlayContext playContext) throws RemoteException {
        service.setPlayContext(playContext);
    }

    @Override
    public final void updatePlayContext(IBeatPlayContext playContext) throws RemoteException {
        // Unlike setPlayContext, this assigns the field directly without the service's setter and
        // then persists the new context with savePlayContext.
        service.playContext = playContext;
        service.savePlayContext();
    }

    @Override
    public final void clearPlayContext() throws RemoteException {
        service.clearContext();
    }

    @Override
    public final void restorePlayState() throws RemoteException {
        // Each piece is reloaded through the service's loaders only when it is missing, so a track
        // or context that is already loaded stays untouched.
        if (service.currentPlayable == null) {
            service.loadRecentPlayable();
        }
        if (service.playContext == null) {
            service.loadPlayContext();
        }
    }

    @Override
    public final long getDuration() throws RemoteException {
        return service.getDuration();
    }

    @Override
    public final long getPosition() throws RemoteException {
        return service.getPosition();
    }

    @Override
    public final void setPosition(int position) throws RemoteException {
        // Seeking is allowed only when the player is PLAYING or PAUSED and also prepared. In any
        // other state, such as STOPPED or not yet prepared, the request is dropped without an
        // error.
        if ((service.playerState == BeatPlaybackService.PlaybackState.PLAYING || service.playerState == BeatPlaybackService.PlaybackState.PAUSED)
                && service.playerPrepared) {
            service.mediaPlayer.seekTo(position);
        }
    }

    @Override
    public final void setRepeat(int repeatMode) throws RemoteException {
        // Converts the int code to the enum; how an unknown code maps is up to RepeatMode.asCode.
        RepeatMode repeatModeEnum = RepeatMode.asCode(repeatMode);
        service.repeatMode = repeatModeEnum;

        // Only SINGLE and NONE are written to the shared preference, using commit so the write
        // completes before the method goes on. Any other mode is kept only in the service field.
        if (repeatModeEnum == RepeatMode.SINGLE || repeatModeEnum == RepeatMode.NONE) {
            BeatApp.getInstance()
                    .getSharedPreferences("hprmode.pref", Context.MODE_MULTI_PROCESS)
                    .edit()
                    .putInt("prmode", repeatModeEnum.code)
                    .commit();
            new StringBuilder("service repeat ")
                    .append(repeatModeEnum.code == RepeatMode.NONE.code ? "none" : "single");
        }
    }

    @Override
    public final int getRepeat() throws RemoteException {
        return service.repeatMode.code;
    }

    @Override
    public final void setShuffle(boolean shuffle) throws RemoteException {
        if (service.playContext != null) {
            // Without a play context there is nothing to shuffle, so the call is ignored and
            // isShuffle keeps reporting false.
            service.playContext.setShuffle(shuffle, true);
        }
    }

    @Override
    public final boolean isShuffle() throws RemoteException {
        return service.playContext != null && service.playContext.getShuffle();
    }

    @Override
    public final void setAuthToken(String authToken) throws RemoteException {
        // A null token is rejected with a warning and leaves the current authorization as it is.
        if (authToken == null) {
            Log.w("beat.player", "authToken == null");
            return;
        }

        // Returns early when a user is already known and the token matches the session's, so
        // repeating the same token does no work.
        if (service.authUser != null && authToken.equals(service.beatSession.token)) {
            // Already authorized user.
            return;
        }

        try {
            // The header, session token and default auth provider take the new token before the
            // user lookup, so they hold it even if no user is found. For example, token abc
            // becomes the header value Bearer abc.
            service.mediaPlayerHeader.put("Authorization", String.format("Bearer %s", authToken));
            service.beatSession.token = authToken;
            SessionBuilder.defaultBuilder().authProvider = new IAuthProvider(authToken, "");

            UserContent user = UserResolver.i(service).getCurrentUser();

            // Only a found user replaces the provider with one carrying that user's email.
            // Otherwise the provider keeps an empty email and authUser keeps its old value.
            if (user != null) {
                service.authUser = user;
                SessionBuilder.defaultBuilder().authProvider = new IAuthProvider(authToken, service.authUser.getEmail());
                new StringBuilder()
                        .append("set authorization --> ")
                        .append(service.mediaPlayerHeader.get("Authorization"));
            }
        } catch (Exception e) {
            // Any failure is logged and not rethrown, and the steps done before the failure stay
            // applied.
            Log.e("beat.player", "set mediaplayerHeader", e);
        }
    }

    @Override
    public boolean isPlayerPrepared() throws RemoteException {
        return service.playerPrepared;
    }

    @Override
    public boolean isPlayingContext(String contextClassName, String stringContextId) throws RemoteException {
        // Class.toString yields the class name prefixed with class and a space, so
        // contextClassName must be in that form to match. The id comparison is left to the
        // context's equalsFromStringId.
        return service.playContext != null &&
                service.playContext.getClass() != null &&
                service.playContext.getClass().toString().equals(contextClassName) &&
                service.playContext.getContextId() != null &&
                service.playContext.equalsFromStringId(stringContextId);
    }

    @Override
    public void updateStarredStatus(String trackId, boolean starred) throws RemoteException {
        service.updateStarredStatus(trackId, starred);
    }

    @Override
    public void setRemotePlay(boolean isRemote, Bundle mediaInfo) throws RemoteException {
        service.setRemotePlay(isRemote, mediaInfo);
    }

    @Override
    public void prepareNotification() throws RemoteException {
        service.prepareNotification();
    }

    @Override
    public void prepareNextTracks(int keepHead) throws RemoteException {
        // Prefetching applies only to radio contexts; for any other context the call does nothing.
        if (service.playContext != null && service.playContext instanceof RadioPlayContext) {
            RadioPlayContext radioContext = (RadioPlayContext) service.playContext;
            if (radioContext.radioChannel != null) {
                RadioPagerAdapter pagerAdapter = RadioPagerAdapter.getInstance();
                // A pager with no channel counts as id -1, so prefetching then continues only if
                // the radio channel's id is also -1. When the context has no radio channel, this
                // check is skipped and prefetching proceeds.
                if ((pagerAdapter.channel == null ? -1 : pagerAdapter.channel.getId()) != radioContext.radioChannel.getId()) {
                    // Disallow prefetching next radio tracks in case when user move to another channel.
                    return;
                }
            }

            // edgeIndex only moves forward. With edgeIndex 3, keepHead 5 raises it to 5 while
            // keepHead 2 leaves it at 3, and the stream is prepared from keepHead either way.
            if (keepHead > radioContext.edgeIndex) {
                radioContext.edgeIndex = keepHead;
            }
            radioContext.prepareStream(keepHead, null);
        }
    }

    @Override
    public void setVoiceCaptionEnabled(boolean enabled) throws RemoteException {
        if (service.playContext != null && service.playContext instanceof RadioPlayContext) {
            RadioPlayContext radioContext = (RadioPlayContext) service.playContext;
            // The setting is stored per channel id, and nothing is stored when no radio context is
            // active.
            BeatPreference.setRadioNarrationEnabled(radioContext.getChannelId(), enabled);
        }
    }

    @Override
    public boolean isVoiceCaptionEnabled() throws RemoteException {
        if (service.playContext != null && service.playContext instanceof RadioPlayContext) {
            RadioPlayContext radioContext = (RadioPlayContext) service.playContext;
            // Outside a radio context this reports false, whatever is stored for any channel.
            return BeatPreference.isRadioNarrationEnabled(radioContext.getChannelId());
        }
        return false;
    }

    @Override
    public void setKeepIndex(int keepIndex) throws RemoteException {
        if (service.playContext != null && service.playContext instanceof RadioPlayContext) {
            RadioPlayContext radioContext = (RadioPlayContext) service.playContext;
            radioContext.setKeepIndex(keepIndex);
        }
    }

    @Override
    public boolean isPreviewMode() throws RemoteException {
        return service.isPreviewMode();
    }

    @Override
    public void radioSessionCreditCharged() throws RemoteException {
        // When the play-time handler does not exist, both the handler message and the meta-changed
        // notification are skipped.
        if (service.calculatePlayTimeHandler != null) {
            service.calculatePlayTimeHandler.sendEmptyMessage(10007);
            service.notifyChange("com.valrelor.beat.metachanged");
        }
    }

    @Override
    public IBinder asBinder() {
        return binder;
    }

    public static final class LocalBinder extends Binder {
        public final IBeatPlayerService impl;

        public LocalBinder(IBeatPlayerService impl) {
            this.impl = impl;
        }
    }

    /**
     * Links the implementation and its binder to each other. The binder is stored on impl before
     * it is returned, so asBinder gives back this same object.
     */
    public static IBinder createBinder(BeatPlaybackService service) {
        LocalBeatPlayerServiceImpl impl = new LocalBeatPlayerServiceImpl(service);
        LocalBinder binder = new LocalBinder(impl);
        impl.binder = binder;
        return binder;
    }
}
