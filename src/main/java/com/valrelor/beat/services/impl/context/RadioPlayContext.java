/*
 * Drives playback of one radio channel by position in the shared RadioPagerAdapter queue rather
 * than by playable id. getNextPlayable, getPreviousPlayable and getCurrentPlayable pick a
 * position, prepareStream tops up the queue from RadioService, and playStream asks the ad policy
 * whether an ad must come first before getStreamSafe turns the queued stream into a
 * RadioStreamPlayable through a track lookup. The position fields (currentIndex, edgeIndex,
 * keepIndex) and the current stream/playable fields are shared by these asynchronous callbacks.
 * The class also parcels only the channel and session, gates manual skips, reports ad feedback and
 * timing, and stores podcast resume state that onFirstSound reads back.
 */
package com.valrelor.beat.services.impl.context;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.Events;
import com.valrelor.beat.activities.NowPlayingActivity;
import com.valrelor.beat.adapters.RadioPagerAdapter;
import com.valrelor.beat.api.model.AbstractStream;
import com.valrelor.beat.api.model.RadioAd;
import com.valrelor.beat.api.model.RadioAdStreamCompat;
import com.valrelor.beat.api.model.RadioChannel;
import com.valrelor.beat.api.model.RadioEpisode;
import com.valrelor.beat.api.model.RadioStream;
import com.valrelor.beat.api.services.RadioService;
import com.valrelor.beat.audio.IMediaPlayer;
import com.valrelor.beat.commons.PlayLog;
import com.valrelor.beat.concurrent.CompleteCallable;
import com.valrelor.beat.concurrent.CompleteCallback;
import com.valrelor.beat.helpers.RadioHelper;
import com.valrelor.beat.helpers.beans.RadioChannelPlayParameters;
import com.valrelor.beat.home.HomeActivity;
import com.valrelor.beat.preference.BeatPreference;
import com.valrelor.beat.provider.contents.TrackContent;
import com.valrelor.beat.provider.resolvers.BaseResolver;
import com.valrelor.beat.provider.resolvers.PlayHistoryResolver;
import com.valrelor.beat.provider.resolvers.TrackResolver;
import com.valrelor.beat.services.BeatPlaybackService;
import com.valrelor.beat.services.IBeatPlayContext;
import com.valrelor.beat.services.IBeatPlayable;
import com.valrelor.beat.services.IBeatPlayerService;
import com.valrelor.beat.services.impl.AbstractBeatPlayContext;
import com.valrelor.beat.services.impl.RadioStreamPlayable;
import com.valrelor.beat.utils.BeatUtil;
import com.valrelor.beat.utils.ScreenObserver;
import com.valrelor.beat.utils.StopWatch;

