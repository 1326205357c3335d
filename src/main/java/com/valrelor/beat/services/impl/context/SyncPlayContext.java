/*
 * Plays tracks in a synchronised channel through two asynchronous steps. First the track is
 * resolved, then SyncPlayService supplies a token for this context id and that track id. The token
 * and a quality path are appended to the track's audio URL before a RemotePlayableTrack is
 * returned. A failure at either step reaches the callback's onError. Control, skipping to the next
 * track and downloading are all disabled.
 */
package com.valrelor.beat.services.impl.context;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.api.services.SyncPlayService;
import com.valrelor.beat.concurrent.CompleteCallback;
import com.valrelor.beat.provider.contents.TrackContent;
import com.valrelor.beat.provider.resolvers.BaseResolver;
import com.valrelor.beat.provider.resolvers.TrackResolver;
import com.valrelor.beat.services.IBeatPlayContext;
import com.valrelor.beat.services.impl.RemotePlayableTrack;
import com.valrelor.beat.utils.NetworkUtil;

import java.util.List;

public class SyncPlayContext extends PurchasedTrackPlayContext {
    /**
     * The startsWith argument is ignored, and 0 is always passed to the superclass.
     */
    public SyncPlayContext(String channelId, List<String> playableIds, int startsWith) {
        super(channelId, playableIds, 0);
    }

    public SyncPlayContext(Parcel in) {
        super(in);
    }

    @Override
    protected void getPlayable(String trackId, final IBeatPlayContext.PlayableResultCallback playableResultCallback) {
        // A new service instance is created on each call.
        final SyncPlayService syncPlayService = new SyncPlayService(BeatApp.getInstance());

        TrackResolver resolver = TrackResolver.i(BeatApp.getInstance());
        resolver.getTrackByTrackId(trackId, new BaseResolver.AlbumListWithTotalCountResultHandler<TrackContent>() {
            @Override
            public void onSuccess(final TrackContent track) {
                // The token request waits until the track is resolved, because it needs
                // track.getId().
                BeatApp.getInstance().then(syncPlayService.getToken(getContextId(), track.getId())
                        , new CompleteCallback<String>() {
                    @Override
                    protected void onSuccess(String result) {
                        // Append the stream quality path and the sync token to the base audio URL
                        String audioUrlBase= track.getAudioUrl();
                        // Example: with base "B/" and token "T", Wi-Fi gives "B/192/bulk/?token=T"
                        // and other networks give "B/aac/?token=T". The parts are joined without a
                        // separator, so the base must already end in one.
                        String size = NetworkUtil.isWiFi() ? "192/bulk" : "aac";
                        String audioUrl = String.format("%s%s/?token=%s", audioUrlBase, size, result);
                        // Changes the resolved TrackContent in place before wrapping it.
                        track.setAudioUrl(audioUrl);
                        playableResultCallback.onResult(new RemotePlayableTrack(track));
                    }

                    @Override
                    protected void onError(Throwable tr) {
                        // Token failures are forwarded without the logging done for resolver
                        // failures.
                        playableResultCallback.onError(tr);
                    }
                });
            }

            @Override
            public void onError(Throwable e) {
                Log.e("SyncPlayContext", "Error on TrackResolver#getTrackByTrackId()", e);
                playableResultCallback.onError(e);
            }
        });
    }

    /**
     * Returns a constant false, so listeners cannot control sync playback.
     */
    @Override
    public boolean isControlAllowed() {
        return false;
    }

    @Override
    public boolean isSupportNext() {
        return false;
    }

    @Override
    public boolean isDownloadable() {
        return false;
    }

    @Override
    public String getAudioFetchMode() {
        // Fixed mode string reported for tokenized sync streams.
        return "SYNCPLAY";
    }

    /**
     * Has its own CREATOR so that instances restored from a parcel come back as SyncPlayContext
     * and keep these overrides.
     */
    public static final Parcelable.Creator<SyncPlayContext> CREATOR = new Parcelable.Creator<SyncPlayContext>() {
        public SyncPlayContext createFromParcel(Parcel in) {
            return new SyncPlayContext(in);
        }

        public SyncPlayContext[] newArray(int size) {
            return new SyncPlayContext[size];
        }
    };
}
