/*
 * Keeps an ordered list of playable ids for one play context, plus an optional shuffled copy, and
 * steps forward or backward through it to resolve the next or previous playable through the
 * subclass's asynchronous getPlayable, holding resolved items in a weak cache. The position comes
 * from a one-shot start index, a one-shot start track id, or the id of currentPlayable, in that
 * order. The context also writes itself to a Parcel in a fixed field order, with subclass hooks
 * for the id fields, and can hand itself to the player service and open its screen. Play, stop,
 * skip and position logs share a group id that logPlay resets and logStop clears. Stop and skip
 * logs from a radio context add up listening time and can post a review notification.
 */
package com.valrelor.beat.services.impl;

import com.valrelor.beat.utils.NotificationHelper;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Parcel;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.R;
import com.valrelor.beat.api.model.Mix;
import com.valrelor.beat.api.services.LogService;
import com.valrelor.beat.audio.IMediaPlayer;
import com.valrelor.beat.commons.PlayLog;
import com.valrelor.beat.commons.PlayLoggable;
import com.valrelor.beat.commons.RepeatMode;
import com.valrelor.beat.concurrent.CompleteCallable;
import com.valrelor.beat.home.HomeActivity;
import com.valrelor.beat.preference.BeatPreference;
import com.valrelor.beat.provider.resolvers.BaseResolver;
import com.valrelor.beat.provider.resolvers.UserResolver;
import com.valrelor.beat.services.IBeatPlayContext;
import com.valrelor.beat.services.IBeatPlayable;
import com.valrelor.beat.services.IBeatPlayerService;
import com.valrelor.beat.services.impl.context.MixPlayContext;
import com.valrelor.beat.services.impl.context.RadioPlayContext;
import com.valrelor.beat.utils.BeatUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * T is the type of the context id that equals and hashCode are based on; V is the type of the
 * playable ids held in the lists and used as cache keys.
 */
public abstract class AbstractBeatPlayContext<T, V> implements IBeatPlayContext<T>, PlayLoggable {

    /**
     * writeToParcel writes this first and the Parcel constructor reads it first; any other value
     * makes the constructor throw IllegalStateException.
     */
    private static final int PARCELABLE_TAG = 3026478;
    /**
     * Second value in the parcel; a parcel carrying a different version byte is rejected with
     * IllegalStateException.
     */
    private static final byte PARCABLE_VERSION = 1;

    static {
        new ReentrantLock();
    }

    /**
     * Unshuffled order. This list object is also the monitor for every synchronized block here, so
     * resetPlayableList refills it in place instead of replacing it.
     */
    public List<V> playableIds;
    public V currentPlayableId;

    /**
     * Set by getNextPlayable and getPreviousPlayable whenever they resolve an id; when
     * startsWithTrackId is null, its id is the anchor from which getNextId and getPreviousId
     * compute the next position.
     */
    public IBeatPlayable<V> currentPlayable; // current playable
    /**
     * Weak keys, so an entry can disappear once its id is not held elsewhere; a miss just makes
     * the subclass getPlayable run again.
     */
    protected WeakHashMap<V, IBeatPlayable<V>> playableCache; // current playable cache
    public T contextId;
    public boolean shuffle;
    /**
     * Null until shuffle is first enabled; built by reorderPlayableIds and read instead of
     * playableIds while shuffle is true.
     */
    private List<V> shuffledIds;
    /**
     * Index used by the next getNextId call only; getNextId sets it to -1 after use, and any
     * negative value means position comes from the anchor instead.
     */
    public int startsWith;
    /**
     * One-shot anchor consumed by the next getNextId or getPreviousId; getNextId returns this id
     * itself rather than the one after it.
     */
    private V startsWithTrackId;
    /**
     * Shared by all log requests between a logPlay and its logStop; null means no play is open,
     * which makes logStop and logSkip send nothing.
     */
    private String logGroupId;
    /**
     * Play start times keyed by String.valueOf(playableId); logStop removes the entry to work out
     * how many seconds were heard.
     */
    private Map<String, Long> lastPlayedMoments = new HashMap<String, Long>();
    private final Object logMutex = new Object();

