/*
 * Reacts to events posted on the EventBus by driving the player service, with each handler passing
 * a listener to BeatApp.getPlayerService and doing its work in that listener's onConnected
 * callback. Play requests are routed by exact play-context class. Local album, local artist and
 * remote album contexts are first expanded into id lists through TrackResolver, and every
 * recognised context then goes to playPlayContext, which pushes the auth token, installs the
 * context and starts playback. Play-state changes record a play through PlayTrackResolver and
 * broadcast a music-status intent. Other handlers forward auth tokens, mix track-list changes,
 * star status and skip-refusal notices.
 */
package com.valrelor.beat.services;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.Events;
import com.valrelor.beat.R;
import com.valrelor.beat.api.model.Mix;
import com.valrelor.beat.api.services.session.SessionBuilder;
import com.valrelor.beat.commons.RepeatMode;
import com.valrelor.beat.helpers.PlayerServiceHelper;
import com.valrelor.beat.preference.BeatPreference;
import com.valrelor.beat.provider.contents.TrackContent;
import com.valrelor.beat.provider.resolvers.BaseResolver;
import com.valrelor.beat.provider.resolvers.PlayTrackResolver;
import com.valrelor.beat.provider.resolvers.TrackResolver;
import com.valrelor.beat.provider.resolvers.FirstTrackResultHandler;
import com.valrelor.beat.services.impl.LocalPlayableTrack;
import com.valrelor.beat.services.impl.context.LocalAlbumPlayContext;
import com.valrelor.beat.services.impl.context.LocalArtistPlayContext;
import com.valrelor.beat.services.impl.context.LocalTrackPlayContext;
import com.valrelor.beat.services.impl.context.MixPlayContext;
import com.valrelor.beat.services.impl.context.PurchasedTrackPlayContext;
import com.valrelor.beat.services.impl.context.RadioPlayContext;
import com.valrelor.beat.services.impl.context.RemoteAlbumPlayContext;
import com.valrelor.beat.services.impl.context.RemoteListPlayContext;
import com.valrelor.beat.services.impl.context.RemoteTrackPlayContext;
import com.valrelor.beat.services.impl.context.SyncPlayContext;
import com.valrelor.beat.widgets.BeatToastDialog;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * EventBus finds the handler methods by name: onEvent variants run on the posting thread and
 * onEventMainThread variants on the main thread, which is where the control and play-request
 * handlers run.
 */
public final class DefaultPlayerEventHandler {
    /**
     * Application instance captured when the handler is created and used as the Context for
     * TrackResolver lookups; other methods call BeatApp.getInstance() directly.
     */
    BeatApp app = BeatApp.getInstance();

    /**
     * Hands a sticky player-service intent to PlayerServiceBroadcastReceiver once the service is
     * connected, and ignores an event whose intent is null. If processing throws, the sticky event
     * is removed so it is not delivered again to later subscribers.
     */
    public void onEvent(final Events.PlayerServiceIntent psi) {
        final Intent intent = psi.getIntent();
        if (intent != null) {
            BeatApp.getInstance().getPlayerService(new BeatApp.PlayerServiceListener() {
                @Override
                public void onConnected(IBeatPlayerService s) {
                    try {
                        PlayerServiceBroadcastReceiver.onReceiveImpl(intent, s, true);
                    } catch (Exception e) {
                        Log.w("beat.player.event", "playStateReceiver", e);
                        EventBus.getDefault().removeStickyEvent(psi);
                    }
                }
            });
        }
    }

