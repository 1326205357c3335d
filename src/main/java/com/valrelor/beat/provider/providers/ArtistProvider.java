/*
 * Resolves artist records for callers that pass request Bundles, keeping the local artist table in
 * step with the music and radio web services and the device media store. Each public Bundle method
 * reads its arguments by key, calls a lookup or a service, and answers with a "result" flag plus
 * parcelable ArtistContent values. Lists from the services go through updateOrAddArtists, so the
 * artists returned have been written to ArtistTable first, except for search hits. Single lookups
 * check the local table before going elsewhere: by artist id they fall back to MusicService, and
 * by media id to MediaStore, whose rows updateOrAddArtistFromMediaArtist merges and stores.
 */
package com.valrelor.beat.provider.providers;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.valrelor.beat.api.ModelWithMeta;
import com.valrelor.beat.api.model.Artist;
import com.valrelor.beat.api.services.MusicService;
import com.valrelor.beat.api.services.RadioService;
import com.valrelor.beat.match.MediaProviderQuery;
import com.valrelor.beat.provider.contents.ArtistContent;
import com.valrelor.beat.provider.contents.TrackContent;
import com.valrelor.beat.provider.db.tables.ArtistTable;
import com.valrelor.beat.provider.db.tables.TrackTable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class ArtistProvider extends BaseProvider {
    private static final String TAG = "ArtistProvider";

    /**
     * Returns a new provider bound to the given context on every call; no instance is cached.
     */
    public static ArtistProvider i(final Context context) {
        return new ArtistProvider(context);
    }

    public ArtistProvider(final Context context) {
        super();
        setContext(context);
    }

    /**
     * Wraps getArtistByArtistId(String). "result" is false only when the lookup throws; a missing
     * "artist_id", or an artist found nowhere, still gives true with a null "artist".
     */
    public Bundle getArtistByArtistId(final Bundle data) {
        final String artistId = data.getString("artist_id");
        final Bundle bundle = new Bundle();
        ArtistContent artistContent = null;

        try {
            artistContent = getArtistByArtistId(artistId);
        } catch (final Throwable t) {
            Log.e(TAG, "Error on getArtistByArtistId()", t);
            bundle.putBoolean("result", false);
            return bundle;
        }

        bundle.putBoolean("result", true);
        bundle.putParcelable("artist", artistContent);
        return bundle;
    }

    /**
     * Unlike the artist id variant, exceptions are not caught here, so a non-numeric "media_id"
     * makes Long.parseLong throw NumberFormatException out of this method. Whenever it returns,
     * "result" is true, with a null "artist" when nothing matched.
     */
    public Bundle getArtistByMediaId(final Bundle data) {
        final String mediaId = data.getString("media_id");
        final Bundle bundle = new Bundle();
        final ArtistContent artistContent = getArtistByMediaId(mediaId);
        bundle.putBoolean("result", true);
        bundle.putParcelable("artist", artistContent);
        return bundle;
    }

    /**
     * Looks in the local table first. The API is asked only when no row exists, or when the row
     * has an artist id but an empty image URL, so a cached artist without artwork is refreshed on
     * read. For example, a row for "a1" whose image is "" triggers MusicService.getArtist("a1",
     * false), and the upserted row replaces the cached one.
     */
    ArtistContent getArtistByArtistId(final String artistId) {
        if (artistId == null) {
            return null;
        }
        ArtistContent artist = ArtistTable.i().findByArtistId(artistId);
        if (artist == null || (artist.getArtistId() != null && TextUtils.isEmpty(artist.getArtistImageUrl()))) {
            Artist apiArtist = null;
            try {
                apiArtist = new MusicService(context).getArtist(artistId, false).get();
            } catch (InterruptedException e) {
                Log.e(TAG, "Error on MusicService#getArtist()", e);
            } catch (ExecutionException e) {
                Log.e(TAG, "Error on MusicService#getArtist()", e);
            }

            if (apiArtist != null) {
                artist = updateOrAddArtist(apiArtist);
            }
        }
        return artist;
    }

    /**
     * Tries the local table by media id first, and only on a miss asks MediaStore for the single
     * artist row with that _id.
     */
    ArtistContent getArtistByMediaId(final String mediaId) {
        if (mediaId == null) {
            return null;
        }
        ArtistContent artistContent = ArtistTable.i().findByMediaId(mediaId);
        if (artistContent == null) {
            final MediaProviderQuery musicTrack = MediaProviderQuery.getQuery();
            // Long.toString(Long.parseLong(mediaId)) turns the id into its plain decimal form, so
            // "007" is queried as "7".
            final Cursor cursor = musicTrack.query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, MediaProviderQuery.artistProjection, "_id = ?", new String[] { Long.toString(Long.parseLong(mediaId))}, null, 1);
            // moveToFirst is false on an empty result, which leaves the method returning null; the
            // cursor is closed on both paths.
            if (cursor != null && cursor.moveToFirst()) {
                artistContent = updateOrAddArtistFromMediaArtist(cursor);
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return artistContent;
    }

    /**
     * Fetches a track's artists, upserts them, and uses the first one as the track's primary
     * artist.
     */
    public Bundle getTrackArtists(final Bundle data) {
        final String trackId = data.getString("track_id");
        final Bundle bundle = new Bundle();

        final List<Artist> apiArtists;
        try {
            apiArtists = new MusicService(context).getTrackArtists(trackId).get();
        } catch (final Throwable t) {
            Log.e(TAG, "Error on getTrackArtists()", t);
            bundle.putBoolean("result", false);
            return bundle;
        }

        final List<ArtistContent> artists = updateOrAddArtists(apiArtists);

        if (artists != null && artists.size() > 0) {
            try {
                final TrackProvider trackProvider = TrackProvider.i(context);
                final TrackContent track = trackProvider.getTrackByTrackId(trackId);
                // Only the first returned artist is written back to the track, and only when its
                // id differs, so a matching id costs no database write. A null track makes
                // track.getArtistId() throw; that is caught below and leaves "result" true.
                final String artistId = artists.get(0).getArtistId();
                if (artistId != null && !artistId.equals(track.getArtistId())) {
                    track.setArtistId(artistId);
                    track.setArtistName(artists.get(0).getName());
                    TrackTable.i().updateOrCreate(track);
                }
            } catch (Throwable t) {
                Log.e(TAG, "Error on TrackProvider#getTrackByTrackId()", t);
            }
        }

        bundle.putBoolean("result", true);
        // The cast holds because updateOrAddArtists builds an ArrayList.
        bundle.putParcelableArrayList("artists", (ArrayList<? extends Parcelable>) artists);
        return bundle;
    }

    /**
     * Follows getTrackArtists, without the write-back to a track.
     */
    public Bundle getAlbumArtists(final Bundle data) {
        final String albumId = data.getString("album_id");
        final Bundle bundle = new Bundle();

        final List<Artist> apiArtists;
        try {
            apiArtists = new MusicService(context).getAlbumArtists(albumId).get();
        } catch (Throwable t) {
            Log.e(TAG, "Error on getAlbumArtists()", t);
            bundle.putBoolean("result", false);
            return bundle;
        }

        final List<ArtistContent> artists = updateOrAddArtists(apiArtists);
        bundle.putBoolean("result", true);
        bundle.putParcelableArrayList("artists", (ArrayList<? extends Parcelable>) artists);
        return bundle;
    }

    public Bundle searchArtists(final Bundle data) {
        final String query = data.getString("query");
        // A missing "offset" or "limit" reads as 0 through Bundle.getInt.
        final int offset = data.getInt("offset");
        final int limit = data.getInt("limit");

        final Bundle bundle = new Bundle();
        final ModelWithMeta<List<Artist>> value;
        try {
            value = new MusicService(context).searchArtist(query, offset, limit).get();
        } catch (final Throwable t) {
            Log.e(TAG, "Error on MusicService#searchArtist()", t);
            bundle.putBoolean("result", false);
            return bundle;
        }

        // Search hits are wrapped without being stored, unlike the other list methods, which
        // upsert through updateOrAddArtists.
        final List<ArtistContent> artists = new ArrayList<>();
        for (final Artist artist : value.result) {
            artists.add(new ArtistContent(artist));
        }

        bundle.putBoolean("result", true);
        // total_count comes from the response metadata, not from the size of this page.
        bundle.putInt("total_count", value.meta.getInt("total_count"));
        bundle.putParcelableArrayList("artists", (ArrayList<? extends Parcelable>) artists);
        return bundle;
    }

    /**
     * Upserts each API artist in turn and returns the stored rows in the same order; an empty
     * input gives an empty list.
     */
    List<ArtistContent> updateOrAddArtists(final List<Artist> apiArtists) {
        final List<ArtistContent> artists = new ArrayList<>();
        for (final Artist apiArtist : apiArtists) {
            artists.add(updateOrAddArtist(apiArtist));
        }
        return artists;
    }

    /**
     * Channel artists come from RadioService, keyed by the radio session id and the channel id; a
     * missing "channel_id" reads as 0.
     */
    public Bundle getChannelArtists(final Bundle data) {
        final String sessionId = data.getString("radio_session_id");
        final int channelId = data.getInt("channel_id");
        final Bundle bundle = new Bundle();

        final List<Artist> apiArtists;
        try {
            apiArtists = new RadioService(context).getChannelArtists(sessionId, channelId).get();
        } catch (final InterruptedException e) {
            Log.e(TAG, "Error on MusicService#getChannelArtists()", e);
            bundle.putBoolean("result", false);
            return bundle;
        } catch (final ExecutionException e) {
            Log.e(TAG, "Error on MusicService#getChannelArtists()", e);
            bundle.putBoolean("result", false);
            return bundle;
        }

        final List<ArtistContent> artists = updateOrAddArtists(apiArtists);
        bundle.putBoolean("result", true);
        bundle.putParcelableArrayList("artists", (ArrayList<? extends Parcelable>) artists);
        return bundle;
    }

    /**
     * Same as getChannelArtists except that it calls the suggest endpoint.
     */
    public Bundle getChannelArtistsSuggest(final Bundle data) {
        final String sessionId = data.getString("radio_session_id");
        final int channelId = data.getInt("channel_id");
        final Bundle bundle = new Bundle();

        final List<Artist> apiArtists;
        try {
            apiArtists = new RadioService(context).getChannelArtistsSuggest(sessionId, channelId).get();
        } catch (final InterruptedException e) {
            Log.e(TAG, "Error on MusicService#getChannelArtistsSuggest()", e);
            bundle.putBoolean("result", false);
            return bundle;
        } catch (final ExecutionException e) {
            Log.e(TAG, "Error on MusicService#getChannelArtistsSuggest()", e);
            bundle.putBoolean("result", false);
            return bundle;
        }

        final List<ArtistContent> artists = updateOrAddArtists(apiArtists);
        bundle.putBoolean("result", true);
        bundle.putParcelableArrayList("artists", (ArrayList<? extends Parcelable>) artists);
        return bundle;
    }

    /**
     * Artists similar to "artist_id", each upserted before being returned.
     */
    public Bundle getSimilarArtists(final Bundle data) {
        final String artistId = data.getString("artist_id");
        final Bundle bundle = new Bundle();

        final List<Artist> apiArtists;
        try {
            apiArtists = new MusicService(context).getSimilarArtists(artistId).get();
        } catch (final InterruptedException e) {
            Log.e(TAG, "Error on MusicService#getSimilarArtists()", e);
            bundle.putBoolean("result", false);
            return bundle;
        } catch (final ExecutionException e) {
            Log.e(TAG, "Error on MusicService#getSimilarArtists()", e);
            bundle.putBoolean("result", false);
            return bundle;
        }

        final List<ArtistContent> artists = updateOrAddArtists(apiArtists);
        bundle.putBoolean("result", true);
        bundle.putParcelableArrayList("artists", (ArrayList<? extends Parcelable>) artists);
        return bundle;
    }

    /**
     * Returns what ArtistTable.updateOrCreate gives back for the converted API artist, so callers
     * get the stored row.
     */
    ArtistContent updateOrAddArtist(final Artist artist) {
        return ArtistTable.i().updateOrCreate(new ArtistContent(artist));
    }

    /**
     * Converts a MediaStore artist row, merges it into any stored row with the same media id,
     * fills a missing image from a local track, and then persists the result. The merged object
     * itself is returned, not the value from updateOrCreate.
     */
    ArtistContent updateOrAddArtistFromMediaArtist(final Cursor cursor) {
        final ArtistContent artistContent = ArtistContent.fromMediaProviderArtist(cursor);
        ArtistContent artist = ArtistTable.i().findByMediaId(artistContent.getMediaId());
        if (artist == null) {
            artist = artistContent;
        } else {
            artist.update(artistContent);
        }

        if (artist.getArtistImageUrl() == null) {
            // Fill the artist image with an album art from the matched local track
            final TrackTable trackTable = TrackTable.i();
            String mediaId = artist.getMediaId();
            // Reads the first tracks row whose artist_media_id equals this artist's media id; with
            // no such row the image stays null.
            Cursor tCursor = trackTable.getDB(false).query("tracks", TrackTable.getColumnNames(),
                    "artist_media_id = " + mediaId, null, null, null, null);
            TrackContent local_track;
            if (tCursor.moveToFirst()) {
                local_track = new TrackContent(tCursor);
            } else {
                local_track = null;
            }
            tCursor.close();

            if (local_track != null) {
                artist.setArtistImageUrl(local_track.getAlbumArtUri());
            }
        }

        // Runs on both the new and the merged path, so an image filled above is stored as well.
        ArtistTable.i().updateOrCreate(artist);
        return artist;
    }
}
