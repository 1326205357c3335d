package com.valrelor.beat;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;
import android.util.Pair;

import com.valrelor.beat.api.model.AbstractStream;
import com.valrelor.beat.api.model.RadioAd;
import com.valrelor.beat.api.model.StarTrackFilter;
import com.valrelor.beat.api.model.SyncPlayChannel;
import com.valrelor.beat.api.services.SyncPlayService;
import com.valrelor.beat.provider.contents.ArtistContent;
import com.valrelor.beat.provider.contents.MixContent;
import com.valrelor.beat.provider.contents.MixTrackContent;
import com.valrelor.beat.provider.contents.ReviewContent;
import com.valrelor.beat.provider.contents.TrackContent;
import com.valrelor.beat.provider.resolvers.BaseResolver;
import com.valrelor.beat.provider.resolvers.MixResolver;
import com.valrelor.beat.rights.TrackDownloadNotifier;
import com.valrelor.beat.rights.model.StoredTrack;
import com.valrelor.beat.services.IBeatPlayContext;
import com.valrelor.beat.services.IBeatPlayable;
import com.valrelor.beat.services.impl.context.RadioPlayContext;
import com.valrelor.beat.utils.ImageUtil;

import de.greenrobot.event.EventBus;

import java.util.Arrays;
import java.util.List;

/**
 * The EventBus events of the app, one static nested class each.
 */
public final class Events {
    /**
     * Carries one play-time total; there is no setter, so it is fixed once built.
     */
    public static class AccumulatePlayTimeChangeEvent
    {
    	private int accumulatePlayTime = 0;
    	public AccumulatePlayTimeChangeEvent(
    			int accumulatePlayTime) {
    		this.accumulatePlayTime = accumulatePlayTime;
    	}
    	public int getAccumulatePlayTime() {
    		return accumulatePlayTime;
    	}

    }

    public static class ActivityReferenceCountEvent
    {
        protected final Class claimedClass;

        protected ActivityReferenceCountEvent(Class claimedClazz) 
        {
            claimedClass = claimedClazz;
        }

        public Class getClaimed()
        {
        	return claimedClass;
        }

        /**
         * Throws NullPointerException if claimedClass is null, since its name is always read.
         */
        public String toString() 
        {
            String claimedStr = getClass().getName();
            // Keeps only the part after the last dot; with no dot, -1 + 1 keeps the whole name.
            int i = claimedStr.lastIndexOf('.');
            claimedStr = claimedStr.substring(i + 1);
            return claimedStr + ": claimedAt=" + claimedClass.getName();
        }
    }

    /**
     * Tells subscribers whether the alarm guide should be shown or hidden.
     */
    public static class AlarmGuideEvent
    {
    	private boolean show = false;

    	public AlarmGuideEvent(boolean s)
    	{
    		show = s;
    	}

    	public boolean show()
    	{
    		return show;
    	}
    }

    public static class BeatBeginBackgroundEvent extends ActivityReferenceCountEvent {
    	private boolean immediate;

        public BeatBeginBackgroundEvent(Class claimedAt) {
        	super(claimedAt);
        }

        /**
         * Sets the flag on this same instance and returns it, so it can be chained at construction.
         */
        public BeatBeginBackgroundEvent immediate(){ immediate = true; return this; }
        public boolean isImmeidate() { return immediate; }
    }

    /**
     * Adds nothing beyond the claiming class; subscribers tell it apart by its type.
     */
    public static class BeatBeginForegroundEvent extends ActivityReferenceCountEvent {
        public BeatBeginForegroundEvent(Class claimedAt) {
        	super(claimedAt);
        }
    }

    /**
     * Carries no data; subscribers react to the event type alone.
     */
    public static class BeatCrewSignUpEvent {
        public BeatCrewSignUpEvent() {
        }
    }

    public static class BeatPreferenceChangeEvent {
        private String preferenceName;
        private Context context;

        /**
         * Carries only the preference name; a null name is stored as given.
         */
        public BeatPreferenceChangeEvent(String prefName) {
            preferenceName = prefName;
        }

        public String getPrefName() {
            return preferenceName;
        }

        public Context getContext() {
            return context;
        }
    }

    /**
     * Carries no data; the event type itself is the signal.
     */
    public static class BeatVStartEvent {
        public BeatVStartEvent() {
        }
    }

    public static class BeatVUnreadCountUpdateEvent {
        private int unreadCount;

        public BeatVUnreadCountUpdateEvent(int count) {
            // Caps the count at 99, e.g. 150 becomes 99; negative counts pass through unchanged.
            unreadCount = count > 99 ? 99 : count;
        }

        public int getUnreadCount() {
            return unreadCount;
        }
    }

    public static class BlockStateChangedEvent {
        public static final int BLOCK_USER = 0;
        public static final int UNBLOCK_USER = 1;

    	private String userId;
    	private int mode;

