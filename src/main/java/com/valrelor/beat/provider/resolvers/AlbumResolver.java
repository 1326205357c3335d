/*
 * Wraps each album-related remote call in a ResolverTask: every public method names a remote
 * method string and attaches an anonymous or separate BundleResultHandler that unpacks the
 * returned Bundle. It then starts the task with alternating key/value arguments and returns the
 * task to the caller. Depending on the call, the caller's handler receives a Pair of total count
 * and albums, a single AlbumContent, a String id, a count plus list, a crew list or a boolean. All
 * three factories build a new resolver, so resolvers share nothing but the context they are given.
 */
package com.valrelor.beat.provider.resolvers;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import com.valrelor.beat.provider.contents.AlbumContent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AlbumResolver extends BaseResolver {

    /**
     * Builds a fresh resolver on every call through the private constructor, then attaches the
     * context; nothing is cached, so two calls return different objects.
     */
    public static AlbumResolver i(Context context) {
        AlbumResolver resolver = new AlbumResolver();
        resolver.setContext(context);
        return resolver;
    }

    /**
     * Delegates to i, so despite the name it also returns a new resolver each time.
     */
    public static AlbumResolver getInstance(Context context) {
        return i(context);
    }

    private AlbumResolver() {}

    /**
     * Sends artist_id, type, page and per_page, and replies with a Pair of (total count, albums).
     */
    public final ResolverTask getAlbumsByArtistIdAndType(final String artistId, final String type, final int page, final int size, final AlbumListWithTotalCountResultHandler handler) {
        ResolverTask task = new ResolverTask(getContext(), "album.get_albums_by_artist_id_and_type", handler, new BundleResultHandler() {
            @Override
            @SuppressWarnings("unchecked")
            public void onSuccess(Object result) {
                Bundle bundle = (Bundle) result;
                ArrayList<AlbumContent> albums = bundle.getParcelableArrayList("albums");
                // Bundle.getInt yields 0 when "total_count" is absent, so a missing count reads as
                // zero rather than failing.
                int totalCount = bundle.getInt("total_count");


                if (handler != null) {
                    Pair<Integer, ArrayList<AlbumContent>> response = new Pair<Integer, ArrayList<AlbumContent>>(totalCount, albums);
                    handler.onSuccess(response);
                }
            }
        });

        // Keys and values alternate; page and size go out unchanged, e.g. page 2 and size 30 send
        // per_page 30.
        task.execute("artist_id", artistId, "type", type, "page", page, "per_page", size);
        return task;
    }


    public final ResolverTask getRecentArtistAlbum(final String artistId, final AlbumListWithTotalCountResultHandler handler) {
        ResolverTask task = new ResolverTask(getContext(), "album.get_recent_artist_album", handler, new BundleResultHandler() {

            @Override
            public void onSuccess(Object result) {
                Bundle bundle = (Bundle) result;
                // Only one album comes back, so the handler receives the AlbumContent itself
                // rather than a Pair, through the same handler type as the list calls.
                AlbumContent album = (AlbumContent) bundle.getParcelable("album");

                if (handler != null) {
                    handler.onSuccess(album);
                }
            }
        });

        task.execute("artist_id", artistId);
        return task;
    }

    /** The page size sent is always 20, whatever size is passed. **/
    public final ResolverTask getMyAlbums(final String userId, final int page, final int size, final AlbumListWithTotalCountResultHandler handler) {
        ResolverTask task = new ResolverTask(getContext(), "album.get_my_albums", handler, new BundleResultHandler() {

            @Override
            public void onSuccess(Object result) {
                Bundle bundle = (Bundle) result;
                ArrayList<AlbumContent> albums = bundle.getParcelableArrayList("albums");
                int totalCount = bundle.getInt("total_count");

                if (handler != null) {
                    Pair<Integer, ArrayList<AlbumContent>> response = new Pair<Integer, ArrayList<AlbumContent>>(totalCount, albums);
                    handler.onSuccess(response);
                }
            }
        });

        task.execute("user_id", userId, "page", page, "per_page", 20);
        return task;
    }

    public final ResolverTask getAlbumByAlbumId(final String albumId, final AlbumListWithTotalCountResultHandler handler) {
        // Fails fast before any task is built, so nothing is sent for a missing id.
        if (albumId == null) throw new NullPointerException("albumId is null");

        ResolverTask task = new ResolverTask(getContext(), "album.get_album_by_album_id", handler, new BundleResultHandler() {

            @Override
            public void onSuccess(Object result) {
                Bundle bundle = (Bundle) result;
                AlbumContent album = (AlbumContent) bundle.getParcelable("album");
                // The handler is called without a null check, so callers must pass a non-null one.
                handler.onSuccess(album);
            }
        });

        task.execute("album_id", albumId);
        return task;
    }

    public final ResolverTask getAlbumByMediaId(final String mediaId, final AlbumListWithTotalCountResultHandler handler) {
        ResolverTask task = new ResolverTask(getContext(), "album.get_album_by_media_id", handler, new BundleResultHandler() {

            @Override
            public void onSuccess(Object result) {
                Bundle bundle = (Bundle) result;
                AlbumContent album = (AlbumContent) bundle.getParcelable("album");

                if (handler != null) {
                    handler.onSuccess(album);
                }
            }
        });

        task.execute("media_id", mediaId);
        return task;
    }

    public final ResolverTask searchAlbums(String query, final int offset, final int limit, final AddRemoveTracksResultHandler handler) {
        ResolverTask task = new ResolverTask(getContext(), "album.search_albums", handler, new BundleResultHandler() {

            @Override
            @SuppressWarnings("unchecked")
            public void onSuccess(Object result) {
                Bundle bundle = (Bundle) result;
                // A null bundle, or one lacking "albums", is reported through onError instead of a
                // result, so the handler must be non-null on both paths.
                if (bundle == null || !bundle.containsKey("albums")) {
                    handler.onError(new Throwable("album.search_albums returns nothing.."));
                } else {
                    List<AlbumContent> albums = bundle.getParcelableArrayList("albums");
                    int totalCount = 0;
                    // The count prefers the server's "total_count" and otherwise falls back to the
                    // list size, e.g. 7 albums with no count give 7, and no count and no list give
                    // 0.
                    if (bundle.containsKey("total_count")) {
                        totalCount = bundle.getInt("total_count");
                    } else if (albums != null) {
                        totalCount = albums.size();
                    }

                    handler.onSuccess(totalCount, albums);
                }
            }
        });


        // Offset and limit go out unchanged as item positions, not as a page number.
        task.execute("query", query, "offset", offset, "limit", limit);
        return task;
    }

    public final ResolverTask guessAlbumIdByMediaId(final String mediaId, final AlbumListWithTotalCountResultHandler handler) {

        ResolverTask task = new ResolverTask(getContext(), "album.guess_album_id_by_media_id", handler, new BundleResultHandler() {

            @Override
            @SuppressWarnings("unchecked")
            public void onSuccess(Object result) {
                Bundle bundle = (Bundle) result;
                // getString yields null when "album_id" is missing, and that null is passed on to
                // the handler.
                String albumId = bundle.getString("album_id");

                if (handler != null)
                    handler.onSuccess(albumId);

            }
        });


        task.execute("media_id", mediaId);
        return task;
    }

    /**
     * Second factory that builds through the protected constructor; like i, it creates a new
     * resolver each time.
     */
    public static AlbumResolver newInstance(Context context) {
        return new AlbumResolver(context);
    }

    protected AlbumResolver(Context context) {
        this.setContext(context);
    }

    public ResolverTask getMembershipStatus(final String userId, final AlbumListWithTotalCountResultHandler handler) {
        // Unpacking of the crew reply is left to CrewListResultHandler, which gets this resolver
        // and the caller's handler.
        ResolverTask task = new ResolverTask(getContext(), "crew.get_membership_status", handler, new CrewListResultHandler(this, handler));

        task.execute("user_id", userId);
        return task;
    }

    public ResolverTask isApplicable(final AlbumListWithTotalCountResultHandler handler) {
        // The current date is read when the call is made, in the device's default time zone.
        final Calendar cal = Calendar.getInstance();
        ResolverTask task = new ResolverTask(getContext(), "crew.is_applicable", handler, new IsApplicableResultHandler(this, handler));

        // Calendar.MONTH is zero-based, so one is added: in March, cal.get returns 2 and "month"
        // is sent as 3.
        task.execute("year", cal.get(Calendar.YEAR), "month", cal.get(Calendar.MONTH) + 1);
        return task;
    }
}
