/*
 * Issues artist-related remote calls. Each method creates a ResolverTask with a remote method name
 * and an anonymous callback that pulls artists out of the returned Bundle, starts it with
 * alternating key/value arguments, and returns the task. Single lookups hand the handler one
 * ArtistContent, and list calls hand it an ArrayList. The search hands it a count together with a
 * list. Each factory call builds a new instance carrying its own context.
 */
package com.valrelor.beat.provider.resolvers;

import android.content.Context;
import android.os.Bundle;

import com.valrelor.beat.provider.contents.ArtistContent;

import java.util.ArrayList;

public final class ArtistResolver extends BaseResolver {
    
    /**
     * Creates a fresh resolver through the private constructor on every call and then attaches the
     * context; nothing is cached.
     */
    public static ArtistResolver i(Context context) {
        ArtistResolver resolver = new ArtistResolver();
        resolver.setContext(context);
        return resolver;
    }

    public static ArtistResolver getInstance(Context context) {
        return i(context);
    }

    private ArtistResolver() {}
    
    public final ResolverTask getArtistByArtistId(final String artistId, final AlbumListWithTotalCountResultHandler handler) {
        ResolverTask task = new ResolverTask(getContext(), "artist.get_artist_by_artist_id", handler, new BundleResultHandler() {

            @Override
            public void onSuccess(Object result) {
                Bundle bundle = (Bundle) result;
                ArtistContent artist = (ArtistContent) bundle.getParcelable("artist");
                // The handler is invoked without a null check, so it must be non-null; a reply
                // without "artist" gives null from getParcelable, which is passed on as is.
                handler.onSuccess(artist);
            }
        });

        task.execute("artist_id", artistId);
        return task;
    }
    
    public final ResolverTask getArtistByMediaId(String mediaId, final AlbumListWithTotalCountResultHandler handler) {

        ResolverTask task = new ResolverTask(getContext(), "artist.get_artist_by_media_id", handler, new BundleResultHandler() {

            @Override
            @SuppressWarnings("unchecked")
            public void onSuccess(Object result) {
                Bundle bundle = (Bundle) result;
                ArtistContent artist = (ArtistContent) bundle.getParcelable("artist");

                // Same contract as the artist-id lookup, keyed by "media_id" instead.
                handler.onSuccess(artist);

            }
        });

        task.execute("media_id", mediaId);
        return task;
    }

    public final ResolverTask getTrackArtists(String trackId, final AlbumListWithTotalCountResultHandler handler) {

        ResolverTask task = new ResolverTask(getContext(), "artist.get_track_artists", handler, new BundleResultHandler() {
            @Override
            @SuppressWarnings("unchecked")
            public void onSuccess(Object result) {
                Bundle bundle = (Bundle) result;
                ArrayList<ArtistContent> artists = bundle.getParcelableArrayList("artists");
                // Passes the raw list, which is null when the reply has no "artists" key; the
                // handler must be non-null.
                handler.onSuccess(artists);
            }
        });

        task.execute("track_id", trackId);
        return task;
    }
    
    public final ResolverTask getAlbumArtists(String albumId, final AlbumListWithTotalCountResultHandler handler) {

        ResolverTask task = new ResolverTask(getContext(), "artist.get_album_artists", handler, new BundleResultHandler() {
            @Override
            @SuppressWarnings("unchecked")
            public void onSuccess(Object result) {
                Bundle bundle = (Bundle) result;
                // Same unpacking as the track lookup, keyed by album id.
                ArrayList<ArtistContent> artists = bundle.getParcelableArrayList("artists");
                handler.onSuccess(artists);
            }
        });

        task.execute("album_id", albumId);
        return task;
    }
    
    public final ResolverTask searchArtists(String query, final int offset, final int limit, final AddRemoveTracksResultHandler handler) {

        ResolverTask task = new ResolverTask(getContext(), "artist.search_artists", handler, new BundleResultHandler() {

            @Override
            @SuppressWarnings("unchecked")
            public void onSuccess(Object result) {
                Bundle bundle = (Bundle) result;
                // getInt gives 0 if "total_count" is missing, and there is no fallback to the list
                // size, so such a reply reports 0 even when artists are present.
                int total_count = bundle.getInt("total_count");
                ArrayList<ArtistContent> artists = bundle.getParcelableArrayList("artists");

                handler.onSuccess(total_count, artists);
            }
        });

        // Offset and limit are sent unchanged as item positions.
        task.execute("query", query, "offset", offset, "limit", limit);
        return task;
    }
    
    public final ResolverTask getChannelArtists(String radioSessionId, int channelId, final AlbumListWithTotalCountResultHandler handler) {

        ResolverTask task = new ResolverTask(getContext(), "artist.get_channel_artists", handler, new BundleResultHandler() {
            @Override
            @SuppressWarnings("unchecked")
            public void onSuccess(Object result) {
                Bundle bundle = (Bundle) result;
                ArrayList<ArtistContent> artists = bundle.getParcelableArrayList("artists");

                // This callback and the two below skip delivery when the handler is null, so the
                // result is simply dropped.
                if (handler != null)
                    handler.onSuccess(artists);
            }
        });

        // The session id and the int channel id go out as a pair of keyed arguments.
        task.execute("radio_session_id", radioSessionId, "channel_id", channelId);

        return task;
    }

    public final ResolverTask getChannelArtistsSuggest(String radioSessionId, int channelId, final AlbumListWithTotalCountResultHandler handler) {

        ResolverTask task = new ResolverTask(getContext(), "artist.get_channel_artists_suggest", handler, new BundleResultHandler() {
            @Override
            @SuppressWarnings("unchecked")
            public void onSuccess(Object result) {
                Bundle bundle = (Bundle) result;
                ArrayList<ArtistContent> artists = bundle.getParcelableArrayList("artists");

                if (handler != null)
                    handler.onSuccess(artists);
            }
        });

        // Same arguments as getChannelArtists; only the remote method name differs.
        task.execute("radio_session_id", radioSessionId, "channel_id", channelId);
        return task;
    }

    public final ResolverTask getSimilarArtist(String artistId, final AlbumListWithTotalCountResultHandler handler) {

        ResolverTask task = new ResolverTask(getContext(), "artist.get_similar_artists", handler, new BundleResultHandler() {
            @Override
            @SuppressWarnings("unchecked")
            public void onSuccess(Object result) {
                Bundle bundle = (Bundle) result;
                // The reply is read as a list under "artists", not as a single artist.
                ArrayList<ArtistContent> artists = bundle.getParcelableArrayList("artists");

                if (handler != null)
                    handler.onSuccess(artists);
            }
        });

        task.execute("artist_id", artistId);
        return task;
    }
    
}