    	/**
    	 * mode should be BLOCK_USER or UNBLOCK_USER; any other value is stored unchecked.
    	 */
    	public BlockStateChangedEvent(String userId, int mode)
    	{
    		this.userId = userId;
    		this.mode = mode;
    	}

    	public String getUserId(){ return userId; }
    	public int getMode(){ return mode; }
    }

    public static class ChangeLocalAlbumOrderEvent {
    	/**
    	 * Public and not final; the order key is stored as passed, null included.
    	 */
    	public String orderBy;

    	public ChangeLocalAlbumOrderEvent(String orderBy) {
    		this.orderBy = orderBy;
    	}

    }

    public static class ChangeLocalTrackOrderEvent {
    	/**
    	 * Public and not final; the order key is stored as passed, null included.
    	 */
    	public String orderBy;

    	public ChangeLocalTrackOrderEvent(String orderBy) {
    		this.orderBy = orderBy;
    	}

    }

    /**
     * Names the channel by id together with the artist affected.
     */
    public static class ChannelArtistsUpdatedEvent {

        public static final int ARTIST_ADDED = 0;
        public static final int ARTIST_DELETED = 1;
        public static final int ARTIST_SAVED = 2;

        private int channelId;
        private ArtistContent artist;
        private int type;

        /**
         * type should be ARTIST_ADDED, ARTIST_DELETED or ARTIST_SAVED; any int is stored unchecked.
         */
        public ChannelArtistsUpdatedEvent(int id, ArtistContent artist, int type) {
            this.channelId = id;
            this.artist = artist;
            this.type = type;
        }

        public int getChannelId() {
            return channelId;
        }

        public ArtistContent getArtist() {
            return artist;
        }

        public int getType() {
            return type;
        }

    }

    public static class ChannelDaOnOffEvent {
        public enum VISIBILITY {OPEN, CLOSE};

        private VISIBILITY visibility;
        /**
         * Kept apart from visibility, so OPEN and CLOSE can each come with either flag value.
         */
        private boolean isExplicit;

        public ChannelDaOnOffEvent(VISIBILITY visibility, boolean isExplicit) {
            this.visibility = visibility;
            this.isExplicit = isExplicit;
        }

        public VISIBILITY getVisibility() {
            return visibility;
        }

        public boolean isExplicit() {
            return isExplicit;
        }
    }

    public static class ChannelDisplayOpenEvent {
        private final int delay;

        public ChannelDisplayOpenEvent(int delay) {
            // Scales by 1000, e.g. 3 becomes 3000; inputs above 2147483 overflow int.
            this.delay = delay * 1000;
        }

        public int getDelay() {
            return delay;
        }
    }

    public static class ChattingFriendClickEvent {
        private String selectedUserEncodedId = "";

        public ChattingFriendClickEvent(String selectedUserEncodedId) {
            // The field default is always overwritten here, so a null argument stays null.
            this.selectedUserEncodedId = selectedUserEncodedId;
        }

        public String getSelectedUserEncodedId() {
            return selectedUserEncodedId;
        }
    }

    /**
     * Both fields are public and mutable; type codes are not checked here.
     */
    public static class ClosingNotiDialogEvent {
    	public int type;
    	public String contextId;

    	public ClosingNotiDialogEvent(int type, String contextId) {

    		this.type = type;
    		this.contextId = contextId;
    	}

    }

    /**
     * Carries no data; subscribers react to the event type alone.
     */
    public static class CommentDeleteEvent {
    	public CommentDeleteEvent() {
    	}
    }

    public static class CommentVisibilityChangeEvent {
    	private int visibility;

    	/**
    	 * Stores the int as given; no range check is made on it.
    	 */
    	public CommentVisibilityChangeEvent(int v) {
    		visibility = v;
    	}

    	public int getVisibility() {
    		return visibility;
    	}
    }

    /**
     * Holds no fields; posting it is the whole message.
     */
    public static class CommentWriteEvent {
    	public CommentWriteEvent() {
    	}
    }

    public static class CountryChangedEvent {

    	Boolean global;

    	public CountryChangedEvent(Boolean global)
    	{
    		this.global = global;
    	}

    	/**
    	 * Unboxes global, so a null passed to the constructor throws NullPointerException here.
    	 */
    	public boolean isGlobalVersion(){ return global; }

    }

    /**
     * Holds one credit value as a double, fixed at construction.
     */
    public static class CreditPolicyUpdateEvent {
        private final double credit;

        public CreditPolicyUpdateEvent(double credit) {
            this.credit = credit;
        }

        public double getCredit() {
            return credit;
        }
    }

    /**
     * Names the track by id only; a null id is stored unchecked.
     */
    public static class DeletePlayTrackEvent {
        private final String trackId;

        public DeletePlayTrackEvent(String trackId) {
            this.trackId = trackId;
        }

        public String getTrackId() {
            return trackId;
        }
    }

