/*
 * Plays a list of purchased tracks, identified by String ids, by fetching each track on demand
 * through TrackResolver and wrapping it as a RemotePlayableTrack with no voice caption. Both the
 * context id and the track ids go to the Parcel as Strings, in the order the superclass sets for
 * the read and write hooks. Its intent methods hand the whole id list to the global track-play
 * screen.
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

public class PurchasedTrackPlayContext extends AbstractBeatPlayContext<String, String> {
    public PurchasedTrackPlayContext(String contextId, List<String> playableIds, int startsWith) {
        super(contextId, playableIds, startsWith);
    }

    protected PurchasedTrackPlayContext(Parcel source) {
        super(source);
    }

    /**
     * On failure the error is logged and passed to the callback's onError.
     */
    @Override protected void getPlayable(final String trackId, final IBeatPlayContext.PlayableResultCallback callback) {
        TrackResolver.i(BeatApp.getInstance()).getTrackByTrackId(trackId, new BaseResolver.AlbumListWithTotalCountResultHandler() {
            @Override public void onSuccess(Object o) {
                TrackContent track = (TrackContent) o;
                // No voice caption applies here, so the one-argument constructor is used.
                RemotePlayableTrack remotePlayableTrack = new RemotePlayableTrack(track);
                callback.onResult(remotePlayableTrack);
            }

            @Override public void onError(Throwable throwable) {
                Log.e("PurchasedTrackPlayContext", "Error on TrackResolver#getTrackByTrackId()", throwable);
                // Failures are logged and passed on as they are, so the caller decides whether to
                // skip the track.
                callback.onError(throwable);
            }
        });
    }

    /* non-AbstractPlayContext methods */

    @Override
    protected void writeContextIdToParcel(Parcel dest) {
        dest.writeString(contextId);
    }

    @Override
    protected void writeCurrentPlayableId(Parcel dest) {
        dest.writeString(currentPlayableId);
    }

    @Override
    protected void writePlayableIdsToParcel(Parcel dest) {
        dest.writeStringList(playableIds);
    }

    @Override
    protected void readContextIdFromParcel(Parcel source) {
        this.contextId = source.readString();
    }

    @Override
    protected void readCurrentPlayableIdFromParcel(Parcel source) {
        this.currentPlayableId = source.readString();
    }

    @Override
    protected List<String> readPlayableIdsFromParcel(Parcel source) {
        // Returns an ArrayList, which the casts in getIntent and openPlayContextActivity depend on
        // after unparceling.
        return source.createStringArrayList();
    }

    /* Minor overrides */

    @Override
    public Intent getIntent() {
        // playableIds must be an ArrayList at runtime, or this cast throws ClassCastException.
        return NowPlayingActivity.Companion.getGlobalTrackPlayIntent((ArrayList<String>) playableIds, null);
    }

    @Override
    protected void openPlayContextActivity() {
        NowPlayingActivity.Companion.startGlobalTrackPlayContextActivity((ArrayList<String>) playableIds, null);
    }

    @Override
    public boolean equalsFromStringId(String contextId) {
        // A null contextId never matches, even a null argument.
        return this.contextId != null && this.contextId.equals(contextId);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Adds no fields, which matches the Parcel constructor reading nothing beyond the
        // superclass.
        super.writeToParcel(dest, flags);
    }

    /**
     * Android rebuilds instances through this field, using the protected Parcel constructor.
     */
    public static final Parcelable.Creator<PurchasedTrackPlayContext> CREATOR = new Parcelable.Creator<PurchasedTrackPlayContext>() {
        @Override
        public PurchasedTrackPlayContext createFromParcel(Parcel source) {
            return new PurchasedTrackPlayContext(source);
        }

        @Override
        public PurchasedTrackPlayContext[] newArray(int size) {
            return new PurchasedTrackPlayContext[size];
        }
    };
}