    /**
     * Maps the numeric control code to a service call: 0 toggles play and pause, 1 stops, 2
     * advances, and 3 and 4 call prev with false and true. Any code outside 0 to 4 matches no case
     * and does nothing. Remote and null-pointer failures are logged and not rethrown.
     */
    public void onEventMainThread(Events.PlayerControlEvent event) {
        final Events.PlayerControlEvent e = event;
        BeatApp.getInstance().getPlayerService(new BeatApp.PlayerServiceListener() {

            @Override
            public void onConnected(IBeatPlayerService s) {
                try {
                    switch (e.getControl()) {
                        case 0: // toggle play / pause
                            SessionBuilder sb = SessionBuilder.defaultBuilder();
                            // The session's current token is pushed before toggling, so resuming
                            // uses the latest credentials. With no auth provider the service keeps
                            // whatever token it already had.
                            if (sb.authProvider != null) {
                                s.setAuthToken(sb.authProvider.getToken());
                            }
                            if (s.isPlaying()) {
                                s.pause();
                            } else {
                                s.play();
                            }
                            break;
                        case 1: // stop
                            s.stop();
                            break;
                        case 2: // next, unless the play context forbids it
                            // Skipping is allowed by default. It is blocked only when a context
                            // exists and its isNextAllowed check against this service returns
                            // false, so with no context next() is always called.
                            boolean skip = true;
                            IBeatPlayContext context = s.getPlayContext();
                            if (context != null) {
                                if (!context.isNextAllowed(s)) {
                                    skip = false;
                                }
                            }

                            if (skip) {
                                s.next();
                            }
                            break;
                        case 3: s.prev(false); break;
                        case 4: s.prev(true); break;
                    }
                } catch (RemoteException re) {
                    Log.e("beat.player.event", "player control failed", re);
                }
                catch (NullPointerException npe) {
                    Log.e("beat.player.event", "player control failed", npe);
                }
            }

        });
    }

    /**
     * Broadcasts a music-status intent that reflects the service state. The playing flag is always
     * sent, while artist, album, title and duration are added only while playing, taken from
     * PlayerServiceHelper's current playable. Returns without broadcasting when the service or the
     * context is null.
     */
    private void scrobbleLastFm(final IBeatPlayContext context) {
        BeatApp.getInstance().getPlayerService(new BeatApp.PlayerServiceListener() {
            @Override
            public final void onConnected(IBeatPlayerService s) {
                if (s == null || context == null) return;
                IBeatPlayable playable = PlayerServiceHelper.getCurrentPlayableSync();
                try {
                    Intent i = new Intent("net.jjc1138.android.scrobbler.action.MUSIC_STATUS");
                    i.putExtra("playing", s.isPlaying());

                    if (s.isPlaying()) {
                        i.putExtra("artist", playable.getArtist());
                        i.putExtra("album", playable.getAlbum());
                        i.putExtra("track", playable.getTitle());
                        // The duration is narrowed to int for the secs extra, so a value beyond
                        // the int range would wrap.
                        i.putExtra("secs", (int) (s.getDuration()));
                    }
                    BeatApp.getInstance().sendBroadcast(i);
                } catch (RemoteException e) {
                    Log.e("beat.player.event", "scrobbleLastFm: " + e.getMessage(), e);
                } catch(NullPointerException npe) {}
            }
        });
    }