    public static class DisallowSkipDueCondition {
    	private boolean showToast = true;

    	/**
    	 * The true default is always overwritten by the constructor argument.
    	 */
    	public DisallowSkipDueCondition(boolean showToast) {
    		this.showToast = showToast;
    	}

    	public boolean isShowToast() {
    		return showToast;
    	}
    }

    public static class FanArtistStatusEvent {
        private final String artistId;
        private final boolean fan;

        /**
         * fan gives the state for artistId; both are final once built.
         */
        public FanArtistStatusEvent(String artistId, boolean fan) {
            this.artistId = artistId;
            this.fan = fan;
        }

        public String getArtistId() {
            return artistId;
        }

        public boolean isFan() {
            return fan;
        }
    }

    public static class FriendsActivityVisibilityChange {
        private final boolean show;

        /**
         * show is final, so one event carries exactly one visibility state.
         */
        public FriendsActivityVisibilityChange(boolean show) {
            this.show = show;
        }

        public boolean isShow() {
            return show;
        }
    }

    public static class FriendsListeningCountChanged
    {
    	public int current = 0;
    	public int prev = 0;

    	public FriendsListeningCountChanged(int current, int prev) 
    	{
    		this.current = current;
    		this.prev = prev;
    	}

    	/**
    	 * Builds and posts on the default EventBus in one step; both counts pass through unchanged.
    	 */
    	public static void post(int current, int prev) {
    	    EventBus.getDefault().post(new FriendsListeningCountChanged(current, prev));
    	}
    }

    public static class FriendsLoadedEvent {
    	int num = 0; 
        /**
         * Stores the count as given; the zero initializer is always overwritten.
         */
        public FriendsLoadedEvent(int count) {
        	num = count;
        }

        public int friendsNum() {
            return num;
        }
    }

    public static class FrontFollowEvent {
        private boolean followAll;

        /**
         * followAll is the only payload; there is no setter, so it is fixed once built.
         */
        public FrontFollowEvent(boolean followAll) {
            this.followAll = followAll;
        }

        public boolean isFollowAll() {
            return followAll;
        }
    }

    /**
     * Carries no data; subscribers act on the event type alone.
     */
    public static class HideTabToolbarEvent {
        public HideTabToolbarEvent() {
        }
    }

    public static class HomeMenuChangeEvent {
        private final int menuId;

        /**
         * menuId is final and is stored without validation.
         */
        public HomeMenuChangeEvent(int menuId) {
            this.menuId = menuId;
        }

    	public int getMenuId() {
    		return menuId;
    	}
    }

    /**
     * Marker event with no fields; its type alone is the message.
     */
    public static class HomeNavigationBarClickEvent {
        public HomeNavigationBarClickEvent() {
        }
    }

    public static class HomeSameMenuCalledEvent {
        private int menu;

        /**
         * Carries the menu value as given, with no range check.
         */
        public HomeSameMenuCalledEvent(int menu) {
            this.menu = menu;
        }

        public int getMenu() {
            return menu;
        }
    }

    public static class HomeScrollEvent {
    	public int dy;

    	/**
    	 * dy is public and signed; its sign is passed through unchanged.
    	 */
    	public HomeScrollEvent(int dy) {
    		this.dy = dy;
    	}
    }

    /**
     * No fields; it is posted as a bare signal.
     */
    public static class HomeScrollIdleEvent {
    	public HomeScrollIdleEvent() {
    	}
    }

    public static class InstreamDaWidgetVisibilityChangeEvent {
        private int visibility;
        private int delay;

        public InstreamDaWidgetVisibilityChangeEvent(int visibility, int delay_milli) {
            this.visibility = visibility;
            // Zero or negative delays become 0, e.g. -500 gives 0, so getDelay never returns a
            // negative.
            this.delay = delay_milli <= 0 ? 0 : delay_milli;
        }

        public int getVisibility() {
            return visibility;
        }

    	public int getDelay() {
    		return delay;
    	}
    }

    public static class LikeAlbumStatusEvent {

    	private final String albumId;
    	private final boolean liked;

    	/**
    	 * Pairs an album id with its liked state; both are final.
    	 */
    	public LikeAlbumStatusEvent(String id, boolean like)
    	{
    		albumId = id;
    		liked = like;
    	}

    	public String getAlbumId(){
    		return albumId;
    	}

    	public boolean isLiked()
    	{
    		return liked;
    	}

    }

    public static class LikeStatusChangedEvent {
        /**
         * Public and not final; only the state is carried, with no item id.
         */
        public boolean liked;

        public LikeStatusChangedEvent(boolean liked) {
            this.liked = liked;
        }
    }

    public static class LockScreenLauncherEvent
    {
    	private boolean launched = false;

    	/**
    	 * The false initializer is always replaced by the argument.
    	 */
    	public LockScreenLauncherEvent(boolean launched)
    	{
    		this.launched = launched;
    	}

