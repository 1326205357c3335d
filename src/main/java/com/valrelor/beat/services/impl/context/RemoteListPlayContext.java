/*
 * Plays a list of remote track ids, optionally tied to one user whose starred or recent tracks the
 * list holds. Each id is resolved asynchronously through TrackResolver and handed back as a
 * RemotePlayableTrack. The intent and the now-playing activity receive the id list plus a title
 * chosen from the user fields and the signed-in user. The write and read method pairs must read
 * the parcel fields in the same order they were written.
 */
package com.valrelor.beat.services.impl.context;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.R;
import com.valrelor.beat.activities.NowPlayingActivity;
import com.valrelor.beat.provider.contents.TrackContent;
import com.valrelor.beat.provider.contents.UserContent;
import com.valrelor.beat.provider.resolvers.BaseResolver;
import com.valrelor.beat.provider.resolvers.TrackResolver;
import com.valrelor.beat.provider.resolvers.UserResolver;
import com.valrelor.beat.services.IBeatPlayContext;
import com.valrelor.beat.services.impl.AbstractBeatPlayContext;
import com.valrelor.beat.services.impl.RemotePlayableTrack;

import java.util.ArrayList;
import java.util.List;

public class RemoteListPlayContext extends AbstractBeatPlayContext {
    /**
     * Compared with the signed-in user's id to pick the "my" or "other" title; when null or empty,
     * getNowPlayingTitle returns null.
     */
    public String userId;
    /**
     * Only fills the format argument of the "other" title strings.
     */
    private String userName;
    /**
     * Chooses the star title strings over the recent ones; parcelled as the int 1 or 0.
     */
    public boolean isStarContext = false;

    /**
     * Leaves userId null, so no now-playing title is produced for lists built this way.
     */
    public RemoteListPlayContext(String contextId, List<String> playableIds, int startsWith) {
        super(contextId, playableIds, startsWith);
    }

    public RemoteListPlayContext(String contextId, String userName, String userId, List<String> playableIds, boolean isStarContext, int startsWith) {
        super(contextId, playableIds, startsWith);
        this.userId = userId;
        this.userName = userName;
        this.isStarContext = isStarContext;
    }

    protected RemoteListPlayContext(Parcel in) {
        super(in);
    }

    @Override
    public Intent getIntent() {
        // The cast requires playableIds to be an ArrayList; the title passed may be null.
        return NowPlayingActivity.Companion.getGlobalTrackPlayIntent((ArrayList<String>) playableIds, getNowPlayingTitle());
    }

    @Override
    protected void openPlayContextActivity() {
        // With no id list there is nothing to show, so the activity is not started.
        if (playableIds != null) {
            NowPlayingActivity.Companion.startGlobalTrackPlayContextActivity((ArrayList<String>) playableIds, getNowPlayingTitle());
        }
    }

    @Override
    protected void getPlayable(Object playableIdObj, final IBeatPlayContext.PlayableResultCallback playableResultCallback) {
        String playableId = (String) playableIdObj;
        TrackResolver resolver = TrackResolver.i(BeatApp.getInstance());
        // The result arrives through callbacks: on success the TrackContent is wrapped and
        // returned, and on failure the error is logged and passed on unchanged.
        resolver.getTrackByTrackId(playableId, new BaseResolver.AlbumListWithTotalCountResultHandler<TrackContent>() {
            @Override
            public void onSuccess(TrackContent result) {
                playableResultCallback.onResult(new RemotePlayableTrack(result));
            }

            @Override
            public void onError(Throwable e) {
                Log.e("RemoteListPlayContext", "Error on TrackResolver#getTrackByTrackId()", e);
                playableResultCallback.onError(e);
            }
        });
    }

    /**
     * Example: with isStarContext true, userId "u1" and signed-in user "u1", this returns
     * now_playing_star_my; with userId "u2" it returns now_playing_star_other formatted with
     * userName. It returns null when userId is empty, there is no current user, or resources are
     * null.
     */
    private String getNowPlayingTitle() {
        String title = null;
        UserContent currentUser = UserResolver.i(BeatApp.getInstance()).getCurrentUser();
        if (!TextUtils.isEmpty(userId) && currentUser != null) {
            Resources resources = BeatApp.getInstance().getResources();
            if (resources != null) {
                if (isStarContext) {
                    if (userId.equals(currentUser.getUserId())) {
                        title = resources.getString(R.string.now_playing_star_my);
                    } else {
                        title = resources.getString(R.string.now_playing_star_other, userName);
                    }
                } else {
                    if (userId.equals(currentUser.getUserId())) {
                        title = resources.getString(R.string.now_playing_recent_my);
                    } else {
                        title = resources.getString(R.string.now_playing_recent_other, userName);
                    }
                }
            }
        }
        return title;
    }

    @Override
    protected void writeContextIdToParcel(Parcel dest) {
        // Writes four values that readContextIdFromParcel must read back in the same order, or
        // every later field is misread.
        dest.writeString((String) contextId);
        dest.writeString(userId);
        dest.writeString(userName);
        dest.writeInt(isStarContext ? 1 : 0);
    }

    @Override
    protected void writeCurrentPlayableId(Parcel dest) {
        dest.writeString((String) currentPlayableId);
    }

    @Override
    public boolean equalsFromStringId(String stringContextId) {
        // A null contextId always gives false, and a null argument never equals a non-null id.
        return contextId != null && ((String) contextId).equals(stringContextId);
    }

    @Override
    protected void writePlayableIdsToParcel(Parcel dest) {
        // Pairs with createStringArrayList, which returns an ArrayList, so the casts in getIntent
        // also hold for restored instances.
        dest.writeStringList(playableIds);
    }

    @Override
    protected void readContextIdFromParcel(Parcel in) {
        contextId = in.readString();
        userId = in.readString();
        userName = in.readString();
        // Any int other than 1 restores as false.
        isStarContext = in.readInt() == 1;
    }

    @Override
    protected void readCurrentPlayableIdFromParcel(Parcel in) {
        currentPlayableId = in.readString();
    }

    @Override
    protected List<String> readPlayableIdsFromParcel(Parcel in) {
        return in.createStringArrayList();
    }

    /**
     * Rebuilds through the Parcel constructor, which runs the superclass read path and the read
     * overrides here.
     */
    public static final Parcelable.Creator<RemoteListPlayContext> CREATOR = new Parcelable.Creator<RemoteListPlayContext>() {
        public RemoteListPlayContext createFromParcel(Parcel in) {
            return new RemoteListPlayContext(in);
        }

        public RemoteListPlayContext[] newArray(int size) {
            return new RemoteListPlayContext[size];
        }
    };
}