    /**
     * On a change to playing, records the current track as played at the current position,
     * skipping sync-play contexts and returning early if there is no current playable. The status
     * broadcast at the end runs for every state change, playing or not.
     */
    public void onEvent(final Events.PlayStateChangeEvent event) {
        if (event.isPlaying()) {
            final IBeatPlayContext context = event.getPlayContext();
            BeatApp.getInstance().getPlayerService(new BeatApp.PlayerServiceListener() {
                @Override
                public void onConnected(IBeatPlayerService s) {
                    if (context instanceof SyncPlayContext) {
                        return;
                    }
                    IBeatPlayable cPlayable;
                    try {
                        cPlayable = s.getCurrentPlayable();
                        if (cPlayable == null) {
                            return;
                        }
                    } catch (RemoteException e) {
                        Log.e("beat.player.event", "getCurrentPlayable failed", e);
                        return;
                    }

                    // Position defaults to 0, and a negative reading is clamped to 0. A failed
                    // read also leaves 0, so the play record is still sent.
                    long pos = 0;
                    try {
                        pos = s.getPosition();
                        if (pos < 0) {
                            pos = 0;
                        }
                    } catch (RemoteException e) {
                    }
                    // Final copy so the asynchronous match callback below can read the position.
                    final long fPosition = pos;

                    // Local files have only a media id, so the id is matched to a catalog track
                    // first, and only a match with a non-empty id is recorded. For example, media
                    // id 42 becomes the one-element list ["42"], passed with 0 and wrapped in a
                    // FirstTrackResultHandler.
                    if (cPlayable instanceof LocalPlayableTrack) {
                        TrackResolver resolver = TrackResolver.i(app);
                        long mediaId = ((LocalPlayableTrack)cPlayable).getPlayableId();
                        String mediaIdStr = Long.toString(mediaId);
                        BaseResolver.AlbumListWithTotalCountResultHandler handler = new BaseResolver.AlbumListWithTotalCountResultHandler() {
                            @Override
                            public void onSuccess(Object result) {
                                TrackContent track = (TrackContent)result;
                                String id = track.getId();
                                if (TextUtils.isEmpty(id)) {
                                    Log.w("beat.player.event", "트랙이 매치되지 않아 재생기록을 남기지 못했습니다. " + track.getName());
                                } else {
                                    // Local plays carry no channel or mix, so -1 and null are
                                    // passed.
                                    PlayTrackResolver.i(BeatApp.getInstance()).playTrack(
                                            id, -1, null,
                                            (int) fPosition,
                                            null);
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                Log.e("beat.player.event", "Error on TrackResolver#getTrackByMediaId()", e);
                            }
                        };
                        List<String> ids = new ArrayList<String>();
                        ids.add(mediaIdStr);
                        resolver.matchAndGetTracksByMediaIds(ids, 0, new FirstTrackResultHandler(resolver, handler));
                    } else {
                        // Remote tracks are recorded directly, with the mix id taken from a
                        // MixPlayContext or the channel id from a RadioPlayContext. Other contexts
                        // send null and -1, and a track with an empty id is not recorded.
                        final String trackId = cPlayable.getTrackId();
                        String mixId = null;
                        if (context instanceof MixPlayContext) {
                            mixId = ((MixPlayContext) context).mix.getId();
                        }
                        int channelId = -1;
                        if (context instanceof RadioPlayContext) {
                            channelId = ((RadioPlayContext) context).getChannelId();
                        }

                        if (!TextUtils.isEmpty(trackId)) {
                            PlayTrackResolver.i(BeatApp.getInstance()).playTrack(trackId, channelId, mixId,(int) pos, null);
                        }
                    }
                }
            });
        }

        scrobbleLastFm(event.getPlayContext());
    }

    /**
     * Metadata changes send the status broadcast again so that receivers see the new track
     * details.
     */
    public void onEvent(Events.PlayMetaChangeEvent event) {
        scrobbleLastFm(event.getPlayContext());
    }

    /**
     * Forwards the newly obtained access token to the player service.
     */
    public void onEvent(final Events.OnAuthenticatedEvent event) {
        BeatApp.getInstance().getPlayerService(new BeatApp.PlayerServiceListener() {
            @Override
            public void onConnected(IBeatPlayerService s) {
                try {
                    s.setAuthToken(event.getAccessToken());
                } catch (RemoteException e) {
                    Log.e("beat.player.event", "setAuthToken failed", e);
                }
            }
        });
    }

    /**
     * Entry point for play requests. A request is refused with a toast while a video ad is
     * playing. When this device hosts a sync-play session, it is also refused unless it is a
     * MixPlayContext whose id equals the stored current_mix_id. Dispatch uses exact class
     * equality, so a subclass of any listed context matches no branch and is ignored.
     */
    public void onEventMainThread(final Events.RequestPlayEvent event) {
        if (BeatApp.videoAdPlaying) {
            BeatToastDialog.showError(R.string.video_ad_playing);
            return;
        }
        IBeatPlayContext playContext = event.getPlayContext();
        Class<? extends  IBeatPlayContext> contextClass = playContext.getClass();
        // a sync play host may only play the mix it is currently sharing
        if (SyncPlayHostService.isSyncPlayHost()) {
            if (contextClass.equals(MixPlayContext.class)) {
                String eventId = ((MixPlayContext) playContext).getContextId();
                // With no stored id, currentId is null and equals returns false, so the request is
                // refused.
                String currentId = BeatApp.getInstance().getSharedPreferences("syncplay", Context.MODE_PRIVATE).getString("current_mix_id", null);
                if (!eventId.equals(currentId)) {
                    BeatToastDialog.showError(R.string.syncplay_warn_exists);
                    return;
                }
            } else {
                BeatToastDialog.showError(R.string.syncplay_warn_exists);
                return;
            }
        }

        // Contexts that already carry their playable ids are played as they are. Artist and album
        // contexts are rebuilt from resolver results first.
        if (contextClass.equals(MixPlayContext.class)) {
            playPlayContext((MixPlayContext) playContext);
        } else if (contextClass.equals(PurchasedTrackPlayContext.class)) {
            playPlayContext((PurchasedTrackPlayContext)playContext);
        } else if (contextClass.equals(LocalTrackPlayContext.class)) {
            playPlayContext((LocalTrackPlayContext) playContext);
        } else if (contextClass.equals(LocalArtistPlayContext.class)) {
            final LocalArtistPlayContext context = (LocalArtistPlayContext) playContext;

            TrackResolver resolver = TrackResolver.i(BeatApp.getInstance());
            // Expands the artist into its local tracks. Each TrackContent media id is parsed to a
            // long (for example "17" becomes 17L), and a new context with the same id and the
            // requested shuffle setting is played. A non-numeric media id throws
            // NumberFormatException inside the callback, so nothing is played.
            resolver.getArtistTracksByMediaId(context.getContextId(), new BaseResolver.AlbumListWithTotalCountResultHandler() {
                @Override
                public void onSuccess(Object result) {
                    List<TrackContent> contents = (List<TrackContent>) result;
                    List<Long> playableIds = new ArrayList<Long>();
                        for (TrackContent c : contents) {
                            Long id = Long.parseLong(c.getMediaId());
                            playableIds.add(id);
                        }
                        LocalArtistPlayContext requestContext = new LocalArtistPlayContext(context.getContextId(), playableIds);
                        requestContext.setShuffle(context.getShuffle(), false);
                        playPlayContext(requestContext);
                }

                @Override
                public void onError(Throwable e) {
                    Log.e("beat.player.event", "Error on TrackResolver#getAlbumTracksByMediaId()", e);
                }
            });

        } else if (contextClass.equals(LocalAlbumPlayContext.class)) {
            final LocalAlbumPlayContext context = (LocalAlbumPlayContext) playContext;

            // The album lookup is started from the AsyncTask's background thread. Playback begins
            // in the resolver's success callback, and doInBackground returns null once the lookup
            // has been requested.
            new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] params) {
                    final List<Long> playableIds = new ArrayList<Long>();
                    TrackResolver resolver = TrackResolver.i(BeatApp.getInstance());
                    resolver.getAlbumTracksByMediaId(context.getContextId(), new BaseResolver.AlbumListWithTotalCountResultHandler() {
                        @Override
                        public void onSuccess(Object result) {
                            List<TrackContent> tracks = (List<TrackContent>) result;
                            for (int i = 0; i < tracks.size(); i++) {
                                TrackContent content = tracks.get(i);
                                Long id = Long.parseLong(content.getMediaId());
                                playableIds.add(id);
                            }

                            // The rebuilt context keeps the requested start track and shuffle flag
                            // but takes its ids from the tracks in the order the resolver returned
                            // them.
                            LocalAlbumPlayContext requestContext = new LocalAlbumPlayContext(
                                    context.getContextId(),
                                    playableIds,
                                    context.getStartsWith()
                            );
                            requestContext.setShuffle(context.getShuffle(), false);

                            playPlayContext(requestContext);
                        }

                        @Override
                        public void onError(Throwable e) {
                            Log.e("DefaultPlayerEventHandler#requestPlayContext", "Error on getAlbumTracksByMediaId", e);
                        }
                    });
                    return null;
                }
            }.execute();
        } else if (contextClass.equals(RemoteAlbumPlayContext.class)) {
            final RemoteAlbumPlayContext context = (RemoteAlbumPlayContext) playContext;
            TrackResolver resolver = TrackResolver.i(app);
            // Remote albums use catalog ids as unparsed strings. The rebuilt context also carries
            // over the original start track and its from value.
            resolver.getAlbumTracks(context.getContextId(), new BaseResolver.AlbumListWithTotalCountResultHandler() {
                @Override
                public void onSuccess(Object result) {
                    List<TrackContent> contents = (List<TrackContent>) result;
                    List<String> playableIds = new ArrayList<String>();
                    for (TrackContent c : contents) {
                        playableIds.add(c.getId());
                    }
                    RemoteAlbumPlayContext requestContext = new RemoteAlbumPlayContext(context.getContextId(), playableIds, context.getStartsWith(), context.from);
                    requestContext.setShuffle(context.getShuffle(), false);
                    playPlayContext(requestContext);
                }

                @Override
                public void onError(Throwable e) {
                    Log.e("beat.player.event", "Error on TrackResolver#getAlbumTracks() - requestPlay", e);
                }
            });
        } else if (contextClass.equals(RemoteListPlayContext.class)) {
            playPlayContext((RemoteListPlayContext) playContext);
        } else if (contextClass.equals(RadioPlayContext.class)) {
            playPlayContext((RadioPlayContext) playContext);
        } else if (contextClass.equals(RemoteTrackPlayContext.class)) {
            playPlayContext((RemoteTrackPlayContext) playContext);
        }
    }

    /**
     * Installs a context on the player service and starts it. The auth token is refreshed first,
     * and the context is set before play so that play acts on it. For a MixPlayContext, the
     * shuffle and repeat settings stored for that mix id are applied between setting the context
     * and playing. Remote exceptions are printed and null pointers dropped.
     */
    void playPlayContext(final IBeatPlayContext reqContext) {
        final IBeatPlayContext context = reqContext;
        BeatApp.getInstance().getPlayerService(new BeatApp.PlayerServiceListener() {
            @Override
            public void onConnected(IBeatPlayerService s) {
                try {
                    SessionBuilder sb = SessionBuilder.defaultBuilder();
                    if (sb.authProvider != null) {
                        s.setAuthToken(sb.authProvider.getToken());
                    }
                    s.setPlayContext(context);

                    if (context instanceof MixPlayContext) {
                        String currentMixId = context.getContextId().toString();
                        boolean shuffle = Mix.isPlayShuffleEnabled(currentMixId);
                        RepeatMode mode = Mix.getPlayRepeatMode(currentMixId);
                        s.setShuffle(shuffle);
                        s.setRepeat(mode.code);
                    }

                    s.play();
                } catch(RemoteException e) {
                    e.printStackTrace();
                } catch(NullPointerException npe) {
                }
            }
        });
    }

    /**
     * When a mix's track list changes, the new ids replace the playing context's list only if the
     * service is playing that same mix; otherwise the event is ignored. updatePlayContext then
     * sends the modified context back to the service.
     */
    public void onEvent(final Events.MixTrackListEvent e) {
        BeatApp.getInstance().getPlayerService(new BeatApp.PlayerServiceListener() {
            @Override
            public void onConnected(IBeatPlayerService s) {
                try {
                    IBeatPlayContext context = s.getPlayContext();
                    if (context instanceof MixPlayContext) {
                        String contextMixId = ((MixPlayContext) context).getContextId();
                        if (contextMixId.equals(e.getMixId())) {
                            // The event's ids are copied into a new list rather than passing the
                            // event's own collection to the context.
                            List<String> playableIds = new ArrayList<String>();
                            for (String id : e.getTrackIds()) {
                                playableIds.add(id);
                            }
                            ((MixPlayContext)context).resetPlayableList(playableIds);
                            s.updatePlayContext(context);
                        }
                    }
                } catch (RemoteException re) {
                    Log.e("beat.player.event", "updatePlayContext failed", re);
                }
            }
        });
    }

    /**
     * Mirrors a track's starred flag into the player service. Remote and null-pointer failures are
     * caught and nothing is logged.
     */
    public void onEvent(final Events.TrackStarStatusEvent e) {
        BeatApp.getInstance().getPlayerService(new BeatApp.PlayerServiceListener() {

            @Override
            public void onConnected(IBeatPlayerService s) {
                try {
                    s.updateStarredStatus(e.track.getId(), e.track.isStarred());
                } catch (RemoteException re) {
                } catch (NullPointerException npe) {
                }
            }

        });
    }

    /**
     * Explains a refused skip when the event asks for a toast. The message with the count is used
     * only when the daily limit is not -1 and the stored progress value is positive; for example,
     * current = 30 formats the message with 30. Otherwise the generic second message is shown.
     */
    public void onEvent(Events.DisallowSkipDueCondition e) {
        int current = BeatPreference.getTrackProgressBefore();

        if (e.isShowToast()) {
            String message;
            if (BeatPreference.getDailySkipLimit() == -1 || current <= 0) {
                message = BeatApp.getInstance().getString(R.string.disallow_skip_due_play_condition_second);
            } else {
                message = BeatApp.getInstance().getString(R.string.disallow_skip_due_play_condition, current);
            }
            BeatToastDialog.showToast(message);
        }
    }
}
