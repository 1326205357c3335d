/*
 * Plays one remote track without a user or a title. It uses the same resolver path as the list
 * context to turn an id into a RemotePlayableTrack. Its parcel state is only the context id, the
 * current playable id and the id list.
 */
package com.valrelor.beat.services.impl.context;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.activities.NowPlayingActivity;
import com.valrelor.beat.provider.contents.TrackContent;
import com.valrelor.beat.provider.resolvers.BaseResolver;
import com.valrelor.beat.provider.resolvers.TrackResolver;
import com.valrelor.beat.services.IBeatPlayContext;
import com.valrelor.beat.services.impl.AbstractBeatPlayContext;
import com.valrelor.beat.services.impl.RemotePlayableTrack;

import java.util.ArrayList;
import java.util.List;

public class RemoteTrackPlayContext extends AbstractBeatPlayContext {
    /**
     * The track id becomes the context id, and both values go to the superclass's two-argument
     * constructor.
     */
    public RemoteTrackPlayContext(String trackId, String playableId) {
        super(trackId, playableId);
    }

    protected RemoteTrackPlayContext(Parcel in) {
        super(in);
    }

    @Override
    public Intent getIntent() {
        // No title is available for a single track, so null is passed.
        return NowPlayingActivity.Companion.getGlobalTrackPlayIntent((ArrayList<String>) playableIds, null);
    }

    @Override
    protected void openPlayContextActivity() {
        // Without an id list the activity is not started.
        if (playableIds != null) {
            NowPlayingActivity.Companion.startGlobalTrackPlayContextActivity((ArrayList<String>) playableIds, null);
        }
    }

    @Override
    protected void getPlayable(Object playableIdObj, final IBeatPlayContext.PlayableResultCallback playableResultCallback) {
        String playableId = (String) playableIdObj;
        TrackResolver resolver = TrackResolver.i(BeatApp.getInstance());
        // On success the resolved track is wrapped as a RemotePlayableTrack. On failure the error
        // is logged and forwarded to the caller.
        resolver.getTrackByTrackId(playableId, new BaseResolver.AlbumListWithTotalCountResultHandler<TrackContent>() {
            @Override
            public void onSuccess(TrackContent result) {
                playableResultCallback.onResult(new RemotePlayableTrack(result));
            }

            @Override
            public void onError(Throwable e) {
                Log.e("RemoteTrackPlayContext", "Error on TrackResolver#getTrackByTrackId()", e);
                playableResultCallback.onError(e);
            }
        });
    }

    @Override
    protected void writeContextIdToParcel(Parcel dest) {
        // Only the context id is written, so readContextIdFromParcel reads exactly one string to
        // keep the parcel aligned.
        dest.writeString((String) contextId);
    }

    @Override
    protected void writeCurrentPlayableId(Parcel dest) {
        dest.writeString((String) currentPlayableId);
    }

    @Override
    public boolean equalsFromStringId(String stringContextId) {
        // Returns false when contextId is null; otherwise it compares the two ids as strings.
        return contextId != null && ((String) contextId).equals(stringContextId);
    }

    @Override
    protected void writePlayableIdsToParcel(Parcel dest) {
        dest.writeStringList(playableIds);
    }

    @Override
    protected void readContextIdFromParcel(Parcel in) {
        contextId = in.readString();
    }

    @Override
    protected void readCurrentPlayableIdFromParcel(Parcel in) {
        currentPlayableId = in.readString();
    }

    @Override
    protected List<String> readPlayableIdsFromParcel(Parcel in) {
        // Returns an ArrayList, which the ArrayList casts in getIntent and openPlayContextActivity
        // depend on.
        return in.createStringArrayList();
    }

    public static final Parcelable.Creator<RemoteTrackPlayContext> CREATOR = new Parcelable.Creator<RemoteTrackPlayContext>() {
        public RemoteTrackPlayContext createFromParcel(Parcel in) {
            return new RemoteTrackPlayContext(in);
        }

        public RemoteTrackPlayContext[] newArray(int size) {
            return new RemoteTrackPlayContext[size];
        }
    };
}
