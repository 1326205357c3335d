/*
 * Serves the tracks of one mix as a play context, using the mix id as the context id and String
 * ids for tracks. getPlayable finds the mix entry whose key matches the requested id. It then
 * fetches that track and wraps it together with the entry's voice caption URL. isLocalPlayable
 * checks synchronously, through the database, whether every mix track can play from local audio.
 * The Parcel code writes and reads the superclass fields first and the MixContent after them. The
 * intent methods open the now-playing screen in mix mode.
 */
package com.valrelor.beat.services.impl.context;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.activities.NowPlayingActivity;
import com.valrelor.beat.api.model.Mix;
import com.valrelor.beat.provider.contents.MixContent;
import com.valrelor.beat.provider.contents.MixTrackContent;
import com.valrelor.beat.provider.contents.TrackContent;
import com.valrelor.beat.provider.providers.MixProvider;
import com.valrelor.beat.provider.providers.TrackProvider;
import com.valrelor.beat.provider.resolvers.BaseResolver;
import com.valrelor.beat.provider.resolvers.MixResolver;
import com.valrelor.beat.provider.resolvers.TrackResolver;
import com.valrelor.beat.services.IBeatPlayContext;
import com.valrelor.beat.services.impl.AbstractBeatPlayContext;
import com.valrelor.beat.services.impl.RemotePlayableTrack;
import com.valrelor.beat.utils.ScreenObserver;

import java.util.List;

/**
 * Mix를 대상으로 컨텍스트를 가진다.
 */
public class MixPlayContext extends AbstractBeatPlayContext<String, String> {
    /**
     * May come back null after unparceling, which is why isLocalPlayable and
     * openPlayContextActivity check it.
     */
    public final MixContent mix;

    public MixPlayContext(MixContent mix, List<String> playableIds, int startsWith) {
        // mix must be non-null here, since its id becomes the context id.
        super(mix.getId(), playableIds, startsWith);
        this.mix = mix;
    }

    /**
     * Loads the mix's tracks and resolves each entry whose key equals playableId, keeping that
     * entry's voice caption URL. If nothing matches or the track is null, the callback is never
     * invoked; a failed lookup reaches its onError. Each matching entry triggers its own lookup
     * and callback.
     */
    @Override protected void getPlayable(final String playableId, final IBeatPlayContext.PlayableResultCallback callback) {
        MixResolver.i(BeatApp.getInstance()).getMixTracks(mix, new BaseResolver.AlbumListWithTotalCountResultHandler() {
            @Override public void onSuccess(Object o) {
                List<MixTrackContent> r = (List<MixTrackContent>) o;
                for (final MixTrackContent mixTrackContent : r) {
                    // Only exact key matches are resolved, and each match issues its own track
                    // lookup.
                    if(mixTrackContent.getKey().equals(playableId)) {
                        // Looked up by playableId, which equals this entry's key.
                        TrackResolver.i(BeatApp.getInstance()).getTrackByTrackId(playableId, new BaseResolver.AlbumListWithTotalCountResultHandler() {
                            @Override public void onSuccess(Object o) {
                                TrackContent track = (TrackContent) o;
                                if(track != null) {
                                    // The caption URL is captured from the matching entry through
                                    // the final loop variable.
                                    RemotePlayableTrack playable = new RemotePlayableTrack(track, mixTrackContent.getVoiceCaptionUrl());
                                    callback.onResult(playable);
                                }
                            }

                            @Override public void onError(Throwable throwable) {
                                Log.e("beat.pcontext.mix", "Error on TrackResolver#getTrackByTrackId()", throwable);
                                callback.onError(throwable);
                            }
                        });
                    }
                }
            }

            @Override public void onError(Throwable throwable) {
                Log.e("beat.pcontext.mix", "Error on MixResolver#getMixTracks()", throwable);
                callback.onError(throwable);
            }
        });
    }

    @Override
    public boolean isLocalPlayable() {
        if (mix == null) return false;

        // Read once before the loop and applied to every track.
        boolean voiceCaptionEnabled = Mix.isVoiceCaptionEnabled(mix.getId());

        try {
            // Queries the database on the calling thread.
            List<MixTrackContent> tracks = MixProvider.i(BeatApp.getInstance()).getMixTracksFromDb(mix.getId());

            for (MixTrackContent mixTrack : tracks) {
                TrackContent track = TrackProvider.i(BeatApp.getInstance()).getTrackByTrackId(mixTrack.getKey(), true, false);
                // One track that is missing, has no local audio, or carries a non-empty caption
                // while captions are on makes the whole mix non-local. With captions on, a single
                // entry whose caption is "x" returns false even if every track's audio is local.
                if (track == null || !track.hasLocalAudio() || (voiceCaptionEnabled && mixTrack.getVoiceCaptionUrl() != null && mixTrack.getVoiceCaptionUrl().length() > 0))
                    return false;
            }
            // Also reached for an empty track list, so a mix with no tracks counts as local.
            return true;
        } catch (Exception e) {
            // Any exception from the lookups is logged and treated as not local.
            Log.e("beat.pcontext.mix", "isLocalPlayable", e);
            return false;
        }
    }

    @Override
    public boolean equalsFromStringId(String contextId) {
        // A null contextId never matches anything, including a null argument.
        return this.contextId != null && this.contextId.equals(contextId);
    }

    /* non-AbstractPlayContext methods */

    @Override
    protected void writeContextIdToParcel(Parcel dest) {
        // Each write hook below puts Strings in the slot the superclass assigns, and the matching
        // read hook must take the same type back in that slot.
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
        // createStringArrayList rebuilds the list as an ArrayList.
        return source.createStringArrayList();
    }

    /* Minor overrides */

    @Override
    public Intent getIntent() {
        // The most recently shown activity may be null and is passed on as it is.
        FragmentActivity recentShownActivity = (FragmentActivity) ScreenObserver.getRecentShownActivity();
        NowPlayingActivity.Companion companion = NowPlayingActivity.Companion;
        return companion.getNowPlayingIntent(recentShownActivity, NowPlayingActivity.MODE_MIX);
    }

    @Override
    protected void openPlayContextActivity() {
        if (mix == null) return;

        FragmentActivity recentShownActivity = (FragmentActivity) ScreenObserver.getRecentShownActivity();
        NowPlayingActivity.Companion companion = NowPlayingActivity.Companion;
        Intent intent = companion.getNowPlayingIntent(recentShownActivity, NowPlayingActivity.MODE_MIX);

        // With no activity on screen, the home screen and the now-playing screen are started
        // together, so Back from now playing lands on home.
        if (recentShownActivity == null) {
            BeatApp.getInstance().startActivities(new Intent[] {
                    companion.getHomeIntent(),
                    intent
            });
        } else {
            recentShownActivity.startActivity(intent);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Written after all superclass fields, so the Parcel constructor must read it last, as it
        // does.
        dest.writeParcelable(mix, flags);
    }

    protected MixPlayContext(Parcel source) {
        super(source);
        // The MixContent class loader lets the Parcel find the concrete Parcelable class.
        mix = source.readParcelable(MixContent.class.getClassLoader());
    }

    public static final Parcelable.Creator<MixPlayContext> CREATOR = new Parcelable.Creator<MixPlayContext>() {
        @Override
        public MixPlayContext createFromParcel(Parcel source) {
            return new MixPlayContext(source);
        }

        @Override
        public MixPlayContext[] newArray(int size) {
            return new MixPlayContext[size];
        }
    };

    public final MixContent getMix() {
        return this.mix;
    }
}