    	public boolean isLaunched()
    	{
    		return launched;
    	}
    }

    /**
     * Carries no data; the event type is the whole signal.
     */
    public static class MediaRouterEvent {
        public MediaRouterEvent() {
        }
    }

    /**
     * Reports a created, changed or deleted mix; the private constructor means instances come only
     * through post.
     */
    public static class MixChangedEvent {
        private static final String TAG = "MixChangedEvent";

        public static final int STATUS_DELETED = 1;
        public static final int STATUS_CHANGED = 2;
        public static final int STATUS_CREATED = 3;

        public final String mixId;
        public final MixContent mix;
        public final int status;

        private MixChangedEvent(
                String mixId,
                MixContent mix,
                int status) {

            this.mixId = mixId;
            this.mix = mix;
            this.status = status;
        }

        public String toString() {
            String st;
            // Codes outside 1 to 3 print as "unknown status" instead of failing.
            switch(status) {
            case STATUS_DELETED: st="deleted"; break;
            case STATUS_CHANGED: st="changed"; break;
            case STATUS_CREATED: st="created"; break;
            default: st="unknown status"; break;
            }
        	// A null mix prints its name as "null".
        	return "<MixChangedEvent" +
        			" mixId:" + mixId +
        			", mix name:" + (mix == null ? null : mix.getName()) +
                    ", status:" + st +
                    ">";
        }

        /**
         * @see MixChangedEvent#post(String, MixContent, int)
         */
        public static void post(String mixId, int status) {
        	// Passes a null mix, so any status other than deleted triggers a fetch.
        	MixChangedEvent.post(mixId, null, status);
        }

        /**
         * Post MixChangedEvent by status
         *
         * @param mixId: id of mix that need to handle changed data
         * @param mix: changed mix for post
         * @param status: mixChangedEvent status
         *
         * Deleted events and events with a mix are posted directly; otherwise the mix
         * is fetched first and the event is posted once it is available.
         */
        public static void post(final String mixId, MixContent mix, final int status) {
        	// Deleted events are posted at once, even when mix is null.
        	if (status == STATUS_DELETED) {
                EventBus.getDefault().post(new MixChangedEvent(mixId, mix, status));
            } else if (mix != null) {
                EventBus.getDefault().post(new MixChangedEvent(mixId, mix, status));
            } else {
                // No mix was given, so it is fetched first and the event is posted from the handler.
                MixResolver.i(BeatApp.getInstance())
                        .getMix(mixId, new BaseResolver.AlbumListWithTotalCountResultHandler<MixContent>() {

                            public void onSuccess(MixContent mix) {
                                if (mix == null) {
                                    Log.e(TAG, "Error on MixResolver#getMix() return null");
                                } else {
                                    // Re-enters post with a non-null mix, which takes the direct
                                    // branch and fetches nothing more.
                                    MixChangedEvent.post(mixId, mix, status);
                                }
                            }

                            // On error nothing is posted, so subscribers never hear of this change.
                            public void onError(Throwable e) {
                                Log.e(TAG, "Error on MixResolver#getMix()", e);
                            }
                        });
            }
        }
    }

    public static class MixPlayRequestedEvent {
    	private final String mixId;
    	private final String playableId;
        private final boolean fromUser;

    	public MixPlayRequestedEvent(String mixId, String playableId, boolean fromUser) {
    		this.mixId = mixId;
    		this.playableId = playableId;
            this.fromUser = fromUser;
        }

    	/**
    	 * Only silences an unused-declaration inspection; behaviour is unchanged.
    	 */
    	@SuppressWarnings("UnusedDeclaration")
    	public String getMixId() {
    		return mixId;
    	}

    	public String getPlayableId() {
    		return playableId;
    	}

        /**
         * Tells requests started by the user apart from the others.
         */
        public boolean isFromUser() {
            return fromUser;
        }
    }

    public static class MixSelectedEvent {
        private final String mixId;

        /**
         * Identifies the mix by id only; null is stored unchecked.
         */
        public MixSelectedEvent(String mixId) {
            this.mixId = mixId;
        }

        public String getMixId() {
            return mixId;
        }
    }

    public static class MixTrackListEvent {

        private final String mixId;
        private final String[] trackIds;

        public MixTrackListEvent(String mixId, String[] trackIds) {
            this.mixId = mixId;
            // Keeps the caller's array itself, so later changes to it show through getTrackIds.
            this.trackIds = trackIds;
        }

        /**
         * Copies each track's key in list order; an empty list gives an empty array, a null list
         * throws.
         */
        public MixTrackListEvent(String mixId, List<MixTrackContent> mts) {
            this.mixId = mixId;
            String[] trackIds = new String[mts.size()];
            for (int i = 0; i < mts.size(); i++) {
                trackIds[i] = mts.get(i).getKey();
            }
            this.trackIds = trackIds;
        }

        public String getMixId() {
            return mixId;
        }

