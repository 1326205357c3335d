/*
 * Lists a locally stored album's tracks. Playing a row builds a LocalAlbumPlayContext from each
 * track's numeric media id and the tapped index, applies the album's saved shuffle setting, and
 * posts it as a play request on the default EventBus.
 */
package com.valrelor.beat.widgets.tracks;

import com.valrelor.beat.Events;
import com.valrelor.beat.activities.BeatActivity;
import com.valrelor.beat.api.model.Album;
import com.valrelor.beat.provider.contents.AlbumContent;
import com.valrelor.beat.provider.contents.TrackContent;
import com.valrelor.beat.services.impl.context.LocalAlbumPlayContext;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public final class LocalAlbumTrackAdapter extends BaseAlbumTrackListAdapter {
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
    private List<Long> playableIds;

    public LocalAlbumTrackAdapter(BeatActivity context, List<TrackContent> tracks, AlbumContent album, int style) {
        super(context, tracks, TRACK_OPTIONS, 0, style);
        this.album = album;
    }

    @Override
    protected final void playTracks(TrackContent track, int index) {
        // The id list is built on the first play and reused, so it keeps the tracks as they were
        // at that time.
        if (this.playableIds == null) {
            this.playableIds = new ArrayList<Long>();
            for (TrackContent t : tracks) {
                this.playableIds.add(t.getMediaIdLong());
            }
        }

        LocalAlbumPlayContext ctx = new LocalAlbumPlayContext(album.getMediaIdLong(), this.playableIds, index);
        // Shuffle is loaded under the context id turned into a string.
        ctx.setShuffle(Album.loadShuffleEnabled(String.valueOf(ctx.getContextId())), true);

        EventBus.getDefault().post(new Events.RequestPlayEvent(ctx));
    }

    @Override
    protected final boolean isShowDiscNumber() {
        // Null or 1 disc gives false; 2 or more discs gives true.
        return album != null && album.getDiscsCount() != null && album.getDiscsCount().intValue() > 1;
    }
}