import de.greenrobot.event.EventBus;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class RadioPlayContext extends AbstractBeatPlayContext {
    /**
     * Default value of radioAdPlacement, which playStream sends with every ad-policy check.
     */
    private static final String AD_V2_PLACEMENT = "channel_interlude_v2";
    /**
     * Chooses how a video ad returned by the ad policy is handled in playStream: only AD_VISUAL
     * lets it be shown. Every constructor starts in AD_VISUAL.
     */
    public enum AdMode{
        AD_AUDIO,
        AD_VISUAL;
    }

    /**
     * Session id sent with every RadioService call and parcelled with the channel.
     */
    public String radioSessionId;
    public RadioChannel radioChannel;
    /**
     * Position of the current stream in the shared adapter; -1 means nothing has been played yet.
     * Next and previous move it with incrementAndGet and decrementAndGet.
     */
    public AtomicInteger currentIndex;

    /**
     * Highest position reached by getNextPlayable. getStreamSafe adds play history only when
     * currentIndex equals it, so stepping back to earlier positions does not log them again.
     */
    public int edgeIndex;

    /**
     * One-shot override set by setKeepIndex: the next getNextPlayable or getPreviousPlayable uses
     * it as the position instead of moving, then resets it to -1.
     */
    private int keepIndex;
    @SuppressWarnings("FieldCanBeLocal")
    private RadioAd pendingAd;
    /**
     * When true, playStream skips the ad-policy request once; set by a SYSTEM-initiated start and
     * cleared by clearAdState.
     */
    private boolean skipNextAd;

    public String radioAdPlacement = AD_V2_PLACEMENT;
    public AbstractStream currentStream;
    /**
     * Shared singleton queue; every position used in this class is an index into it.
     */
    private RadioPagerAdapter adapter;

    public AdMode adMode;
    /**
     * When true in visual mode, a returned video ad is passed over and the flag goes back to
     * false.
     */
    private boolean keepVideoAd = false;
    /**
     * Position of the stream that was current when the last ad was served; -1 when none, and reset
     * by getCurrentPlayable.
     */
    private int lastAdPos;

    /**
     * Built from the session only in the channel constructor; the parcel constructor leaves it
     * null.
     */
    public String forecastImageUrl;

    /**
     * Static, so one value is shared by every instance: the last friend-id constructor call sets
     * it, and prepareStream sends it with getNextStreams.
     */
    private static String BY_FRIEND_ID;

    public enum InitiatedBy { USER, SYSTEM }

    /**
     * Reads the channel and session id in the same order writeToParcel writes them after the
     * superclass state. Queue position and ad state are not parcelled, so they restart at -1 and
     * the next request starts from the beginning.
     */
    protected RadioPlayContext(Parcel in) {
        super(in);
        radioChannel = in.readParcelable(getClass().getClassLoader());
        radioSessionId = in.readString();
        currentIndex = new AtomicInteger(-1);
        edgeIndex = -1;
        keepIndex = -1;
        adMode = AdMode.AD_VISUAL;
        lastAdPos = -1;
        skipNextAd = false;
        adapter = RadioPagerAdapter.getInstance();
    }

    /**
     * The channel id becomes the context id. A SYSTEM start sets skipNextAd so that the first
     * stream plays without an ad check.
     */
    public RadioPlayContext(RadioChannel in, String radioSessionId, InitiatedBy initiatedBy) {
        super(in.getId());
        this.radioChannel = in;
        this.currentIndex = new AtomicInteger(-1);
        this.edgeIndex = -1;
        this.keepIndex = -1;
        this.radioSessionId = radioSessionId;
        this.adMode = AdMode.AD_VISUAL;
        this.lastAdPos = -1;
        if (initiatedBy == InitiatedBy.SYSTEM) {
            skipNextAd = true;
        }
        adapter = RadioPagerAdapter.getInstance();
        forecastImageUrl  = BeatApp.getSession(BeatApp.getInstance()).getUrl("/1/radio/ads/skip/forecast/image/?allow_preview=true");
    }

    public RadioPlayContext(RadioChannel in, String radioSessionId, String byFriendId) {
        this(in, radioSessionId, byFriendId, InitiatedBy.USER);
    }

    /**
     * Chains to the main constructor first, then overwrites the static friend id shared by all
     * instances.
     */
    public RadioPlayContext(RadioChannel in, String radioSessionId, String byFriendId, InitiatedBy initiatedBy) {
        this(in, radioSessionId, initiatedBy);
        BY_FRIEND_ID = byFriendId;
    }

    @Override
    protected final void getPlayable(Object playableId, PlayableResultCallback handler) { /* noop */ }

    @Override
    public final void getNextPlayable(final PlayableResultCallback handler) {
        // logFirstSound later reads this stopwatch's startTime to report the delay from this
        // request to the first sound.
        StopWatch.get("radio-player").reset();
        String firstId = currentStream!=null? currentStream.getId() : "UNSET";
        int pos;
        // Example: with keepIndex 4 and currentIndex 7, pos becomes 4, currentIndex is set to 4
        // and keepIndex goes back to -1; without a kept index, currentIndex 7 becomes 8.
        if(keepIndex != -1) {
            pos = keepIndex;
        } else {
            pos = currentIndex.incrementAndGet();
        }
        if(keepIndex != -1) {
            currentIndex.set(keepIndex);
            keepIndex = -1;
        }
        // Only forward moves can raise edgeIndex, which is what keeps play history to streams not
        // reached before.
        if (pos > edgeIndex) edgeIndex = pos;
        final int position = pos;
        // The queue is topped up before playing. If the fetch fails (isGettingNextStream true),
        // the stream is still attempted from what is already queued; only a missing channel
        // reports an error to the caller.
        prepareStream(pos, new PrepareStreamHandler() {
            @Override
            public void onStreamReady() {
                playStream(handler, position, false);

            }

            @Override
            public void onError(boolean isGettingNextStream) {
                if (isGettingNextStream) {
                    playStream(handler, position, false);
                } else {
                    handler.onError(new IllegalStateException("prepareStream Failed"));
                }
            }
        });
    }

    @Override
    public final void getPreviousPlayable(PlayableResultCallback handler) {
        StopWatch.get("radio-player").reset();
        String firstId = currentStream!=null? currentStream.getId() : "UNSET";
        int pos;
        if(keepIndex != -1) {
            pos = keepIndex;
        } else {
            // Example: from currentIndex 0 this yields -1, which takes the branch below.
            pos = currentIndex.decrementAndGet();
        }
        if(keepIndex != -1) {
            currentIndex.set(keepIndex);
            keepIndex = -1;
        }
        // Going back past the first stream clears the current state and reports null. The index is
        // reset to -1.
        if (pos < 0) {
            currentIndex.set(-1);
            currentStream = null;
            currentPlayableId = null;
            currentPlayable = null;
            handler.onResult(null);
        } else {
            playStream(handler, pos, false);
        }
    }

    @Override
    public final void getCurrentPlayable(PlayableResultCallback handler) {
        StopWatch.get("radio-player").reset();
        // With nothing current this acts as a next request. Otherwise it replays the current index
        // with repeatSingle true, which keeps the index on this position if an audio ad is served.
        if (currentPlayable == null) getNextPlayable(handler);
        else {
            lastAdPos = -1;
            playStream(handler, currentIndex.get(), true);
        }
    }

    /**
     * Decides whether an ad comes before the stream at position. It sends the played time, today's
     * played time and skip count to the ad policy. No ad, an error or an unhandled video case
     * plays the stream; a shown video ad makes the stream current without a track lookup; an audio
     * ad is returned as the playable instead of the stream.
     */
    private void playStream(final PlayableResultCallback handler, final int position,final boolean repeatSingle) {
        if (skipNextAd) {
            clearAdState();
            getStreamSafe(position, handler);
        } else {
            // Captured because inside the anonymous callbacks "this" refers to the callback
            // object, not the context.
            final RadioPlayContext playContext = this;

            BeatApp.getInstance()
                    .then(new RadioService(BeatApp.getInstance()).checkAdNewPolicy(this.radioSessionId, String.valueOf(getChannelId()),
                                    BeatPlaybackService.getPlayedTime(), BeatPlaybackService.getTodayPlayedTime(), BeatPreference.getRadioSkipCount(), false, radioAdPlacement),
                            new CompleteCallback() {
                                @Override
                                protected void onSuccess(Object object) {
                                    final RadioAd ad = (RadioAd) object;
                                    // A null result from the policy means no ad is due for this
                                    // position.
                                    if (ad == null) {
                                        clearAdState();
                                        playContext.getStreamSafe(position, handler);
                                    } else if (ad.isVideoAd()) {
                                        if (!AdMode.AD_VISUAL.equals(playContext.adMode)) { //비주얼 일때만
                                            playContext.keepVideoAd = false;
                                            playContext.getStreamSafe(position, handler);
                                        } else if (AdMode.AD_VISUAL.equals(playContext.adMode) && !playContext.keepVideoAd) {
                                            RadioStream rs = null;
                                            try {
                                                AbstractStream absRs = adapter.getItem(position);
                                                if(absRs instanceof RadioStream) {
                                                    rs = (RadioStream) absRs;
                                                    playContext.lastAdPos = position;
                                                }
                                            } catch(IndexOutOfBoundsException ioe) {
                                            }
                                            if (rs != null) {
                                                playContext.currentStream = rs;
                                                playContext.currentPlayable = new RadioStreamPlayable(rs, rs.getVoiceCaptionUrl());
                                                playContext.currentPlayableId = playContext.currentPlayable.getPlayableId();
                                                playContext.currentIndex.set(position);
                                            }
                                            handler.onResult(playContext.currentPlayable);
                                            playContext.playVisualAd(ad);
                                        } else {
                                            playContext.keepVideoAd = false;
                                            playContext.getStreamSafe(position, handler);
                                        }
                                    } else if (ad.isAudioAd()) {
                                        // Non-brand audio ads post a sticky dialog request; the
                                        // older sticky event is removed first so only the latest
                                        // ad's request stays.
                                        if (!ad.isAudioSubType("brand")) {
                                            EventBus.getDefault().removeStickyEvent(Events.RequestAudioCpcDialog.class);
                                            EventBus.getDefault().postSticky(new Events.RequestAudioCpcDialog(playContext.radioSessionId, ad));
                                        }
                                        // The ad's own stream is tagged with the ad id and
                                        // inserted right after the current index in the queue.
                                        RadioStream rs = ad.getAdRadioStream();
                                        if(rs != null) {
                                            rs.setRelatedAdId(ad.getId());

                                            RadioPagerAdapter.getInstance().addVeryNext(rs, playContext.currentIndex.get());
                                        }
                                        RadioStream currentRs = null;

                                        try {
                                            AbstractStream absRs = adapter.getItem(position);
                                            if(absRs instanceof RadioStream) {
                                                currentRs = (RadioStream) absRs;
                                                playContext.lastAdPos = position;
                                            }
                                        } catch(IndexOutOfBoundsException ioe) {
                                        }

                                        // The playable handed back is the ad itself, not the
                                        // stream at position.
                                        final RadioStreamPlayable adPlayable = new RadioStreamPlayable(ad.toRadioAdStream());
                                        if(currentRs != null) {
                                            playContext.currentStream = currentRs;
                                            playContext.currentPlayable = adPlayable;
                                            playContext.currentPlayableId = adPlayable.getPlayableId();
                                        }
                                        // Setting the index one back makes the next
                                        // getNextPlayable increment to position again, so the
                                        // deferred stream plays after the ad. Example: position 6
                                        // leaves currentIndex at 5, and the next call plays 6.
                                        // With repeatSingle the index stays at 6.
                                        playContext.currentIndex.set(repeatSingle ? position : position - 1); //prev
                                        handler.onResult(adPlayable);
                                        playContext.feedbackForAd(ad.getId(), "expose");
                                    } else {
                                        // An unknown ad type goes through onError, which logs it
                                        // and still plays the stream.
                                        onError(new IllegalArgumentException("unknown adType:" + ad.getAdType()));
                                    }
                                }

                                @Override
                                protected void onError(Throwable th) {
                                    Log.e("beat.radio.ad", "checkAdNewPolicy", th);
                                    BeatUtil.reportExceptionex(th);
                                    // A failed ad check never blocks playback: the stream at
                                    // position is played as if no ad were due.
                                    playContext.getStreamSafe(position, handler);
                                }
                            });
        }
    }

    private void clearAdState() {
        pendingAd = null;
        skipNextAd = false;
    }

    /**
     * Runs only while no video ad is already playing. It resets the stop-play and preview
     * counters, removes any audio ad dialog and posts a VideoAdEvent carrying this context and the
     * ad, then clears the one-shot ad state.
     */
    public final void playVisualAd(RadioAd ad) {
        if (!BeatApp.videoAdPlaying) {
            BeatPreference.resetStopPlayCount();
            EventBus.getDefault().post(new Events.RemoveRadioAudioCpcDialog());
            EventBus.getDefault().post(new Events.VideoAdEvent(radioSessionId, this, ad, 0));
            BeatPreference.resetPlayPreview();
            clearAdState();
        }
    }

    /**
     * Turns the queued item at position into a playable and sets it as current. A null item or a
     * position outside the queue ends in the catch block, which reports null, clears the current
     * state and, for podcast channels, moves on to the next episode.
     */
    private void getStreamSafe(final int position, final PlayableResultCallback handler) {
        try {
            final AbstractStream rs = adapter.getItem(position);

            if (rs == null) throw new IndexOutOfBoundsException("rs==null");
            final PlayableResultCallback h = handler;
            final RadioPlayContext playContext = this;
            if(rs instanceof RadioStream) {
                final RadioStream radioStream = (RadioStream) rs;
                // Records the track as the channel's last played track before any lookup, so it is
                // saved even if the lookup fails.
                BeatPreference.setLastPlayedRadio(getChannelId(), radioStream.getTrackId());
                if (isPodCastChannel() && radioChannel != null) {
                    // Episodes are loaded once per context, and only then is the podcast info
                    // saved. saveLastPlayedPodCastInfo reads episodes.get(0), so it is called only
                    // when the list is non-empty.
                    if (episodes == null || episodes.size() == 0) {
                        BeatApp.getInstance().then(new RadioService(BeatApp.getInstance()).getEpisodes(radioSessionId, radioChannel.getId()), new CompleteCallable() {
                            @Override
                            public void onComplete(Object result, Throwable error) {
                                List<RadioEpisode> episodes = (List<RadioEpisode>) result;
                                if (episodes != null && episodes.size() > 0) {
                                    playContext.episodes = episodes;
                                    playContext.saveLastPlayedPodCastInfo(radioStream);
                                }
                            }
                        });
                    } else {
                        saveLastPlayedPodCastInfo(radioStream);
                    }
                }
            }

            // Caption streams are played straight from the stream; they need no track lookup.
            if (((RadioStream)rs).isCaptionStream()) {
                final RadioStreamPlayable rp = new RadioStreamPlayable(((RadioStream)rs), true);
                currentStream = rs;
                currentPlayable = rp;
                currentPlayableId = rp.getPlayableId();
                h.onResult(rp);
            } else {
                // Other streams need their TrackContent; a null result is reported as an error
                // rather than as an empty playable.
                TrackResolver.i(BeatApp.getInstance()).getTrackByTrackId(((RadioStream)rs).getTrackId(), new BaseResolver.AlbumListWithTotalCountResultHandler() {
                    @Override
                    public void onSuccess(Object track) {
                        TrackContent content = (TrackContent) track;
                        if (content == null) {
                            h.onError(new IllegalArgumentException("trackContent == null"));
                            return;
                        }
                        String dest = ((RadioStream)rs).getStreamUrl();
                        final RadioStreamPlayable rp = new RadioStreamPlayable(content, ((RadioStream)rs), dest, true);
                        // History is added only at the forward edge of the queue; for example,
                        // after going back from 8 to 7 with edgeIndex 8, nothing is added.
                        if (playContext.currentIndex.get() == playContext.edgeIndex) {
                            PlayHistoryResolver.i(BeatApp.getInstance()).addHistory(content.getId(),playContext.radioChannel.getId());
                        }

                        currentStream = rs;
                        currentPlayable = rp;
                        currentPlayableId = rp.getPlayableId();

                        // For tracks with local audio, the "start" stream log is sent first. The
                        // result is delivered in onComplete, which runs on success and on failure,
                        // so a failed log still plays the track.
                        if (content.hasLocalAudio()) {
                            BeatApp.getInstance().then(new RadioService(BeatApp.getInstance()).logStream(playContext.radioSessionId, ((RadioStream)rs).getTrackId(), "start"), new CompleteCallable() {
                                @Override
                                public void onComplete(Object result, Throwable error) {
                                    h.onResult(rp);
                                }
                            });
                        } else {
                            h.onResult(rp);
                        }
                    }

                    @Override
                    public void onError(Throwable error) {
                        h.onError(error);
                    }
                });
            }
        } catch(IndexOutOfBoundsException ioe) {
            currentStream = null;
            currentPlayableId = null;
            currentPlayable = null;
            handler.onResult(null);
            // A podcast channel that runs past its queue continues with nextEpisode. A visible
            // track fragment gets an event; otherwise playback restarts for that episode without
            // UI.
            if (isPodCastChannel()) {
                if (BeatApp.radioTrackFragmentVisible) {
                    EventBus.getDefault().post(new Events.NextPodCastEpisodeEvent(nextEpisode));
                } else {
                    RadioChannelPlayParameters params = new RadioChannelPlayParameters(getChannelId(), null, nextEpisode, null, true, null, false, false);
                    RadioHelper.playRadioWithoutUi(params, true, null);
                }
            }
        }
    }

    /**
     * onError(false) means no fetch could be tried because there is no channel; onError(true)
     * means the fetch failed, though already queued streams may still be playable.
     */
    public interface PrepareStreamHandler {
        void onStreamReady();
        void onError(boolean isGettingNextStream);
    }

    public void prepareStream(int wantPos, final PrepareStreamHandler prepareStreamHandler) {
        // Example: with 40 queued streams, wantPos 20 is ready because 40-15-1=24 is greater than
        // 20. wantPos 30 fails that test and is above 5, so a fetch is made. An empty queue always
        // fetches.
        int remain = adapter.getCount();
        // enough streams are queued ahead of the wanted position
        if (remain - 15 - 1 > wantPos || (remain > 0 && wantPos <= 5)) {
            if(prepareStreamHandler != null) prepareStreamHandler.onStreamReady();
            return;
        }
        // This flag stays false within this method, so every successful fetch calls onStreamReady.
        final AtomicBoolean fireListener = new AtomicBoolean(false);
        if (radioChannel == null) {
            if (prepareStreamHandler != null) {
                prepareStreamHandler.onError(false);
            }
        } else {
            final RadioPlayContext playContext = this;

            // Requests 15 more streams for the channel with the shared friend id and the channel's
            // saved slot id, and appends them to the shared queue before signalling readiness.
            BeatApp.getInstance()
                    .then(new RadioService(BeatApp.getInstance()).getNextStreams(radioSessionId, radioChannel, BY_FRIEND_ID, 15, BeatPreference.getRadioSlotId(radioChannel.getId())),
                            new CompleteCallback() {
                                @Override
                                protected void onSuccess(Object object) {
                                    List<RadioStream> next5 = (List<RadioStream>)object;
                                    playContext.adapter.addAll(next5, playContext.radioChannel, false);
                                    if (!fireListener.get() && prepareStreamHandler != null) {
                                        prepareStreamHandler.onStreamReady();
                                    }
                                }

                                @Override
                                protected void onError(Throwable th) {
                                    Log.e("beat.player.radio", "prepareStream.getNextStream()", th);
                                    if (prepareStreamHandler != null) {
                                        prepareStreamHandler.onError(true);
                                    }
                                }
                            });
        }

    }

    @Override
    public final Intent getIntent() {
        if (this.radioChannel != null) {
            return NowPlayingActivity.Companion.getNowPlayingIntent((FragmentActivity) ScreenObserver.getRecentShownActivity(),
                    NowPlayingActivity.MODE_RADIO);
        } else {
            return HomeActivity.getIntent(BeatApp.getInstance());
        }
    }

    @Override
    protected final void openPlayContextActivity() {
        if (this.radioChannel != null) {
            NowPlayingActivity.Companion.startRadioPlayContextActivity();
        }
    }

    @Override
    public final void openNowPlaying() {
        if (this.radioChannel != null) {
            final RadioPlayContext playContext = this;
            BeatApp.getInstance().getPlayerService(new BeatApp.PlayerServiceListener() {
                @Override
                public void onConnected(IBeatPlayerService service) {
                    try {
                        if (service == null || service.isPlayerPrepared() == false) {
                            BeatApp.getInstance().startActivity(HomeActivity.getIntentWithPlayRadio(BeatApp.getInstance(), String.valueOf(playContext.radioChannel.getId()), -1, null, InitiatedBy.USER).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        } else {
                            if (service.isPlaying()) {
                                playContext.openPlayContextActivity();
                            } else {
                                service.play();
                                playContext.openLater();
                            }
                        }
                    } catch(RemoteException re) {
                        re.printStackTrace();
                    }
                }
            });
        }
    }

    @Override
    public final boolean isDownloadable() {
        return false;
    }

    @Override
    public final boolean equalsFromStringId(String id) {
        // The context id holds the channel id as an Integer, so the string is parsed before
        // comparing; a non-numeric id throws NumberFormatException.
        return contextId.equals(Integer.valueOf(id));
    }

    @Override
    protected final void writeContextIdToParcel(Parcel out) {
        // Written as a plain int and read back by readContextIdFromParcel.
        out.writeInt((Integer) contextId);
    }

    /**
     * Playable ids are not parcelled; the parcel constructor resets the position state instead.
     */
    @Override
    protected final void writeCurrentPlayableId(Parcel out) { /* noop */ }

    @Override
    protected final void writePlayableIdsToParcel(Parcel out) { /* noop */ }

    @Override
    protected final void readContextIdFromParcel(Parcel in) {
        contextId = in.readInt();
    }

    @Override
    protected final void readCurrentPlayableIdFromParcel(Parcel in) { /* noop */ }

    @Override
    protected final List<String> readPlayableIdsFromParcel(Parcel in) { return null; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(radioChannel, flags);
        dest.writeString(radioSessionId);
    }

    public static final Parcelable.Creator<RadioPlayContext> CREATOR = new Parcelable.Creator<RadioPlayContext>() {
        @Override
        public RadioPlayContext createFromParcel(Parcel in) {
            return new RadioPlayContext(in);
        }

        @Override
        public RadioPlayContext[] newArray(int size) {
            return new RadioPlayContext[size];
        }
    };

    public final int getChannelId() {
        // -1 stands for no channel and is what callers receive before a channel is set.
        return radioChannel != null ? radioChannel.getId() : -1;
    }

    public final RadioChannel getRadioChannel() {
        return radioChannel;
    }

    @Override
    public final String getAudioFetchMode() {
        // Combines the channel id and session id; it dereferences radioChannel, so a channel must
        // be set.
        return "RADIO:" + radioChannel.getId() + ":" + radioSessionId;
    }

    @Override
    public final boolean isNextAllowed(IBeatPlayerService service) {
        return isNextAllowed(service, true);
    }

    @Override
    public final boolean isNextAllowed(IBeatPlayerService service, boolean showToast) {
        if (currentPlayable != null && currentPlayable instanceof RadioStreamPlayable && ((RadioStreamPlayable)currentPlayable).isAd()) {
            return false;
        }

        if (currentStream instanceof RadioStream) {
            RadioStream rs = (RadioStream)currentStream;
            if (rs.isCaptionStream() || rs.isPodcast()) {
                return true;
            }
        }

        boolean allowTrackSkip = BeatPreference.isAllowTrackSkip();
        if (allowTrackSkip) {
            try {
                // Position and duration come in milliseconds; integer division truncates them to
                // whole seconds.
                long positionSec = service.getPosition() / 1000;
                long durationSec = service.getDuration() / 1000;
                long remainSec = durationSec - positionSec;
                String playStreamTrackId = service.getCurrentPlayable().getTrackId();
                boolean wasBackward = RadioPagerAdapter.getInstance().wasBackward;
                // Which neighbour of lastPosition is compared depends on the last paging
                // direction: +1 after a backward move, -1 otherwise.
                int offset = wasBackward ? 1 : -1;
                String indexedStreamId = RadioPagerAdapter.getInstance().getItem(RadioPagerAdapter.getInstance().lastPosition + offset).getId();
                if (positionSec >= BeatPreference.getTrackProgressBefore() && remainSec >= 30 && playStreamTrackId.equals(indexedStreamId)) {
                    if (BeatPreference.isSkipCountLeft()) {
                        int skipCount = BeatPreference.getSkipCount();
                        BeatPreference.setSkipCount(skipCount -1);
                    } else {
                        EventBus.getDefault().post(new Events.DisallowSkipDueCondition(true));
                        return false;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            return false;
        }

        return true;
    }

    public final void setCurrentIndex(int index) {
        currentIndex.set(index);
    }

    /**
     * Synchronized so that setting the override is serialized with other synchronized access to
     * this object.
     */
    public final synchronized void setKeepIndex(int index) {
        keepIndex = index;
    }

    @Override
    public final void logFirstSound(IBeatPlayable playable) {
        super.logFirstSound(playable);
        EventBus.getDefault().post(new Events.RadioFirstSound(radioChannel.getId()));

        StopWatch stopWatch = StopWatch.get("radio-player");
        stopWatch.elapsedTime = System.currentTimeMillis() - stopWatch.startTime;
        long elapsedTime = stopWatch.elapsedTime;

        Future<Void> future = new RadioService(BeatApp.getInstance()).logRadioPerformance(radioSessionId, "radio-context-play", radioChannel.getId(), elapsedTime);
        BeatApp.getInstance().then(future, new CompleteCallback() {
            @Override
            protected void onSuccess(Object object) {
            }
        });
    }

    @Override
    public final void onPlayerReceivePlayRequestFromDirty() {
        super.onPlayerReceivePlayRequestFromDirty();
        StopWatch.get("radio-player").reset();
    }

    /**
     * Fire-and-forget report: the result and any error are ignored.
     */
    private void feedbackForAd(String adId, String feedbackType) {
        BeatApp.getInstance().then(new RadioService(BeatApp.getInstance()).feedbackAd(this.radioSessionId, adId, feedbackType),
                new CompleteCallable() {
                    @Override
                    public void onComplete(Object result, Throwable error) {
                    }
                });
    }

    @Override
    public final void on5SecPositionPassed(IBeatPlayable playable) {
        RadioAdStreamCompat ras = playableToAdStream(playable);
        if (ras != null && ras.isAudioAd()) {
            feedbackForAd(ras.getId(), "play");
        }
    }

    @Override
    public final void onCompletion(IBeatPlayable playable) {
        RadioAdStreamCompat ras = playableToAdStream(playable);
        if (ras != null && ras.isAudioAd()) {
            feedbackForAd(ras.getId(), "whole_play");
        }
    }

    /**
     * Returns the ad stream only when the playable is an ad and its stream is a
     * RadioAdStreamCompat; any other playable yields null.
     */
    private static RadioAdStreamCompat playableToAdStream(IBeatPlayable currentPlayable) {
        if (currentPlayable != null && currentPlayable instanceof RadioStreamPlayable) {
            RadioStreamPlayable rsp = (RadioStreamPlayable) currentPlayable;
            if (rsp.isAd() && rsp.radioStream instanceof RadioAdStreamCompat) {
                return (RadioAdStreamCompat) rsp.radioStream;
            }
        }
        return null;
    }

    /**
     * Filled by getStreamSafe for podcast channels; nextEpisode is computed by
     * saveLastPlayedPodCastInfo and used when the queue runs out.
     */
    List<RadioEpisode> episodes;
    private int nextEpisode;

    @Override
    protected final void requestLog(PlayLog.Category logType, Map opts) {
        super.requestLog(logType, opts);
        if (opts != null && opts.size() > 0 && currentStream instanceof RadioStream && radioChannel != null) {
            Integer seconds = null;
            if (logType == PlayLog.Category.SKIP || logType == PlayLog.Category.STOP) {
                seconds = (Integer)opts.get("seconds");
            }
            if (seconds  != null) {

                int playingChannelId = BeatApp.getCurrentPlayingChannel();
                if(playingChannelId != radioChannel.getId()){
                    BeatApp.setCurrentPlayingChannel(radioChannel.getId());
                    BeatApp.setCurrentChannelPlayingTime(seconds);
                }else{
                    int totalPlayingTime = BeatApp.addCurrentChannelPlayingTime(seconds);
                    if(totalPlayingTime >= 300){
                        BeatPreference.setLast5MinutePlayedChannel(radioChannel.getId());
                    }
                }
            }
        }
    }

    /**
     * Requires a non-empty episodes list and treats its first entry as the latest episode. The
     * next episode is the entry just before the current one. Example: numbers [10, 9, 8] with
     * current 9 give next 10; with current 10 (the latest), next wraps to the last entry, 8. If
     * this stream is the last queued item and that item is not a podcast stream, the next episode
     * is saved as the one to play; otherwise the current episode is.
     */
    final void saveLastPlayedPodCastInfo(RadioStream basePodCastStream) {
        RadioEpisode lastEp = episodes.get(0);
        int no = radioChannel.getEpisode();
        boolean isLastEpisode =  no == lastEp.getNo();
        int remain = adapter.getCount();
        boolean isLastTrack = false;
        boolean isLastTrackPodCast = false;
        if(remain > 0) {
            final AbstractStream lastStream = adapter.getItem(remain - 1);
            isLastTrack = lastStream.getId().equals(basePodCastStream.getId());
            if(lastStream instanceof RadioStream)
                isLastTrackPodCast = ((RadioStream) lastStream).isPodcast();
        }
        int nextEpisodeNo = 0;
        for (RadioEpisode podCast : episodes) {
            if (podCast.getNo() == no) {
                int currentEpisodeIndex = episodes.indexOf(podCast);

                int nextEpisodeIndex = currentEpisodeIndex -1;
                if (nextEpisodeIndex >= 0) {
                    RadioEpisode nextEpisodeObj = episodes.get(nextEpisodeIndex);
                    nextEpisodeNo = nextEpisodeObj.getNo();
                }
                break;
            }
        }

        nextEpisode = isLastEpisode ? episodes.get(episodes.size()-1).getNo() : nextEpisodeNo;
        int shouldPlayNo = isLastTrack && !isLastTrackPodCast ? nextEpisode : radioChannel.getEpisode();
        for (RadioEpisode podCast : episodes) {
            if (podCast.getNo() == shouldPlayNo) {
                int podCastNo = podCast.getNo();
                String podCastId =  podCast.getName();
                BeatPreference.setShouldPlayPodCastEpisode(radioChannel.getId(), podCastNo, podCastId);
                break;
            }
        }
    }

    @Override
    public final void onPlayerStop() {
        super.onPlayerStop();
        if(!BeatApp.lockPodCastSave)
            saveLastPlayedPodCastPosition();
    }

    @Override
    public final void onPlayerPause() {
        super.onPlayerPause();
        if(!BeatApp.lockPodCastSave)
            saveLastPlayedPodCastPosition();
    }

    /**
     * Finds the current stream in the channel's prefetched streams. For a podcast stream it saves
     * that index with the app's seekable position. For a non-podcast stream it saves offset 0 with
     * the index of the first podcast stream from there on, or 0 if none follows. Example: for [P,
     * M, P] with M current, index 2 is saved with offset 0. If the current stream is not found,
     * index 0 is saved with the seekable position.
     */
    private void saveLastPlayedPodCastPosition() {
        if(radioChannel == null)
            return;

        int channelId = radioChannel.getId();
        List<RadioStream> streams = radioChannel.getPrefetchStreams();

        if(streams == null || streams.size() == 0)
            return;

        if(currentStream == null || !isPodCastChannel())
            return;

        boolean findNextMent = false;
        int lastStayIndex = 0;
        int seekPosition = BeatApp.seekablePosition;
        int npstreamsize = streams.size();
        for(int i=0;i<npstreamsize;i++) {
            RadioStream stream = streams.get(i);
            if(stream.getId().equals(currentStream.getId())) {
                lastStayIndex = i;
                if(!stream.isPodcast()) {
                    seekPosition = 0;
                    findNextMent = true;
                }
                break;
            }
        }

        int mentIndex = lastStayIndex;
        if(findNextMent) {
            //find next podcast stream from lastStayIndex
            for(int j=lastStayIndex;j < npstreamsize;j++) {
                RadioStream stream = streams.get(j);
                if(stream.isPodcast()) {
                    mentIndex = j;
                    break;
                }
                mentIndex = 0;
            }
        }

        BeatPreference.setShouldPlayPodCastStream(channelId, mentIndex, seekPosition);
    }

    @Override
    public final void onFirstSound(IMediaPlayer mp) {
        if(radioChannel != null) {
            if(isPodCastChannel()) {
                int channelId = radioChannel.getId();
                int seekPosition = 0;
                if(!BeatApp.lockPodCastSave) {
                    seekPosition = BeatPreference.getShouldPlayPodCastStream(channelId).second;
                }
                mp.seekTo(seekPosition * 1000);
                BeatPreference.setShouldPlayPodCastStreamPlayPosition(channelId, 0);
            }
            BeatApp.lockPodCastSave = false;
        }
    }

    private boolean isPodCastChannel() {
        // The channel counts as a podcast channel only when its type is exactly "podcast"; a
        // missing channel counts as not a podcast channel.
        return (radioChannel != null) && "podcast".equals(radioChannel.getChannelType());
    }
}