        /**
         * Returns the internal array, not a copy.
         */
        public String[] getTrackIds() {
            return trackIds;
        }

        @Override
        public String toString() {
            return "MixTrackListEvent{" +
                    "mixId=" + mixId +
                    ", trackIds=" + Arrays.toString(trackIds) +
                    '}';
        }
    }

    public static class MixTrackListSortEvent {
        public MixTrackListSortEvent() {
        }
    }

    public static class MixTrackVoiceCaptionStateEvent {

        private final MixTrackContent mixTrack;
        private final boolean added;

        public MixTrackVoiceCaptionStateEvent(MixTrackContent mixTrack, boolean added) {
            // Rejected up front so getMixId, getTrackId and toString can dereference mixTrack freely.
            if (mixTrack == null) throw new IllegalArgumentException("mixTrack is null");
            this.mixTrack = mixTrack;
            this.added = added;
        }

        public MixTrackContent getMixTrack() {
            return mixTrack;
        }

        public String getMixId() {
            return mixTrack.getMixId();
        }

        /**
         * The track id is taken from the mix track's key.
         */
        public String getTrackId() {
            return mixTrack.getKey();
        }

        public boolean isAdded() {
            return added;
        }

        @Override
        public String toString() {
            return "MixTrackVoiceCaptionStateEvent{" +
                    "mixId=" + getMixId() +
                    ", trackId=" + getTrackId() +
                    ", added=" + added +
                    '}';
        }
    }

    public static class NextPodCastEpisodeEvent {
    	private final int episode;

    	/**
    	 * Stores the episode number as given, with no range check.
    	 */
    	public NextPodCastEpisodeEvent(int episode) {
    		this.episode = episode;
    	}

        public int getEpisode() {
            return episode;
        }
    }

    /**
     * No toString override, so printing the event shows the class and hash, not the token.
     */
    public static class OnAuthenticatedEvent {
        private final String accessToken;
        private final String userName;
        private final boolean needSync;

        /**
         * All three values are final; null arguments are stored as given.
         */
        public OnAuthenticatedEvent(String accessToken, String userName, boolean needSync) {
            this.accessToken = accessToken;
            this.userName = userName;
            this.needSync = needSync;
        }

        public String getAccessToken() {
            return accessToken;
        }

        public String getUserName() {
            return userName;
        }

        public boolean isNeedSync() {
            return needSync;
        }
    }

    public static class OnChatUnreadCountEvent {

        private int count = 0;

        /**
         * Stores the count as given, uncapped and unchecked.
         */
        public OnChatUnreadCountEvent(int count) {
            this.count = count;
        }

        public int getCount() {
            return count;
        }
    }

    public static class OnContinuousLoggingEvent {

        public enum STATE {
            SOUND_END,
            SOUND_START,
            CANCEL_PLAY,
            UPDATE_HAS_NEXT
        }

        public enum CONTEXT {
            MUSIC("music"),
            AD("ad");

            private final String name;

            CONTEXT(String name) {
                this.name = name;
            }

            /**
             * Returns the lowercase label, e.g. AD prints as "ad"; name() still gives "AD".
             */
            @Override
            public final String toString() {
                return name;
            }
        }

        private STATE state;
        private CONTEXT context;
        private boolean hasNext;

        public OnContinuousLoggingEvent(STATE state, CONTEXT context, boolean hasNext) {
            this.state = state;
            this.context = context;
            this.hasNext = hasNext;
        }

        /**
         * Leaves context null; subscribers calling getContext must allow for that.
         */
        public OnContinuousLoggingEvent(STATE state, boolean hasNext) {
            this.state = state;
            this.hasNext = hasNext;
        }

        public STATE getState() {
            return state;
        }

        public CONTEXT getContext() {
            return context;
        }

        public boolean hasNext() {
            return hasNext;
        }
    }

    public static class OnPlayerNext {
        private final int seconds;
        private final int duration;
        private final String trackId;
        private final boolean skip;

        /**
         * Values are stored unchecked; seconds is not clamped to duration.
         */
        public OnPlayerNext(int seconds, int duration, String trackId, boolean skip) {
            this.seconds = seconds;
            this.duration = duration;
            this.trackId = trackId;
            this.skip = skip;
        }

        public int getSeconds() {
            return seconds;
        }

        public int getDuration() {
            return duration;
        }

        public String getTrackId() {
            return trackId;
        }

        /**
         * Quotes trackId, so a null id prints as 'null' inside the quotes.
         */
        @Override
        public String toString() {
            return "OnPlayerNext{" +
                    "seconds=" + seconds +
                    ", duration=" + duration +
                    ", trackId='" + trackId + '\'' +
                    ", skip=" + skip +
                    '}';
        }

        public boolean isSkip() {
            return skip;
        }
    }

    public static class OnSnsLinkResult {
    	private final String action;
    	private final boolean result;