    /**
     * One-id context with startsWith 0, so the first getNextPlayable resolves that id.
     */
    public AbstractBeatPlayContext(T contextId, V playableId) {
        List<V> playableIds = new ArrayList<V>();
        playableIds.add(playableId);
        init(contextId, playableIds, 0);
    }

    /**
     * The given list is kept, not copied, so resetPlayableList later clears and refills the
     * caller's list too.
     */
    public AbstractBeatPlayContext(T contextId, List<V> playableIds, int startsWith) {
        init(contextId, playableIds, startsWith);
    }

    /**
     * Empty list with startsWith 0; getNextId returns null until ids are set with
     * resetPlayableList.
     */
    public AbstractBeatPlayContext(T contextId) {
        this(contextId, null, 0);
    }

    /**
     * A null list becomes an empty one so the synchronized blocks always have a monitor; shuffle
     * starts off and shuffledIds stays null.
     */
    private void init(T contextId, List<V> playableIds, int startsWith) {
        this.contextId = contextId;
        if (playableIds == null) {
            this.playableIds = new ArrayList<V>();
        } else {
            this.playableIds = playableIds;
        }
        this.startsWith = startsWith;
        this.playableCache = new WeakHashMap<V, IBeatPlayable<V>>();
        this.currentPlayableId = null;
        this.shuffle = false;
    }

    /** playable id를 교체한다. **/
    public final void resetPlayableList(List<V> newPlayableIds) {
        // Reshuffles whenever a shuffled list exists, even if shuffle is now off, so the shuffled
        // copy never holds ids from the old list.
        synchronized (playableIds) {
            playableIds.clear();
            playableIds.addAll(newPlayableIds);
            if (shuffledIds != null) {
                reorderPlayableIds();
            }
        }
    }

    @Override
    public final T getContextId() {
        return contextId;
    }

    /**
     * Only advances when nothing is current, so the first call after construction or reset
     * resolves the startsWith entry; later calls return the same item until next or previous
     * moves.
     */
    public void getCurrentPlayable(final PlayableResultCallback handler) {
        if (currentPlayable == null) {
            getNextPlayable(handler);
        } else {
            handler.onResult(currentPlayable);
        }
    }

