/*
 * Lists a remote album's tracks and starts playback in one of two ways. In the global version, a
 * tapped track plays on the default radio channel, or an error toast shows if the track is
 * unavailable. Otherwise a RemoteAlbumPlayContext is built from every track's string id and the
 * tapped index, given the album's saved shuffle setting, and posted as a play request on the
 * default EventBus.
 */
package com.valrelor.beat.widgets.tracks;

import com.valrelor.beat.Events;
import com.valrelor.beat.R;
import com.valrelor.beat.activities.BeatActivity;
import com.valrelor.beat.api.model.Album;
import com.valrelor.beat.helpers.RadioHelper;
import com.valrelor.beat.preference.BeatPreference;
import com.valrelor.beat.provider.contents.AlbumContent;
import com.valrelor.beat.provider.contents.TrackContent;
import com.valrelor.beat.services.impl.context.RemoteAlbumPlayContext;
import com.valrelor.beat.widgets.BeatToastDialog;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public final class RemoteAlbumTrackAdapter extends BaseAlbumTrackListAdapter {
    /**
     * Handed to the base adapter constructor; nothing else in this class reads it.
     */
    private static final int[] TRACK_OPTIONS = new int[]{
            10,
            20,
            30,
            60,
            40,
            90,
    };

    private AlbumContent album;
    private List<String> playableIds;

    public RemoteAlbumTrackAdapter(BeatActivity context, List<TrackContent> tracks, AlbumContent album, int style) {
        super(context, tracks, TRACK_OPTIONS, 0, style);

        this.album = album;
    }

    @Override
    protected final void playTracks(TrackContent track, int index) {
        if (BeatPreference.isGlobalVersion()) {
            if (!track.isAvailable()) {
                BeatToastDialog.showError(R.string.playback_error_service_not_available);
            } else {
                RadioHelper.playSongOnRadio(context, track.getId(), RadioHelper.getDefaultChannel());
            }
        } else {
            // Built on the first non-global play and cached; the global path never fills it.
            if (this.playableIds == null) {
                this.playableIds = new ArrayList<String>();
                for (TrackContent t : tracks) {
                    this.playableIds.add(t.getId());
                }
            }

            RemoteAlbumPlayContext ctx = new RemoteAlbumPlayContext(album.getAlbumId(), this.playableIds, index, null);
            // Shuffle is loaded under the context id turned into a string.
            ctx.setShuffle(Album.loadShuffleEnabled(String.valueOf(ctx.getContextId())), true);

            EventBus.getDefault().post(new Events.RequestPlayEvent(ctx));
        }
    }

    @Override
    protected final boolean isShowDiscNumber() {
        // Disc numbers show only when the album reports more than one disc.
        return album != null && album.getDiscsCount() != null && album.getDiscsCount().intValue() > 1;
    }

    @Override
    protected final String getAlbumArtistName() {
        // With no album an empty string is returned instead of null.
        if (this.album == null) {
            return "";
        }
        return this.album.getCoverArtistName();
    }
}