    	/**
    	 * Pairs an action name with a boolean outcome; both are final.
    	 */
    	public OnSnsLinkResult(String action, boolean result) {
    		this.action = action;
    		this.result = result;
    	}

    	public String getAction() {
    		return action;
    	}

    	@Override
    	public String toString() {
    		return "OnSnsLinkResult{" + "action='" + action + '\'' + ", result="
    				+ result + '}';
    	}

    	public boolean isResult() {
    		return result;
    	}
    }

    public static class OnUserPictureChangedEvent {
        public final Bitmap bitmap;
        public final String userId;

        public OnUserPictureChangedEvent(Bitmap bitmap, String userId) {
            this.bitmap = bitmap;
            this.userId = userId;
        }

        /**
         * Square bitmaps go through Bitmap.createBitmap and others through ImageUtil.cropCenter; a
         * null bitmap throws.
         */
        public Bitmap copySquareBitmap() {
            return bitmap.getWidth() == bitmap.getHeight() ? Bitmap.createBitmap(bitmap) : ImageUtil.cropCenter(bitmap);
        }
    }

    public static class PagerItemAddedAtEvent
    {
        private AbstractStream abstractStream;
        private int position;

        /**
         * position is stored unchecked; subscribers must keep it within their pager's bounds.
         */
        public PagerItemAddedAtEvent(AbstractStream stream, int pos)
        {
            this.abstractStream = stream;
            this.position = pos;
        }

        public AbstractStream getStream()
        {
            return abstractStream;
        }

        public int getPosition()
        {
            return position;
        }
    }

    public static class PlayMetaChangeEvent {
        private final IBeatPlayContext playContext;
        private final boolean playing;
        public final long duration;
        public final long position;

        public PlayMetaChangeEvent(IBeatPlayContext playContext, boolean playing, long duration, long position) {
            this.playContext = playContext;
            this.playing = playing;
            this.duration = duration;
            this.position = position;
        }

        public IBeatPlayContext getPlayContext() {
            return playContext;
        }

        public boolean isPlaying() {
            return playing;
        }
    }

    public static class PlayStateChangeEvent {
        private final IBeatPlayContext playContext;
        private final boolean playing;
        public final long duration;
        public final long position;

        public PlayStateChangeEvent(IBeatPlayContext playContext, boolean playing, long duration, long position) {
            this.playContext = playContext;
            this.playing = playing;
            this.duration = duration;
            this.position = position;
        }

        public IBeatPlayContext getPlayContext() {
            return playContext;
        }

        public boolean isPlaying() {
            return playing;
        }
    }

    public static class PlayPrepareChangeEvent {
        private final IBeatPlayContext playContext;
        private final boolean requestStart;

        public PlayPrepareChangeEvent(IBeatPlayContext playContext, boolean requestStart) {
            this.playContext = playContext;
            this.requestStart = requestStart;
        }

        public IBeatPlayContext getPlayContext() {
            return playContext;
        }

        public boolean isRequestStart() {
            return requestStart;
        }
    }

    public static class PlayerQueueEndEvent {
        private final IBeatPlayContext playContext;
        private final IBeatPlayable playable;

        public PlayerQueueEndEvent(IBeatPlayContext playContext, IBeatPlayable playable) {
            this.playContext = playContext;
            this.playable = playable;
        }

        public IBeatPlayContext getPlayContext() {
            return playContext;
        }

        public IBeatPlayable getPlayable() {
            return playable;
        }
    }

    public static class PlayerStopEvent {
    }

    /**
     * A player intent handed over the bus; it is handled like the broadcast of the same action.
     */
    public static class PlayerServiceIntent {
        private final Intent intent;

        public PlayerServiceIntent(Intent intent) {
            this.intent = intent;
        }

        public Intent getIntent() {
            return intent;
        }
    }

    /**
     * Control codes: 0 toggle, 1 stop, 2 next, 3 and 4 prev.
     */
    public static class PlayerControlEvent {
        private final int control;

        public PlayerControlEvent(int control) {
            this.control = control;
        }

        public int getControl() {
            return control;
        }
    }

    public static class RequestPlayEvent {
        private final IBeatPlayContext playContext;

        public RequestPlayEvent(IBeatPlayContext playContext) {
            this.playContext = playContext;
        }

        public IBeatPlayContext getPlayContext() {
            return playContext;
        }
    }

    public static class PlayHistoryAdded {
        public final String trackId;

        public PlayHistoryAdded(String trackId) {
            this.trackId = trackId;
        }
    }

    public static class TempForwardBackwardMusicEvent {
        private final boolean forward;

        public TempForwardBackwardMusicEvent(boolean forward) {
            this.forward = forward;
        }

        public boolean isForward() {
            return forward;
        }
    }

    /**
     * Asks the play head to leave the screen; explicit is true when a screen asks for it and
     * false when it follows a scroll.
     */
    public static class PlayHeadHideEvent {
        public final boolean explicit;