    /**
     * Synchronous; null until a playable has been resolved or after reset.
     */
    public final IBeatPlayable peekCurrentPlayable() {
        return currentPlayable;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void getPreviousPlayable(final PlayableResultCallback handler) {
        synchronized (playableIds) {
            getPreviousId(new NextIdResultHandler<V>() {
                @Override
                public final void onResult(final V id) {
                    final V prevId = id;
                    Log.v("beat.play.context", "prevId --> " + prevId);
                    // Null means the anchor is at the first position or not in the list; it is
                    // reported as a null result, not as an error, and currentPlayable is left as
                    // it was.
                    if (prevId == null) {
                        handler.onResult(null);
                        return;
                    }
                    final IBeatPlayable<V> item = playableCache.get(prevId);
                    if (item == null) {
                        // Cache miss: currentPlayable changes only when getPlayable succeeds; on
                        // error it keeps its old value.
                        getPlayable(prevId, new PlayableResultCallback() {

                            @Override
                            public final void onResult(final IBeatPlayable playable) {
                                currentPlayable = playable;
                                playableCache.put(prevId, currentPlayable);
                                handler.onResult(playable);
                            }

                            @Override
                            public final void onError(Throwable exception) {
                                handler.onError(exception);
                            }
                        });
                    } else {
                        currentPlayable = item;
                        handler.onResult(item);
                    }
                }
            });
        }
    }

    @Override
    public void getNextPlayable(final PlayableResultCallback handler) {

        // A null list can only come from the Parcel constructor when readPlayableIdsFromParcel
        // returns null; it is reported through onError rather than thrown.
        if (playableIds == null) {
            handler.onError(new NullPointerException("playableIds == null"));
            return;
        }

        synchronized (playableIds) {
            getNextId(new NextIdResultHandler<V>() {
                @Override
                public final void onResult(final V id) {
                    final V nextId = id;
                    Log.v("beat.play.context", "nextId --> " + nextId);
                    // played all
                    if (nextId == null) {
                        handler.onResult(null);
                        return;
                    }
                    final IBeatPlayable<V> item = playableCache.get(nextId);
                    if (item == null) {
                        // The resolved item is cached under the id it was asked for, so a later
                        // step back or forward to it skips getPlayable.
                        getPlayable(nextId, new PlayableResultCallback() {

                            @Override
                            public final void onResult(final IBeatPlayable playable) {
                                currentPlayable = playable;
                                playableCache.put(nextId, currentPlayable);
                                handler.onResult(playable);
                            }

                            @Override
                            public final void onError(Throwable exception) {
                                Log.e("beat.play.context", "getPlayable::", exception);
                                handler.onError(exception);
                            }
                        });
                    } else {
                        currentPlayable = item;
                        handler.onResult(item);
                    }
                }
            });
        }
    }

    /**
     * Subclasses turn an id into a playable and must answer through onResult or onError; the
     * caller stores the result in currentPlayable and the cache.
     */
    protected abstract void getPlayable(V id, PlayableResultCallback handler);

    /**
     * Callback used by getNextId and getPreviousId; it receives null when there is no id in that
     * direction.
     */
    public interface NextIdResultHandler<V> {
        void onResult(V id);
    }

    /**
     * These six hooks run in a fixed order within writeToParcel and the Parcel constructor, so
     * each read must consume exactly what the matching write produced or every later field is
     * misread.
     */
    protected abstract void readContextIdFromParcel(Parcel in);

    protected abstract void writeContextIdToParcel(Parcel dest);

    protected abstract void writePlayableIdsToParcel(Parcel dest);

    protected abstract List<V> readPlayableIdsFromParcel(Parcel in);

    protected abstract void writeCurrentPlayableId(Parcel dest);

    protected abstract void readCurrentPlayableIdFromParcel(Parcel in);

    /**
     * Works from the anchor in the active list: with ids [a, b, c] and current b, index 1 gives a;
     * current a gives index 0 and null; an anchor not in the list gives -1 and null.
     */
    protected void getPreviousId(NextIdResultHandler<V> handler) {
        Log.v("beat.play.context", this + ": getPreviousId() --> shuffle: " + shuffle + " startsWith: " + startsWith);

        V currPlayId = null;
        if (startsWithTrackId != null) {
            currPlayId = startsWithTrackId;
            startsWithTrackId = null;
        } else if (currentPlayable != null) {
            currPlayId = currentPlayable.getPlayableId();
        }

        List<V> ids = shuffle ? shuffledIds : playableIds;
        int curr = ids.indexOf(currPlayId);
        if (curr > 0) {
            handler.onResult(ids.get(curr - 1));
        } else {
            handler.onResult(null);
        }
    }

    /**
     * Two modes. With startsWith 2 and three ids it returns the third id; with startsWith 5 it
     * returns null. Either way startsWith becomes -1, so later calls use the anchor.
     */
    protected void getNextId(NextIdResultHandler<V> handler) {
        List<V> ids = shuffle ? shuffledIds : playableIds;
        Log.v("beat.play.context", this + ": getNextId() --> shuffle: " + shuffle + " startsWith: " + startsWith + " startsWithTrackId" + startsWithTrackId);

        if (startsWith >= 0) {
            int curr = startsWith;
            startsWith = -1;
            if (curr < ids.size()) {
                V nextId = ids.get(curr);
                handler.onResult(nextId);
            } else {
                handler.onResult(null);
            }
        } else {
            int curr = 0;
            int next = 0;
            V currPlayId = null;

            // A start track id returns itself (next equals curr); if it is not in the list,
            // indexOf gives -1 and the result is null.
            if (startsWithTrackId != null) {
                currPlayId = startsWithTrackId;
                startsWithTrackId = null;
                curr = ids.indexOf(currPlayId);
                next = curr;
            } else {
                if (currentPlayable != null) {
                    currPlayId = currentPlayable.getPlayableId();
                }

                // With ids [a, b, c] and current b, next is 2 and c is returned; current c gives 3
                // and null. With no anchor, curr and next stay 0 and the first id is returned; an
                // anchor missing from the list gives -1 + 1 = 0, also the first id.
                if (currPlayId != null) {
                    curr = ids.indexOf(currPlayId);
                    next = curr + 1;
                }
            }

            String.format("curr: %d, next: %d, max: %d, %s", ids.indexOf(currPlayId), next, ids.size(), currPlayId);

            if (next >= 0 && next < ids.size()) {
                V nextId = ids.get(next);
                handler.onResult(nextId);
            } else {
                handler.onResult(null);
            }
        }
    }

    /**
     * No-op by default; subclasses override to react to the first audio output.
     */
    @Override
    public void onFirstSound(final IMediaPlayer mp) {

    }

    /**
     * Builds a back stack: the home screen on the radio menu underneath, and the subclass's own
     * screen on top with SINGLE_TOP so an instance already at the top is reused instead of
     * stacked.
     */
    @Override
    public final Intent[] getIntents() {
        Intent intents[] = new Intent[2];

        intents[0] = HomeActivity.getIntent(BeatApp.getInstance(), R.id.menu_radio);
        intents[1] = getIntent();
        intents[1].addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intents;
    }

    /**
     * new Handler() binds to the calling thread's Looper, so this must run on a thread that has
     * one; the screen opens 500 ms later on that thread.
     */
    public final void openLater() {
        final AbstractBeatPlayContext<T, V> context = this;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                context.openPlayContextActivity();
            }
        }, 500); // 약간 바로 안뜨도록 평션으로 따로 뺌.
    }

    /**
     * Empty by default; subclasses override to show their screen.
     */
    protected void openPlayContextActivity() {

    }

    /**
     * If the service already has a prepared player, this context is not installed: a playing
     * player just gets the screen opened, a paused one is resumed first. Only when nothing is
     * prepared is this context set, given mix shuffle and repeat settings, and played. A
     * RemoteException is printed and nothing else happens.
     */
    @Override
    public void openNowPlaying() {
        final AbstractBeatPlayContext<T, V> context = this;
        BeatApp.getInstance().getPlayerService(new BeatApp.PlayerServiceListener() {
            @Override
            public void onConnected(IBeatPlayerService playerService) {
                if (playerService != null) {
                    try {
                        boolean alreadyPlaying = false;
                        if (playerService.isPlayerPrepared()) {
                            alreadyPlaying = true;
                            if (playerService.isPlaying()) {
                                context.openPlayContextActivity();
                            } else {
                                playerService.play(); // play for the currently playing
                                context.openLater();
                            }
                        }

                        if (!alreadyPlaying) {
                            playerService.setPlayContext(context);

                            // mix 인 경우 shuffle / repeat 정보 설정
                            if (context instanceof MixPlayContext) {
                                String mixId = context.getContextId().toString();
                                boolean isShuffle = Mix.isPlayShuffleEnabled(mixId);
                                RepeatMode repeatMode = Mix.getPlayRepeatMode(mixId);
                                playerService.setShuffle(isShuffle);
                                playerService.setRepeat(repeatMode.code);
                            }

                            playerService.play();
                            context.openLater();
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Field order is tag, version, class name, context id, startsWith, current id, ids, presence
     * byte plus current playable, shuffle byte. The shuffled order, startsWithTrackId, cache and
     * log state are not written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(PARCELABLE_TAG); // for check
        dest.writeByte(PARCABLE_VERSION);
        // The Parcel constructor reads and discards this string.
        dest.writeString(this.getClass().getName());
        writeContextIdToParcel(dest);
        dest.writeInt(startsWith);
        writeCurrentPlayableId(dest);
        writePlayableIdsToParcel(dest);
        // The presence byte tells the reader whether a playable follows, since a null one is not
        // written.
        if (currentPlayable == null) {
            dest.writeByte((byte) 0x00);
        } else {
            dest.writeByte((byte) 0x01);
            dest.writeParcelable(currentPlayable, flags);
        }

        dest.writeByte(shuffle ? (byte) 1 : (byte) 0);
    }

    @SuppressWarnings("unchecked")
    public AbstractBeatPlayContext(Parcel source) {
        int tag = source.readInt(); // for check
        if (tag == PARCELABLE_TAG) {
            int version = source.readByte();
            if (version != PARCABLE_VERSION) {
                Log.e("beat.model", "version mis match ( expected = " + PARCABLE_VERSION + ", but = " + version);
                throw new IllegalStateException("invalid context parcel");
            }
            // class name written by writeToParcel
            source.readString();

            readContextIdFromParcel(source);
            startsWith = source.readInt();
            readCurrentPlayableIdFromParcel(source);
            playableIds = readPlayableIdsFromParcel(source);

            int flag = source.readByte();
            if (flag == 0x01) {
                // Uses this class's class loader to rebuild the playable's concrete type.
                currentPlayable = source.readParcelable(getClass().getClassLoader());
            }
            shuffle  = ( source.readByte() == 1) ?true :false;
            // The shuffled order is not in the parcel, so a fresh shuffle is built; it runs after
            // currentPlayable is read so that item is placed first.
            if( shuffle) {
                reorderPlayableIds();
            }
            // The cache is not parcelled; it is created here unless a subclass read hook already
            // set it.
            if (playableCache == null) {
                playableCache = new WeakHashMap<V, IBeatPlayable<V>>();
            }
        } else {
            Log.e("beat.player.context", "invalid parcelable data");
            Log.e("beat.player.context", "trace = " + Log.getStackTraceString(new RuntimeException()));
            throw new IllegalStateException("invalid context parcel");
        }
    }

    @Override
    public final void reset() {
        synchronized (playableIds) {
            currentPlayableId = null;
            currentPlayable = null;
        }
    }

    @Override
    public final boolean getShuffle() {
        return shuffle;
    }

    @Override
    public final void setShuffle(boolean shuffle, boolean forceUpdate) {
        this.shuffle = shuffle;
        if (playableIds != null && (forceUpdate || shuffledIds == null) && shuffle) {
            reorderPlayableIds();
        }
    }

    public final int getStartsWith() {
        return startsWith;
    }

    @Override
    public final void setStartsWith(int startsWith) {
        this.startsWith = startsWith;
    }

    /**
     * Consumed by the next getNextId or getPreviousId, whichever runs first.
     */
    public final void setStartsWithTrackId(V trackId) {
        this.startsWithTrackId = trackId;
    }

    @Override
    public boolean isDownloadable() {
        return true;
    }

    @Override
    public String getAudioFetchMode() {
        return "STREAMING";
    }

    /**
     * @return Previous / Next 컨트롤을 제어할때 true, 아닐때 False
     */
    @Override
    public boolean isControlAllowed() {
        return true;
    }

    /**
     * @return 다음 곡을 요청할때 true, 성공값 True
     */
    @Override
    public boolean isSupportNext() {
        return true;
    }

    @Override
    public boolean isNextAllowed(IBeatPlayerService playerService) {
        return true;
    }

    /**
     * Returns true without looking at the service or showing anything.
     */
    public boolean isNextAllowed(IBeatPlayerService playerService, boolean showToast) {
        return true;
    }

    @Override
    public boolean isLocalPlayable() {
        return false;
    }

    /**
     * Two contexts are equal when they have the same concrete class and equal context ids, two
     * null ids counting as equal; ids, position and shuffle state do not matter. hashCode uses
     * only contextId to match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AbstractBeatPlayContext)) {
            return false;
        }
        if (!this.getClass().equals(o.getClass())) {
            return false;
        }

        AbstractBeatPlayContext<?, ?> c = (AbstractBeatPlayContext<?, ?>) o;
        if (this.contextId != null ? !this.contextId.equals(c.contextId) : c.contextId != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        return contextId != null ? contextId.hashCode() : 0;
    }

    /**
     * Copies and shuffles the ids, then moves the anchor to the front. With ids [a, b, c, d] and
     * current c, a shuffle of [d, a, c, b] loses c, giving [d, a, b], then c is put first: [c, d,
     * a, b], so the next id after c is d.
     */
    private void reorderPlayableIds() {
        if (playableIds != null) {
            synchronized (playableIds) {
                shuffledIds = new ArrayList<V>(playableIds);
                Collections.shuffle(shuffledIds);
                V currPlayId = null;
                if (startsWithTrackId != null) {
                    currPlayId = startsWithTrackId;
                } else if (currentPlayable != null) {
                    currPlayId = currentPlayable.getPlayableId();
                }
                shuffledIds.remove(currPlayId);
                if (startsWithTrackId != null) {
                    currPlayId = startsWithTrackId;
                } else if (currentPlayable != null) {
                    currPlayId = currentPlayable.getPlayableId();
                }
                if (currPlayId != null) {
                    shuffledIds.add(0, currPlayId);
                }
            }
        }
    }

    /**
     * Returns the live list, not a copy, building the shuffled list first if shuffle is on and
     * none exists yet.
     */
    public final List<V> getPlayableIds() {
        if (shuffle) {
            if (shuffledIds == null) {
                reorderPlayableIds();
            }
            return shuffledIds;
        } else {
            return playableIds;
        }
    }

   /** Play Log **/

    private String getLogGroupId() {
        synchronized (logMutex) {
            if (logGroupId == null) {
                logGroupId = UUID.randomUUID().toString();
            }
        }
        return logGroupId;
    }

    /**
     * Every log request carries these base fields. Channel fields are added only for track ids
     * that start with "60": the channel is left out when it is -1, and the episode is put as null
     * when it is -1. Duration is divided by 1000 before it is sent.
     */
    private Map<String, Object> getLogParams(final IBeatPlayable playable) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("context_type", this.getClass().getSimpleName());
        params.put("context_id", this.contextId);
        params.put("track_id", playable.getTrackId());
        params.put("duration", playable.getDuration() / 1000);

        if (playable.getTrackId().startsWith("60")) {
            if (playable.getChannelId() != -1) {
                params.put("channel_id", playable.getChannelId());
            }
            params.put("channel_episode_no", playable.getEpisode() != -1 ? playable.getEpisode() : null);
        }

        params.put("timestamp", System.currentTimeMillis());
        return params;
    }

    /**
     * Sends the log through the app's then() with an empty completion callback, so a failed
     * request is ignored. For a radio context it then adds the heard seconds to a stored running
     * total, read from "seconds" for SKIP logs and from "duration" for STOP logs.
     */
    protected void requestLog(final PlayLog.Category logType, final Map<String, Object> params) {
        if (params == null || params.size() == 0) // 안전빵에 로그가 안넘넘.
        {
            return;
        }

        BeatApp.getInstance().then(new LogService(BeatApp.getInstance()).listeningLog(logType, getLogGroupId(), params), new CompleteCallable() {
            @Override
            public void onComplete(Object result, Throwable exception) {
            }
        });

        String context_type = null;
        if (params.containsKey("context_type")) {
            context_type = (String) params.get("context_type");
        }
        if (context_type != null && RadioPlayContext.class.getSimpleName().equals(context_type)) {
            Integer seconds = null;
            if (logType == PlayLog.Category.SKIP) {
                seconds = (Integer) params.get("seconds");
            } else if (logType == PlayLog.Category.STOP) {
                seconds = (Integer) params.get("duration");
            }

            if (seconds != null && seconds > 0) {
                int radioPlayTime = BeatPreference.addRadioPlayTime(BeatApp.getInstance(), seconds);
                // Compared against the new running total that addRadioPlayTime returns, not
                // against this log's seconds alone.
                if (radioPlayTime > 300) { // 5분 지난 후

                    boolean isShown = BeatPreference.getGooglePlayReviewShown(BeatApp.getInstance());

                    if (!isShown) {
                        boolean isGlobal = BeatPreference.isGlobalVersion();

                        if (!isGlobal) {
                            boolean done = BeatPreference.isGooglePlayReviewDone();

                            if (!done) { // 팝업을 한번도 보지 않은 경우에만, noti 보여줌
                                // Asks the server for quest status and posts notification 101 only
                                // when the remaining heart count is above zero; a missing count or
                                // a failed request is only logged.
                                UserResolver.create(BeatApp.getInstance()).getQuestStatus(new BaseResolver.AlbumListWithTotalCountResultHandler() {
                                    @Override
                                    public void onSuccess(Object data) {
                                        Map<String, Object> quest = (Map<String, Object>) data;
                                        Integer googleReviewHeart = (Integer) quest.get("remain_hearts_on_google_play_review");
                                        if (googleReviewHeart == null) {
                                            Log.e("beat.play.context", "UserResolver#getQuestStatus(): remain_hearts_on_google_play_review is null");
                                        } else {
                                            if (googleReviewHeart > 0) {
                                                Context context = BeatApp.getInstance();
                                                Intent intent = new Intent("com.valrelor.beat.noti.action.google_play_review");
                                                Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_noti_beat_large);
                                                Bitmap bigPicture = BitmapFactory.decodeResource(context.getResources(), R.drawable.event_google_review);
                                                // decodeResource can return null; the fallback path
                                                // builds a plain notification without the big
                                                // picture.
                                                if (bigPicture != null) {
                                                    NotificationHelper.showBigNoti(context, 101, context.getString(R.string.google_noti_title),
                                                            context.getString(R.string.google_noti_text, googleReviewHeart), bigPicture, largeIcon, intent);
                                                } else {
                                                    // 큰 이미지가 없으면 기본 노티로 표시
                                                    String title = context.getString(R.string.google_noti_title);
                                                    String text = context.getString(R.string.google_noti_text, googleReviewHeart);
                                                    // FLAG_UPDATE_CURRENT makes an existing broadcast
                                                    // PendingIntent with request code 0 take this
                                                    // intent's extras.
                                                    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                                                    NotificationCompat.Builder builder = NotificationHelper.getDefaultNotificationBuilder(context, title, text)
                                                            .setContentIntent(pendingIntent);
                                                    if (largeIcon != null) {
                                                        builder.setLargeIcon(largeIcon);
                                                    }
                                                    Notification notification = builder.build();
                                                    // The auto-cancel flag makes a tap dismiss the
                                                    // notification.
                                                    notification.flags = Notification.FLAG_AUTO_CANCEL;
                                                    ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(101, notification);
                                                    Log.i("NotificationHelper", "\ub178\ud2f0\ud53c\ucf00\uc774\uc158 \uc704\uc82f \ud45c\uc2dc");
                                                    if (largeIcon != null) {
                                                        largeIcon.recycle();
                                                    }
                                                }
                                                if (largeIcon != null) {
                                                    largeIcon.recycle();
                                                }
                                                if (bigPicture != null) {
                                                    bigPicture.recycle();
                                                }
                                                // Set only after a notification is posted, so later
                                                // radio logs skip this block while the shown flag
                                                // stays true.
                                                BeatPreference.setGooglePlayReviewShown(context, true);
                                                new LogService(context).logEvent("event", "google_play_review_noti", null);
                                            } else {
                                                Log.i("beat.play.context", "UserResolver#getQuestStatus(): remain_hearts_on_google_play_review <= 0");
                                            }
                                        }
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        Log.e("beat.play.context", "Error on UserResolver#getQuestStatus()", e);
                                    }
                                });
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Clears the group id first, so getLogGroupId inside requestLog creates a new one for this
     * play; a null playable or empty track id still leaves the group cleared, which makes later
     * stop and skip logs send nothing. The play mode is sent as "LOCAL" for "STREAMING", "RADIO"
     * for anything starting with "RADIO", and unchanged otherwise. Exceptions are reported, not
     * thrown.
     */
    @Override
    public final void logPlay(IBeatPlayable playable, String playMode) {
        try {
            synchronized (logMutex) {
                logGroupId = null;
            }
            if (playable == null) {
                return;
            } else if (TextUtils.isEmpty(playable.getTrackId())) {
                return;
            }
            Map<String, Object> params = getLogParams(playable);

            if(!TextUtils.isEmpty(playMode)) {
                if("STREAMING".equals(playMode)) {
                    playMode="LOCAL";
                } else if(playMode.startsWith("RADIO")){
                    playMode="RADIO";
                }
            }

            params.put("play_mode", playMode);
            requestLog(PlayLog.Category.PLAY, params);
            lastPlayedMoments.put(String.valueOf(playable.getPlayableId()), System.currentTimeMillis());
        } catch (Exception ex) { 
            BeatUtil.reportExceptionex(ex);
        }
    }

    @Override
    public void onPlayerStop() {
    }

    @Override
    public void onPlayerPause() {
    }

    @Override
    public void onPlayerReceivePlayRequestFromDirty() {
    }

    /**
     * Sends nothing when no play is open. The finally block clears the group id on every path, so
     * a second stop for the same play is dropped.
     */
    @Override
    public final void logStop(IBeatPlayable playable, boolean complete) {
        try {
            if (playable == null) {
                return;
            } else if (TextUtils.isEmpty(playable.getTrackId())) {
                return;
            }

            synchronized (logMutex) {
                if (logGroupId == null) {
                    return;
                }
            }

            int seconds = 0;
            Long detailedLastPlayedMoment = lastPlayedMoments.remove(String.valueOf(playable.getPlayableId()));
            if (detailedLastPlayedMoment != null) {
                // The cast binds before the division, so the millisecond difference is made an int
                // and then divided: 90500 ms gives 90. With no recorded start, seconds stays 0.
                seconds = (int) (System.currentTimeMillis() - detailedLastPlayedMoment) / 1000;
            }
            // Saved even when no start time was recorded.
            BeatPreference.setLastTrackStopTime(System.currentTimeMillis());

            Map<String, Object> params = getLogParams(playable);
            params.put("seconds", seconds);
            params.put("complete", String.valueOf(complete));
            requestLog(PlayLog.Category.STOP, params);
        } catch (Exception ex) {
            BeatUtil.reportExceptionex(ex);
        } finally {
            synchronized (logMutex) {
                logGroupId = null;
            }
        }
    }


    /**
     * Same guards as logStop, but the group id stays set, so several skips and the later stop
     * share one group; seconds come from the caller.
     */
    @Override
    public final void logSkip(final IBeatPlayable playable, final int seconds) {
        try {
            if (playable == null) {
                return;
            } else if (TextUtils.isEmpty(playable.getTrackId())) {
                return;
            }

            synchronized (logMutex) {
                if (logGroupId == null) {
                    return;
                }
            }

            Map<String, Object> params = getLogParams(playable);
            params.put("seconds", seconds);
            requestLog(PlayLog.Category.SKIP, params);

        } catch (Exception ex) {
            BeatUtil.reportExceptionex(ex);
        }
    }

    /**
     * Has no group check: when no play is open, getLogGroupId makes a new group, which then lets
     * later stop and skip logs through.
     */
    @Override
    public final void logPositionPassed(final IBeatPlayable playable, final int seconds) {
        try {
            if (playable == null) {
                return;
            } else if (TextUtils.isEmpty(playable.getTrackId())) {
                return;
            }
            Map<String, Object> params = getLogParams(playable);
            params.put("seconds", seconds);
            requestLog(PlayLog.Category.PASS_POSITION, params);

        } catch (Exception ex) {
            BeatUtil.reportExceptionex(ex);
        }
    }

    /**
     * No-op hooks below; subclasses override the ones they need.
     */
    @Override
    public void on5SecPositionPassed(IBeatPlayable currentPlayable){
    }

    @Override
    public void logFirstSound(IBeatPlayable playable){
    }

    @Override
    public void onCompletion(IBeatPlayable currentPlayable){
    }

}