        public PlayHeadHideEvent(boolean explicit) {
            this.explicit = explicit;
        }
    }

    public static class PlayHeadShowEvent {
    }

    /**
     * setHideAwhile marks the play head as hidden for a while; catchPlayHead ends that state.
     */
    public static class PlayHeadHideAwhileEvent {
        private boolean hideAwhile;

        public PlayHeadHideAwhileEvent setHideAwhile() {
            hideAwhile = true;
            return this;
        }

        public PlayHeadHideAwhileEvent catchPlayHead() {
            hideAwhile = false;
            return this;
        }

        public boolean isHideAwhile() {
            return hideAwhile;
        }
    }

    /**
     * Built with show() or hide(height); height is how far the visible frame grew on hiding.
     */
    public static class VirtualKeyboardEvent {
        private boolean show;
        public int height;

        public VirtualKeyboardEvent show() {
            show = true;
            return this;
        }

        public VirtualKeyboardEvent hide(int height) {
            show = false;
            this.height = height;
            return this;
        }

        public boolean isShow() {
            return show;
        }
    }

    public static class RadioFirstSound {
        private final int channelId;

        public RadioFirstSound(int channelId) {
            this.channelId = channelId;
        }

        public int getChannelId() {
            return channelId;
        }
    }

    public static class RadioStreamPositionEvent {
        public final String trackId;
        public final int seconds;

        public RadioStreamPositionEvent(String trackId, int seconds) {
            this.trackId = trackId;
            this.seconds = seconds;
        }
    }

    public static class RadioAdForecastEvent {
    }

    public static class RadioSignalPlayEvent {
    }

    public static class RadioPlayTimeOutEvent {
    }

    public static class RadioChannelListShowEvent {
    }

    public static class RadioChannelListHideEvent {
    }

    /**
     * Modes 0 and 1 add or remove the channel named by id; other modes carry no channel.
     */
    public static class RadioChannelEditedEvent {
        private final int mode;
        private final int channelId;

        public RadioChannelEditedEvent(int mode) {
            this(mode, -1);
        }

        public RadioChannelEditedEvent(int mode, int channelId) {
            this.mode = mode;
            this.channelId = channelId;
        }

        public int getMode() {
            return mode;
        }

        public int getChannelId() {
            return channelId;
        }
    }

    /**
     * Type 0: a video ad starts; type 1: it ends.
     */
    public static class VideoAdEvent {
        private final String radioSessionId;
        private final RadioPlayContext radioPlayContext;
        private final RadioAd ad;
        private final int type;

        public VideoAdEvent(String radioSessionId, RadioPlayContext radioPlayContext, RadioAd ad, int type) {
            this.radioSessionId = radioSessionId;
            this.radioPlayContext = radioPlayContext;
            this.ad = ad;
            this.type = type;
        }

        public String getRadioSessionId() {
            return radioSessionId;
        }

        public RadioPlayContext getRadioPlayContext() {
            return radioPlayContext;
        }

        public RadioAd getAd() {
            return ad;
        }

        public int getType() {
            return type;
        }
    }

    public static class VideoAdErrorFinished {
    }

    /**
     * Sticky request to show an audio ad's dialog; a failed show is posted again once with a
     * raised retry count.
     */
    public static class RequestAudioCpcDialog {
        public final String radioSessionId;
        private final RadioAd ad;
        private final int retryCount;

        public RequestAudioCpcDialog(String radioSessionId, RadioAd ad) {
            this(radioSessionId, ad, 0);
        }

        private RequestAudioCpcDialog(String radioSessionId, RadioAd ad, int retryCount) {
            this.radioSessionId = radioSessionId;
            this.ad = ad;
            this.retryCount = retryCount;
        }

        public RadioAd getAd() {
            return ad;
        }

        public int getRetryCount() {
            return retryCount;
        }

        public RequestAudioCpcDialog getIncreasedRetryCountEvent() {
            return new RequestAudioCpcDialog(radioSessionId, ad, retryCount + 1);
        }
    }

    public static class RemoveRadioAudioCpcDialog {
    }

    public static class ShowCreditInfoBalloon {
        private final boolean earnedByAd;
        private final int quantity;

        public ShowCreditInfoBalloon(boolean earnedByAd, int quantity) {
            this.earnedByAd = earnedByAd;
            this.quantity = quantity;
        }

        public boolean isEarnedByAd() {
            return earnedByAd;
        }

        public int getQuantity() {
            return quantity;
        }
    }

    public static class WelcomeDAExposed {
    }

    public static class ShowMixInfoEvent {
        private final int visibility;

        public ShowMixInfoEvent(int visibility) {
            this.visibility = visibility;
        }

        public int getVisibility() {
            return visibility;
        }
    }

    public static class ShowReviewRecommendDialog {
    }

    public static class SlotDialogEvent {
        private final boolean opened;

        public SlotDialogEvent(boolean opened) {
            this.opened = opened;
        }

        public boolean isOpened() {
            return opened;
        }
    }

    public static class SelectionCompleteEvent {
    }

    public static class StarTrackFilterEvent {
        private final StarTrackFilter filter;

        public StarTrackFilterEvent(StarTrackFilter filter) {
            this.filter = filter;
        }

        public StarTrackFilter getFilter() {
            return filter;
        }
    }

    public static class TrackStarStatusEvent {
        public final TrackContent track;

        public TrackStarStatusEvent(TrackContent track) {
            this.track = track;
        }
    }

    public static class TrackBuyEvent {
        private final List<String> boughtTrackIds;

        public TrackBuyEvent(List<String> boughtTrackIds) {
            this.boughtTrackIds = boughtTrackIds;
        }

        public List<String> getBoughtTrackIds() {
            return boughtTrackIds;
        }
    }

    public static class TrackDislikeEvent {
        private final String type;

        public TrackDislikeEvent(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }

    /**
     * Status 0 done, 1 failed, 2 running, 3 pending, 4 paused, -1 other.
     */
    public static class TrackDownloadStatusEvent {
        public final long downloadId;
        private final StoredTrack storedTrack;
        private final TrackDownloadNotifier.DownloadRecord record;
        private final int status;

        public TrackDownloadStatusEvent(long downloadId, StoredTrack storedTrack,
                TrackDownloadNotifier.DownloadRecord record, int status) {
            this.downloadId = downloadId;
            this.storedTrack = storedTrack;
            this.record = record;
            this.status = status;
        }

        public StoredTrack getStoredTrack() {
            return storedTrack;
        }

        public TrackDownloadNotifier.DownloadRecord getRecord() {
            return record;
        }

        public int getStatus() {
            return status;
        }
    }

    public static class TrackReviewAddedEvent {
        private final ReviewContent reviewContent;

        public TrackReviewAddedEvent(ReviewContent reviewContent) {
            this.reviewContent = reviewContent;
        }

        public ReviewContent getReviewContent() {
            return reviewContent;
        }
    }

    public static class TrackReviewRemovedEvent {
        private final String trackId;
        public final String reviewId;

        public TrackReviewRemovedEvent(String trackId, String reviewId) {
            this.trackId = trackId;
            this.reviewId = reviewId;
        }

        public String getTrackId() {
            return trackId;
        }
    }

    public static class ReviewDeleteEvent {
        private final String reviewId;

        public ReviewDeleteEvent(String reviewId) {
            this.reviewId = reviewId;
        }

        public String getReviewId() {
            return reviewId;
        }
    }

    public static class ReviewLikeStatusChangedEvent {
        public final boolean liked;
        public final ReviewContent review;

        public ReviewLikeStatusChangedEvent(boolean liked, ReviewContent review) {
            this.liked = liked;
            this.review = review;
        }
    }

    public static class TrackSelectedEvent {
        private final String trackId;

        public TrackSelectedEvent(String trackId) {
            this.trackId = trackId;
        }

        public String getTrackId() {
            return trackId;
        }
    }

    public static class UserFollowingStatusEvent {
        private final String followeeId;
        private final String followerId;
        private final boolean following;

        public UserFollowingStatusEvent(String followeeId, String followerId, boolean following) {
            this.followeeId = followeeId;
            this.followerId = followerId;
            this.following = following;
        }

        public String getFolloweeId() {
            return followeeId;
        }

        public String getFollowerId() {
            return followerId;
        }

        public boolean isFollowing() {
            return following;
        }
    }

    public static class SyncPlayHostWaitStatus {
        private final IBeatPlayContext playContext;
        private final boolean startWaiting;

        public SyncPlayHostWaitStatus(IBeatPlayContext playContext, boolean startWaiting) {
            this.playContext = playContext;
            this.startWaiting = startWaiting;
        }

        public IBeatPlayContext getPlayContext() {
            return playContext;
        }

        public boolean isStartWaiting() {
            return startWaiting;
        }
    }

    /**
     * The channel's listeners (id and state) now and before the change.
     */
    public static class SyncPlayListenerChangedEvent {
        public final List<Pair<String, SyncPlayService.State>> listeners;
        public final List<Pair<String, SyncPlayService.State>> previousListeners;
        public final SyncPlayChannel channel;

        public SyncPlayListenerChangedEvent(List<Pair<String, SyncPlayService.State>> listeners,
                List<Pair<String, SyncPlayService.State>> previousListeners, SyncPlayChannel channel) {
            this.listeners = listeners;
            this.previousListeners = previousListeners;
            this.channel = channel;
        }
    }

    public static class SyncPlayPointChangedEvent {
        public final int point;

        public SyncPlayPointChangedEvent(int point) {
            this.point = point;
        }
    }

    public static class SyncPlayNeedMorePointEvent {
    }

    public static class StopSyncPlayEvent {
    }
}
