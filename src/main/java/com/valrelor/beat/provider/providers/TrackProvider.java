/*
 * Serves track data to callers through entry points that take and return a Bundle, and through
 * typed overloads behind them. It combines three sources: the local tracks table reached through
 * TrackTable, the device MediaStore reached through MediaProviderQuery, and remote services
 * (SyncService, MusicService, RightsService, MixService). Every remote future is awaited with
 * get(), so these calls block the calling thread. Remote tracks are written through
 * updateOrAddTrack, which settles the bought and starred flags, where 0 means not yet known, 1
 * means no and 2 means yes. MediaStore rows become table rows via
 * updateOrAddTrackByMediaStoreTrack, and matchLocalTracks links them to remote track ids by
 * merging rows.
 */
package com.valrelor.beat.provider.providers;

import com.valrelor.beat.helpers.TrackHelper;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Debug;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.api.BeatPager;
import com.valrelor.beat.api.MapperFactory;
import com.valrelor.beat.api.ModelWithMeta;
import com.valrelor.beat.api.model.Artist;
import com.valrelor.beat.api.model.LocalTrackMatchRequest;
import com.valrelor.beat.api.model.LocalTrackMatchResult;
import com.valrelor.beat.api.model.StarTrack;
import com.valrelor.beat.api.model.Track;
import com.valrelor.beat.api.model.TrackRights;
import com.valrelor.beat.api.services.MixService;
import com.valrelor.beat.api.services.MusicService;
import com.valrelor.beat.api.services.RightsService;
import com.valrelor.beat.api.services.SyncService;
import com.valrelor.beat.match.LocalTrack;
import com.valrelor.beat.match.MediaProviderQuery;
import com.valrelor.beat.net.error.HttpException;
import com.valrelor.beat.preference.BeatPreference;
import com.valrelor.beat.provider.contents.AlbumContent;
import com.valrelor.beat.provider.contents.ArtistContent;
import com.valrelor.beat.provider.contents.MixContent;
import com.valrelor.beat.provider.contents.MixTrackContent;
import com.valrelor.beat.provider.contents.TrackContent;
import com.valrelor.beat.provider.db.tables.ArtistTable;
import com.valrelor.beat.provider.db.tables.MixTable;
import com.valrelor.beat.provider.db.tables.TrackTable;
import com.valrelor.beat.provider.resolvers.UserResolver;
import com.valrelor.beat.rights.LocalTrackStorageManager;
import com.valrelor.beat.rights.model.StoredTrack;
import com.valrelor.beat.utils.AudioTagPeeker;
import com.valrelor.beat.utils.CollectionUtil;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;

/**
 * Extends BaseProvider, which supplies setContext, the context field, getContext and isLoggedIn,
 * since none of them is declared here. Apart from that context, an instance keeps no state of its
 * own. The only state shared between instances is the static column index in
 * MediaColumnIndexHolder.
 */
public class TrackProvider extends BaseProvider {
    private static final String TAG = "TrackProvider";

    /**
     * Values for the withAFP argument of matchLocalTracks. Any value other than AFP_NO makes each
     * server match request carry a fingerprint generated just before it is sent. AFP_SAVE_MODE
     * also stops sending further requests once SyncProvider.syncStartable reports true.
     */
    public static final int AFP_NO = 0;
    public static final int AFP_YES = 1;
    public static final int AFP_SAVE_MODE = 2;

    /**
     * Builds a new instance on every call instead of returning a shared one. This costs little
     * because the constructor only stores the context.
     */
    public static TrackProvider i(Context context) {
        return new TrackProvider(context);
    }

    public TrackProvider(Context context) {
        setContext(context);
    }

    /**
     * Reads "track_id" and delegates to the one-argument lookup. Any Throwable, including an
     * interrupted wait or a failed remote call, is logged and answered with "result" false and no
     * "track" key. On success "result" is true and the stored track is put under "track".
     */
    public Bundle getTrackByTrackId(final Bundle data) {
        String trackId = data.getString("track_id");
        Bundle ret = new Bundle();
        TrackContent track = null;
        try {
            track = getTrackByTrackId(trackId);
        } catch (Throwable e) {
            Log.e(TAG, "Error on getTrackByTrackId()", e);
            ret.putBoolean("result", false);
            return ret;
        }
        ret.putBoolean("result", true);
        ret.putParcelable("track", track);
        return ret;
    }

    /**
     * Same as the three-argument form with the network allowed and no forced refresh, so a stored
     * row is reused whenever one exists.
     */
    public TrackContent getTrackByTrackId(String trackId) throws ExecutionException, InterruptedException {
        return getTrackByTrackId(trackId, false, false);
    }

    /**
     * When logged in, the table is read first, and the server is asked only if the row is missing
     * or forceRefresh is set. The answer is written back with updateOrCreate, and the object that
     * write returns is the result. skipNetwork has no effect on this path: a missing row is always
     * fetched. When logged out, the table is never read. With skipNetwork the method returns null
     * at once; otherwise the track is fetched from MusicService and stored.
     */
    public TrackContent getTrackByTrackId(String trackId, boolean skipNetwork, boolean forceRefresh) throws ExecutionException, InterruptedException {
        TrackContent track = null;
        if (isLoggedIn()) {
            track = TrackTable.i().findByTrackId(trackId);
            if (forceRefresh || track == null) {
                Map<String, Object> res = null;
                // Ids for which TrackHelper.isCaptionTrack is true are never requested. They
                // get the placeholder below, as a null server answer does.
                if(!TrackHelper.isCaptionTrack(trackId)) {
                    // Blocks until SyncService answers. An ExecutionException or
                    // InterruptedException leaves this method unchanged, so callers such as
                    // updateTrackMatch must catch both.
                    res = new SyncService(this.context).getTrack(trackId).get();

                }
                // A null answer is replaced by a placeholder that keeps the requested id, so a row
                // can still be created for it. The placeholder has duration -1, empty strings for
                // album, artist and audio fields, a white dominant color and empty name lists.
                // Bought and starred are set to 1, meaning not bought and not starred, rather than
                // 0, which updateOrAddTrack would treat as unknown.
                if(res == null) {
                    res = new HashMap<String, Object>();
                    res.put("track_id", trackId);
                    res.put("number", 0);
                    res.put("duration", -1);
                    res.put("album_id", "");
                    res.put("album_name", "");
                    res.put("album_art_url", "");
                    res.put("blurred_album_art_url", "");
                    res.put("dominant_color", "#ffffff");
                    res.put("available", true);
                    res.put("artist_id", "");
                    res.put("artist_name", "");
                    res.put("cover_artist_names", new ArrayList<String>());
                    res.put("featuring_artist_names", new ArrayList<String>());
                    res.put("credit_names", new ArrayList<String>());
                    res.put("audio_url", "");
                    res.put("lyrics", null);
                    res.put("bought", 1);
                    res.put("bought_at", null);
                    res.put("starred", 1);
                    res.put("starred_at", null);
                }
                track = TrackTable.i().updateOrCreate(new TrackContent(res));
            }
        } else {
            if(skipNetwork) {
                return null;
            }
            // Logged-out lookups ignore forceRefresh and any stored row. Each call goes to
            // MusicService and overwrites the stored row with the fresh data.
            Track t = new MusicService(this.context).getTrack(trackId).get();

            track = TrackTable.i().updateOrCreate(new TrackContent(t));
        }
        return track;
    }

    /**
     * Always answers "result" true. A media id with no MediaStore row gives a null "track". A
     * media id that is not a decimal number makes Long.parseLong throw NumberFormatException out
     * of this method.
     */
    public Bundle getTrackByMediaId(Bundle props) {
        String mediaId = props.getString("media_id");

        Bundle result = new Bundle();
        TrackContent track = getTrackByMediaId(mediaId);
        result.putBoolean("result", true);
        result.putParcelable("track", track);

        return result;
    }

    /**
     * Opens the MediaStore cursor for this single id and converts only its first row through
     * getTrackByCursor. The cursor is closed whether or not a row was found, and the result is
     * null when none was.
     */
    public TrackContent getTrackByMediaId(String mediaId) {
        TrackContent track = null;

        MediaProviderQuery provider = new MediaProviderQuery(this.context);
        Cursor ltc = provider.getTrackCursor(Long.parseLong(mediaId));
        if(ltc.moveToFirst()) {
            track = getTrackByCursor(ltc);
        }
        ltc.close();
        return track;
    }

    /**
     * The cursor must already be positioned on a row. The _ID of that row is looked up in the
     * table first, and an existing row is returned as stored. Only when there is none is the row
     * built from the cursor and stored, with inserted set to true so the same table lookup is not
     * repeated.
     */
    public TrackContent getTrackByCursor(Cursor c) {
        // The index is taken from the first cursor that reaches this check and is reused for every
        // later cursor. Every cursor passed here must therefore place _ID at the same column
        // position.
        if (MediaColumnIndexHolder.colMediaId == -1) { // not yet initialized
            MediaColumnIndexHolder.colMediaId = c.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
        }

        String mediaId = Long.toString(c.getLong(MediaColumnIndexHolder.colMediaId));
        TrackContent track = TrackTable.i().findByMediaId(mediaId);

        if(track == null) {
            track = updateOrAddTrackByMediaStoreTrack(c, true);
        }
        return track;
    }

    /**
     * Calls getTrackByMediaId once per id, in input order. The result lines up with the input by
     * position and holds null wherever a media id has no MediaStore row.
     */
    public List<TrackContent> getTracksByMediaIds(List<String> mediaIds) {
        List<TrackContent> tracks = new ArrayList<TrackContent>();
        for(String mediaId : mediaIds) {
            tracks.add(getTrackByMediaId(mediaId));
        }
        return tracks;
    }

    /**
     * Does the same work as updateTrackMatch but discards the merged track. It answers "result"
     * true even when nothing was merged.
     */
    public Bundle setTrackDownloaded(final Bundle data) {
        String trackId = data.getString("track_id");
        String mediaId = data.getString("media_id");
        Bundle result = new Bundle();
        updateTrackMatch(trackId, mediaId);
        result.putBoolean("result", true);
        return result;
    }

    /**
     * "track" is null when no merge happened, for example when either id was not found, while
     * "result" is still true.
     */
    public Bundle updateTrackMatch(final Bundle data) {
        String trackId = data.getString("track_id");
        String mediaId = data.getString("media_id");
        Bundle result = new Bundle();
        TrackContent track = updateTrackMatch(trackId, mediaId);
        result.putBoolean("result", true);
        result.putParcelable("track", track);
        return result;
    }

    /**
     * Links a remote track id to a local media id. The remote track is fetched, and a failed fetch
     * is only logged and leaves it null. The local track is built from MediaStore. When both exist
     * as different rows, the local data is folded into the remote row and the local row is
     * deleted. The method returns null when either side is missing, or when both already share one
     * row, as after an earlier call with the same pair.
     */
    public TrackContent updateTrackMatch(String trackId, String mediaId) {
        TrackContent remoteTrack = null;
        try {
            remoteTrack = getTrackByTrackId(trackId);
        } catch (ExecutionException e) {
            Log.e(TAG, "Error on getTrackByTrackId()", e);
        } catch (InterruptedException e) {
            Log.e(TAG, "Error on getTrackByTrackId()", e);
        }
        TrackContent localTrack = getTrackByMediaId(mediaId);

        TrackContent resultTrack = null;
        if(remoteTrack != null && localTrack != null && (remoteTrack.getRowId() != localTrack.getRowId())) {
            // update remote track with local track's data(mediaId). delete local track's row from DB.
            resultTrack = mergeTracks(remoteTrack, localTrack);
        }
        return resultTrack;
    }

    /**
     * Applies every later argument onto the first with TrackContent.update, in argument order, so
     * the last argument's values win. Each later track whose row id is above 0 has that row
     * deleted; then the first track is saved with update and the stored result is returned.
     * Example: mergeTracks(a, b), with b at row 7, applies b onto a, deletes row 7 and updates a's
     * row. With no arguments the result is null. Callers must not pass two objects for the same
     * row, or that row is deleted before the update.
     */
    public TrackContent mergeTracks(TrackContent... tracks) {
        TrackContent track = null;
        if(tracks.length > 0) {
            track = tracks[0];
            long rowId = 0l;
            for (int i = 1; i < tracks.length; i++) {
                TrackContent t = tracks[i];
                track.update(t);
                if(t.getRowId() > 0l) {
                    rowId = t.getRowId();
                    TrackTable.i().getDB(true).delete("tracks", "_id = " + rowId, null);
                }
            }
            track = TrackTable.i().update(track);
        }
        return track;
    }

    /**
     * Answers "result" true in every case, including when no row carries the media id. Whether
     * getId() is null is the only thing that separates a row that exists just because of a file
     * from a row that also stands for a remote track.
     */
    public Bundle setLocalTrackGone(final Bundle data) {
        String mediaId = data.getString("media_id");
        Bundle result = new Bundle();
        TrackContent track = TrackTable.i().findByMediaId(mediaId);

        if(track != null) {
            if(track.getId() == null) {
                // 로컬에만 저장된 트랙의 경우 로컬 DB에서 삭제
                TrackTable.i().deleteByMediaId(mediaId);
            } else {
                // 로컬에 저장된 파일의 정보 삭제
                track.setMediaId(null);
                track.setAudioFilepath(null);
                track.setAlbumMediaId(null);
                track.setArtistMediaId(null);
                track.setAddedAt(null);

                TrackTable.i().update(track);
            }
        }

        result.putBoolean("result", true);
        return result;
    }

    /**
     * "result" is false only when the typed getTracks returns null, which happens when fetching
     * the missing ids from SyncService fails or is interrupted.
     */
    public Bundle getTracks(final Bundle data) {
        List<String> trackIds = data.getStringArrayList("track_ids");
        Bundle ret = new Bundle();

        List<TrackContent> tracks = getTracks(trackIds);
        if(tracks == null) {
            ret.putBoolean("result", false);
        } else {
            ret.putBoolean("result", true);
            ret.putParcelableArrayList("tracks", (ArrayList<TrackContent>) tracks);
        }
        return ret;
    }

    public List<TrackContent> getTracks(List<String> trackIds) {
        return getTracks(trackIds, false);
    }

    /**
     * Returns the tracks for the given ids, sorted in the order of trackIds. Without forceRefresh,
     * rows already in the table are reused, and only the ids absent from them are fetched from
     * SyncService in one batch call. With forceRefresh, every id is fetched. Fetched maps are
     * stored through updateOrCreate. A failed or interrupted batch call returns null. Ids that the
     * server leaves out are simply absent, so the list can be shorter than the input.
     */
    public List<TrackContent> getTracks(final List<String> trackIds, boolean forceRefresh) {
        final List<TrackContent> tracks;
        // An empty id list returns a new empty list without touching the table or the network.
        if (trackIds.size() == 0) {
            tracks = new ArrayList<TrackContent>();
        } else {
            List<String> trackIdsInDB;
            if(!forceRefresh){
                tracks = TrackTable.i().findByTrackIds(trackIds);
                trackIdsInDB = new ArrayList<String>(tracks.size());
                for (TrackContent track : tracks) {
                    trackIdsInDB.add(track.getId());
                }
            } else {
                tracks = new ArrayList<TrackContent>();
                trackIdsInDB = new ArrayList<String>();
            }

            List<String> missedTrackIds = new ArrayList<String>();
            for (String trackId : trackIds) {
                // Duplicate ids are handled together: a missing id listed twice is added to
                // missedTrackIds twice, and a stored id listed twice is reused once.
                if (trackIdsInDB.indexOf(trackId) < 0) {
                    missedTrackIds.add(trackId);
                }
            }

            if (missedTrackIds.size() > 0) {
                List<Map<String, Object>> hashes = null;
                try {
                    hashes = new SyncService(this.context).getTracks(missedTrackIds).get();
                }  catch (InterruptedException e) {
                    Log.e(TAG, "Error on MusicService#getTrackByTrackId", e);
                    return null;
                } catch (ExecutionException e) {
                    Log.e(TAG, "Error on MusicService#getTrackByTrackId", e);
                    return null;
                }
                // A null or empty server answer keeps only the stored tracks, so the unknown ids
                // drop out of the result without making the call fail.
                if (hashes != null && hashes.size() > 0) {
                    for (Map<String, Object> hash : hashes) {
                        TrackContent track = new TrackContent(hash);
                        tracks.add(TrackTable.i().updateOrCreate(new TrackContent(hash)));
                    }
                }
            }
            // Sorts by the first position of each id in trackIds. Example: trackIds [b, a, c] and
            // tracks [a, c, b] give keys 1, 2 and 0, so the result is [b, a, c]. A track whose id
            // is not in trackIds gets -1 and sorts first. The keys lie between -1 and the list
            // size, so the subtraction cannot overflow.
            Collections.sort(tracks, new Comparator<TrackContent>() {
                @Override
                public int compare(TrackContent t1, TrackContent t2) {
                    return trackIds.indexOf(t1.getId()) - trackIds.indexOf(t2.getId());
                }

            });
        }
        return tracks;
    }

    /**
     * Missing "offset" or "limit" keys read as 0. The sort order always comes from the stored
     * preference, never from the Bundle.
     */
    public Bundle getLocalTracks(Bundle data) {
        int offset = data.getInt("offset");
        int limit = data.getInt("limit");
        String order = BeatPreference.getLocalTracksOrder(this.context);
        List<TrackContent> tracks = getLocalTracks(offset, limit, order);
        Bundle result = new Bundle();
        result.putBoolean("result", true);
        result.putParcelableArrayList("tracks", (ArrayList<TrackContent>) tracks);
        return result;
    }

    /**
     * Walks the MediaStore track cursor, opened from offset 0 with limit -1, in the given order
     * and counts rows until the matching _ID. The result is the zero-based position of that track,
     * or -1 when it is not found. Example: if the id sits on the third row, offset has been
     * increased twice and 2 is returned. Rows with a null _ID are not compared but still count
     * toward the position.
     */
    public int getLocalTrackPositionByMediaId(long mediaId, String order) {
        boolean found = false;
        int offset = 0;
        MediaProviderQuery provider = new MediaProviderQuery(this.context);
        Cursor c = provider.getAllTracksCursor(offset, -1, order);
        while (c.moveToNext()) {
            if ( MediaColumnIndexHolder.colMediaId == -1 ) { // not yet initialized
                MediaColumnIndexHolder.colMediaId = c.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
            }

            if(!c.isNull(MediaColumnIndexHolder.colMediaId)) {
                long tmpMediaId = c.getLong(MediaColumnIndexHolder.colMediaId);
                if(tmpMediaId == mediaId) {
                    found = true;
                    break;
                }
            }
            offset++;
        }
        c.close();
        if(!found) {
            offset = -1;
        }
        return offset;
    }

    public List<TrackContent> getLocalTracks(int offset, int limit) {
        String order = BeatPreference.getLocalTracksOrder(this.context);
        return getLocalTracks(offset, limit, order);
    }

    /**
     * Builds one TrackContent per MediaStore row in the requested window and skips rows whose _ID
     * is null. Each row goes through getTrackByCursor, so rows already in the table are reused and
     * new ones are inserted while the list is built.
     */
    public List<TrackContent> getLocalTracks(int offset, int limit, String order) {
        List<TrackContent> tracks = new ArrayList<TrackContent>();
        
        MediaProviderQuery provider = new MediaProviderQuery(this.context);
        Cursor c = provider.getAllTracksCursor(offset, limit, order);

        while (c.moveToNext()) {
            if ( MediaColumnIndexHolder.colMediaId == -1 ) { // not yet initialized
                MediaColumnIndexHolder.colMediaId = c.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
            }
            if(c.isNull(MediaColumnIndexHolder.colMediaId)) continue;

            tracks.add(getTrackByCursor(c));
        }
        c.close();

        return tracks;
    }

    /**
     * Finds the row whose _ID equals "cur_id" in the full list, in the preferred order, and
     * returns its neighbour: the next row when next is true, the previous one otherwise. If there
     * is no neighbour, or if cur_id is not in the list, the search wraps to the first or last row.
     * Example: in a list of three tracks, asking for next from the third returns the first.
     * "result" is false when "cur_id" is absent or MediaStore has no tracks.
     */
    private Bundle getLocalTrackNavigate(Bundle data, boolean next) {
        Bundle result = new Bundle();
        // Defaults to -1, so a missing key is rejected before any query runs.
        long curId = data.getLong("cur_id", -1l);

        if(curId == -1l) {
            result.putBoolean("result", false);
            return result;
        }

        TrackContent track = null;
        MediaProviderQuery provider = MediaProviderQuery.getQuery();
        String order = BeatPreference.getLocalTracksOrder(this.context);
        Cursor c = provider.getAllTracksCursor(null, order);
        int columnId = c.getColumnIndex(MediaStore.Audio.Media._ID);
        long _id = 0;
        while (c.moveToNext()) {
            _id = c.getLong(columnId);

            if(_id != curId) {
                continue;
            } else {
                // moveToNext and moveToPrevious move the same cursor the loop uses. The break
                // right after them is needed, since carrying on with the loop would compare the
                // wrong rows.
                if(next) {
                    if(c.moveToNext()) {
                        track = updateOrAddTrackByMediaStoreTrack(c);
                    }
                } else {
                    if(c.moveToPrevious()) {
                        track = updateOrAddTrackByMediaStoreTrack(c);
                    };
                }
                break;
            }
        }
        if(track == null) {
            // wrap around to the other end of the list
            if(next) {
                if(c.moveToFirst()) {
                    track = updateOrAddTrackByMediaStoreTrack(c);
                }
            }  else {
                if(c.moveToLast()) {
                    track = updateOrAddTrackByMediaStoreTrack(c);
                }
            }
        }
        c.close();
        if(track == null) {
            Log.e(TAG, "No local tracks at all");
            result.putBoolean("result", false);
            return result;
        } else {
            result.putBoolean("result", true);
            result.putParcelable("track", track);
            return result;
        }
    }

    public Bundle getPreviousLocalTrack(Bundle data) {
        return getLocalTrackNavigate(data, false);
    }

    public Bundle getNextLocalTrack(Bundle data) {
        return getLocalTrackNavigate(data, true);
    }

    /**
     * Reads table rows that carry both a media id and a remote track id, that is, local files
     * already linked to a remote track. With a positive limit the SQL limit text is "offset,
     * limit". For example, offset 20 and limit 10 give "20, 10", which SQLite reads as skip 20
     * rows and return 10.
     */
    public Bundle getMatchedTracks(Bundle data) {
        int offset = data.getInt("offset");
        int limit = data.getInt("limit");

        Bundle result = new Bundle();
        TrackTable table = TrackTable.i();
        String sLimit = "";
        if(limit > 0) {
            sLimit = ", " + limit;
        }
        Cursor cursor = table.getDB(false).query("tracks", table.getColumnNames(),
                "media_id IS NOT NULL AND track_id IS NOT NULL", null, null, null, null, offset + sLimit);
        List<TrackContent> tracks = table.cursorToTrackList(cursor);
        cursor.close();
        result.putBoolean("result", true);
        result.putParcelableArrayList("tracks", (ArrayList<TrackContent>) tracks);
        return result;
    }

    public Bundle matchAndGetTracksByMediaIds(Bundle data) {
        List<String> mediaIds = data.getStringArrayList("media_ids");
        int withAFP = data.getInt("with_afp");
        Bundle result = new Bundle();
        List<TrackContent> tracks = matchAndGetTracksByMediaIds(mediaIds, withAFP);
        result.putBoolean("result", true);
        result.putParcelableArrayList("tracks", (ArrayList<TrackContent>) tracks);
        return result;
    }

    /**
     * Turns the media ids into tracks with getTracksByMediaIds, then runs matchLocalTracks on
     * them. The result keeps the input order, with matched entries replaced by merged tracks. An
     * empty id list returns at once, without touching MediaStore or the network.
     */
    public List<TrackContent> matchAndGetTracksByMediaIds(List<String> mediaIds, int withAFP) {
        List<TrackContent> tracks;
        if (mediaIds.size() == 0) {
            tracks = new ArrayList<TrackContent>();
        } else {
            tracks = getTracksByMediaIds(mediaIds);
            tracks = matchLocalTracks(tracks, withAFP);
        }
        return tracks;
    }

    public List<TrackContent> matchLocalTracks(List<TrackContent> tracks, int withAFP) {
        return matchLocalTracks(tracks, withAFP, null, null);
    }
    /**
     * Tries three routes, cheapest first, to link each unmatched local track to a remote track id.
     * The first is a StoredTrack kept by LocalTrackStorageManager for its media id. The second is
     * an id read from the audio file's tags by AudioTagPeeker. The last is a match request sent to
     * the server. Hits from the first two routes are fetched together and merged into the list in
     * place; server results are applied one by one. The list passed in is modified and returned as
     * the result. progressHandler is stepped once per track matched by the first two routes and
     * once per server result.
     */
    public List<TrackContent> matchLocalTracks(List<TrackContent> tracks, int withAFP, SyncProvider.ProgressHandler progressHandler, Executor executor) {
        /*
         * Local tracks
         */
        Map<String, Pair<Integer, TrackContent>> tracksMap = new HashMap<String, Pair<Integer, TrackContent>>(tracks.size());
        // Maps each media id to the track and its index in the list, so that merged results can be
        // written back to the same slot. Tracks without a media id are logged and left out of the
        // map.
        for (int i = 0; i < tracks.size(); i++) {
            TrackContent t = tracks.get(i);
            if(t.getMediaId() == null) {
                Log.e(TAG, String.format("Local track has not media id: %s, %s", t.getName(), t.getCoverArtistNames()));
                continue;
            }
            tracksMap.put(t.getMediaId(), new Pair<Integer, TrackContent>(Integer.valueOf(i), t));
        }

        /*
         * Match local tracks
         */
        final List<LocalTrackMatchRequest> requests = new ArrayList<LocalTrackMatchRequest>(tracks.size());
        // Keyed by remote id. If two local files resolve to the same remote id, only the later
        // media id is kept.
        final Map<String, String> remoteTrackIds = new HashMap<String, String>(tracks.size()); // trackId, mediaId
        // A single peeker serves every file. Its trackId field is read right after each successful
        // peek, so at that moment it holds the current file's id.
        AudioTagPeeker id3 = new AudioTagPeeker();
        id3.focusTrackId = true;
        for (int i = 0; i < tracks.size(); i++) {
            TrackContent track = tracks.get(i);
            // Tracks that are already matched skip all three routes. They are neither merged nor
            // counted in progress.
            boolean matched = track.isMatched();
            if(track.getMediaId() == null) {
                // Tracks without a media id were only logged in the first loop, but reaching here
                // with one throws AssertionError. Callers must therefore pass only tracks that
                // have a media id.
                throw new AssertionError();
            }
            // First route: a StoredTrack for this media id with a non-null trackId counts as a
            // match. The triple negation reads the same as !matched.
            if (!!!matched) {
                StoredTrack st = null;
                // A media id that is not decimal makes Long.parseLong throw, which ends the whole
                // call.
                st = LocalTrackStorageManager.getInstance().findByLocalId(Long.parseLong(track.getMediaId()));
                if (st != null && st.trackId != null) {
                    remoteTrackIds.put(st.trackId, track.getMediaId());
                    matched = true;
                    if (progressHandler != null) {
                        progressHandler.step(1);
                    }
                    Log.i(TAG, String.format("Track matched(StoredTrack) - %s, %s, %s", track.getName(), track.getCoverArtistNames(), st.trackId));
                }
            }
            // Second route, used only when the first failed and the track has a file path. An
            // IOException while reading tags is printed and treated as no tag. A null or empty id
            // in the tags also counts as no match.
            if(!matched) {
                String filepath = track.getAudioFilepath();
                if(filepath != null) {
                    boolean peeked = false;
                    try {
                        peeked = id3.peek(new File(filepath));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if(peeked) {
                        String ufid = id3.trackId;
                        if(!TextUtils.isEmpty(ufid)) {
                            remoteTrackIds.put(ufid, track.getMediaId());
                            matched = true;
                            if (progressHandler != null) {
                                progressHandler.step(1);
                            }
                            Log.i(TAG, String.format("Track matched(id in ID3Tag) - %s, %s, %s", track.getName(), track.getCoverArtistNames(), ufid));
                        }
                    }
                }
            }

            // Last route: a request keyed by media id that carries title, album and artist. The
            // track itself is attached, so the fingerprint is computed only at send time and only
            // if withAFP asks for one. The map entry is rewritten with the same index, and the
            // result loop uses it to find the track again.
            if(!matched) {
                LocalTrackMatchRequest ltmr = new LocalTrackMatchRequest();
                ltmr.setRequestId(track.getMediaId());
                ltmr.setDelayedFingerprintTrack(track); // lazy fingerprint generation
                ltmr.setTitle(track.getName());
                ltmr.setAlbum(track.getAlbumName());
                ltmr.setArtist(track.getArtistName());
                requests.add(ltmr);
                tracksMap.put(track.getMediaId(), new Pair<Integer, TrackContent>(Integer.valueOf(i), track));
            }
        }

        // check local tracks match
        if(remoteTrackIds.size() > 0) {
            // Fetches every id found by the first two routes in one call, with forceRefresh so the
            // table is bypassed. Each returned track is traced back from its remote id to a media
            // id and then to a list index, which decides the slot that receives the merged track.
            // A remote id the server does not return leaves its local track unmerged.
            List<TrackContent> remoteTracks =
                    TrackProvider.i(context).getTracks(new ArrayList<String>(remoteTrackIds.keySet()), true);
            for (TrackContent remoteTrack : remoteTracks) {
                String mediaId = remoteTrackIds.get(remoteTrack.getId());
                Pair<Integer, TrackContent> pTrack = tracksMap.get(mediaId);
                if (pTrack != null) {
                    int idx = pTrack.first.intValue();
                    TrackContent localTrack = tracks.get(idx);
                    // The local track comes first, so the remote values are applied onto it and
                    // the remote row, if stored, is deleted. The local row survives and now
                    // carries the remote data.
                    tracks.set(idx, mergeTracks(localTrack, remoteTrack));
                }
            }
        }

        // request match
        if (requests.size() > 0) {
            // All server results are collected before any is applied.
            final List<LocalTrackMatchResult> matches = Collections.synchronizedList(new ArrayList<LocalTrackMatchResult>(requests.size()));

            // Each request is sent on its own in a one-element list. A failing request loses only
            // its own result: the failure is logged and the loop moves on to the next request.
            for (LocalTrackMatchRequest req : requests) {
                List<LocalTrackMatchResult> res = null;

                try {
                    // Generating the fingerprint here, right before sending, means tracks matched
                    // by the earlier routes never pay for it.
                    if (withAFP != AFP_NO) {
                        String fingerPrint = req.getDelayedFingerprintTrack().generateFingerprint();
                        req.setFingerPrint(fingerPrint);
                    }
                    List<LocalTrackMatchRequest> reqs = new ArrayList<LocalTrackMatchRequest>(1);
                    reqs.add(req);
                    res = new MusicService(this.context).matchLocalTracks(reqs).get();
                    if (res == null) {
                        Log.e(TAG, "Error on MusicService#matchLocalTracks() returns null");
                    }
                } catch (InterruptedException e) {
                    Log.e(TAG, "Error on MusicService#matchLocalTracks()", e);
                } catch(ExecutionException e) {
                    Throwable cause = e.getCause();
                    // An HttpException cause is logged by its message only; any other cause is
                    // logged with its stack trace.
                    if(cause instanceof HttpException) {
                        Log.e(TAG, "Error on MusicService#matchLocalTracks(): " + cause.getMessage());
                    } else {
                        Log.e(TAG, "Error on MusicService#matchLocalTracks()", cause);
                    }
                }
                if(res != null) {
                    matches.addAll(res);
                }

                // In AFP_SAVE_MODE the loop stops after the current request once
                // SyncProvider.syncStartable reports true. Requests not yet sent get no result,
                // and their tracks stay unmatched in the returned list.
                if(withAFP == AFP_SAVE_MODE && SyncProvider.syncStartable(context)) {
                    break;
                }
            }
            
            int countMatch = 0;
            int countUnmatch = 0;
            // Applies each result by its request id, which is the media id. A non-null track id
            // copies the server's track properties onto the local track, deletes every row already
            // holding that track id, and saves the local row. The table ends up with one row for
            // that remote track: the local one. pTrack.second is the same object that sits in the
            // list, so the returned list shows the update as well.
            for (LocalTrackMatchResult match: matches) {
                String trackId = match.getTrackId();
                String mediaId = match.getRequestId();

                final Pair<Integer, TrackContent> pTrack = tracksMap.get(mediaId);
                if (pTrack == null) {
                    // Skips a result whose request id does not belong to any request sent here.
                    Log.w(TAG, "매칭결과로 요청하지 않은 트랙이 반환되었다. 헐!");
                    continue;
                }
                TrackContent localTrack = pTrack.second;
                Map<String, Object> matchedTrack = match.getTrackProperty();
                if (trackId != null) {
                    TrackContent remoteTrack = new TrackContent(matchedTrack);
                    localTrack.update(remoteTrack);

                    TrackTable.i().deleteByTrackId(trackId);
                    TrackTable.i().update(localTrack);

                    // Writing the matched id into the file's tags lets the second route match this
                    // file next time without asking the server. Any failure is only logged.
                    try {
                        AudioTagPeeker.writeTrackId(localTrack.getAudioFilepath(), trackId);
                    } catch (Exception e) {
                        Log.e("beat.audio", "Unable to write UFID:BEAT for " + localTrack.getAudioFilepath(), e);
                    }
                    Log.i(TAG, String.format("Track matched(server) - %s, %s, %s, %s", localTrack.getName(), localTrack.getCoverArtistNames(), localTrack.getId(), localTrack.getMediaId()));
                    countMatch++;
                } else {
                    Log.e(TAG, String.format("Local track not matched: %s, %s, %s", localTrack.getName(), localTrack.getCoverArtistNames(), localTrack.getMediaId()));
                    countUnmatch++;
                }
                if (progressHandler != null) {
                    progressHandler.step(1);
                }
            }
            new StringBuilder("Matched: ").append(countMatch).append(", Unmatched: ").append(countUnmatch);
        }

        return tracks;
    }

    /**
     * Recent tracks are stored through updateOrAddTracks with no starred or bought dates known.
     * When logged in, that call asks the server for both, once for the whole batch.
     */
    public Bundle getPlayedTracks(Bundle data) {
        int offset = data.getInt("offset");
        int limit = data.getInt("limit");

        List<Track> ts;
        Bundle result = new Bundle();
        try {
            ts = new MusicService(this.context).getRecentListenedTracks(offset, limit).get();
        } catch (InterruptedException e) {
            Log.e(TAG, "Error on MusicService#getRecentListenedTracks", e);
            result.putBoolean("result", false);
            return result;
        } catch (ExecutionException e) {
            Log.e(TAG, "Error on MusicService#getRecentListenedTracks", e);
            result.putBoolean("result", false);
            return result;
        }

        if (ts == null) {
            Log.e(TAG, "Error on MusicService#getRecentListenedTracks - return null");
            result.putBoolean("result", false);
        }
        else {
            List<TrackContent> tracks = updateOrAddTracks(ts);
            result.putBoolean("result", true);
            result.putParcelableArrayList("tracks", (ArrayList<TrackContent>) tracks);
        }

        return result;
    }

    /**
     * Fetches one page of starred entries for the user and copies "total_size" from the response
     * meta into "total_count" when present. The ids are then resolved through getTracks, which
     * reuses stored rows and fetches only the rest. The returned tracks follow the order in which
     * the server listed the stars.
     */
    public Bundle getStarredTracksByUserId(Bundle data) {
        String userId = data.getString("user_id");
        int page = data.getInt("page");
        Bundle result = new Bundle();
        List<StarTrack> starTracks = null;

        try {
            ModelWithMeta<List<StarTrack>> response = new MusicService(this.context).getStarredTracks(userId, page, true).get();
            starTracks = response.result;
            if(response.meta != null && response.meta.containsKey("total_size")) {
                result.putInt("total_count", response.meta.getInt("total_size"));
            }
        } catch (InterruptedException e) {
            result.putBoolean("result", false);
            return result;
        } catch (ExecutionException e) {
            result.putBoolean("result", false);
            return result;
        }
        final List<String> trackIds = new ArrayList<String>();
        for(StarTrack s : starTracks) {
            trackIds.add(s.getTrackId());
        }
        List<TrackContent> tracks = getTracks(trackIds);

        if(tracks == null) {
            result.putBoolean("result", false);
        } else {
            result.putBoolean("result", true);
            result.putParcelableArrayList("tracks", (ArrayList<TrackContent>) tracks);
        }
        return result;
    }

    /**
     * Same flow as getStarredTracksByUserId, but the page is filtered by year and month and uses
     * an explicit per-page size.
     */
    public Bundle getStarredTracksMonthly(Bundle data) {
        int year = data.getInt("year");
        int month = data.getInt("month");
        int page = data.getInt("page");
        int perPage = data.getInt("per_page");
        Bundle result = new Bundle();
        List<StarTrack> starTracks = null;

        try {
            ModelWithMeta<List<StarTrack>> response = new MusicService(this.context).getStarredTracksMonthly(year, month, page, perPage).get();
            starTracks = response.result;
            if(response.meta != null && response.meta.containsKey("total_size")) {
                result.putInt("total_count", response.meta.getInt("total_size"));
            }
        } catch (InterruptedException e) {
            result.putBoolean("result", false);
            return result;
        } catch (ExecutionException e) {
            result.putBoolean("result", false);
            return result;
        }
        final List<String> trackIds = new ArrayList<String>();
        for(StarTrack s : starTracks) {
            trackIds.add(s.getTrackId());
        }
        List<TrackContent> tracks = getTracks(trackIds);
        if(tracks == null) {
            result.putBoolean("result", false);
        } else {
            result.putBoolean("result", true);
            result.putParcelableArrayList("tracks", (ArrayList<TrackContent>) tracks);
        }
        return result;
    }

    /**
     * Reads only the table, with no network: rows with starred = 2, newest star first, with
     * added_at breaking ties. A negative limit is replaced by TrackTable's track count, so the
     * window covers every row from the offset on.
     */
    public Bundle getStarredTracks(Bundle data) {
        int offset = data.getInt("offset");
        int limit = data.getInt("limit");

        Bundle result = new Bundle();
        TrackTable tableTrack = TrackTable.i();
        if(limit < 0) {
            limit = tableTrack.getTrackCount();
        }
        Cursor c = tableTrack.getDB(false).query("tracks", tableTrack.getColumnNames(), "starred = 2",
                null, null, null, "starred_at DESC, added_at DESC", offset + ", " + limit);
        List<TrackContent> starredTracks = tableTrack.cursorToTrackList(c);
        c.close();

        if(starredTracks == null) {
            result.putBoolean("result", false);
        } else {
            result.putBoolean("result", true);
            result.putParcelableArrayList("tracks", (ArrayList<TrackContent>) starredTracks);
        }
        return result;
    }
    
    /**
     * Returns -1 when the request fails or is interrupted. Both exceptions are caught without
     * logging.
     */
    public int getStarredTracksCountFromServer(String userId) {
        int count = -1;
        try {
            count = new MusicService(this.context).getStarredTracksCount(userId).get();
        } catch (InterruptedException e) {
        } catch (ExecutionException e) {
        }
        return count;
    }

    /**
     * Uses the mix's stored track rows when their number equals the mix's track count, and then
     * needs no network. Otherwise it fetches the mix's starred tracks from MixService and stores
     * them through updateOrAddStarTracks. "result" is false when the mix is not in the table or
     * the fetch fails or returns null.
     */
    public Bundle getStarredTracksByMixId(Bundle data) {
        String mixId = data.getString("mix_id");
        Bundle result = new Bundle();
        MixContent mix = MixTable.i().findById(mixId);
        if(mix == null) {
            result.putBoolean("result", false);
            return result;
        }

        List<TrackContent> allTracks = TrackTable.i().findByMixId(mixId);
        if(allTracks.size() == mix.getTracksCount()) {
            result.putBoolean("result", true);
            result.putParcelableArrayList("tracks", (ArrayList<TrackContent>) allTracks);
            return result;
        }


        List<StarTrack> sts;
        try {
            sts = new MixService(this.context).getStarredMixTracks(mixId).get();
        } catch (InterruptedException e) {
            Log.e(TAG, "Error on MixService#getStarredMixTracks", e);
            result.putBoolean("result", false);
            return result;
        } catch (ExecutionException e) {
            Log.e(TAG, "Error on MixService#getStarredMixTracks", e);
            result.putBoolean("result", false);
            return result;
        }

        if (sts == null) {
            Log.e(TAG, "Error on MixService#getStarredMixTracks - return null");
            result.putBoolean("result", false);
            return result;
        }

        List<TrackContent> tracks = updateOrAddStarTracks(sts, null);

        result.putBoolean("result", true);
        result.putParcelableArrayList("tracks", (ArrayList<TrackContent>) tracks);
        return result;
    }

    public Bundle getBoughtTracks(Bundle data) {
        // get at server api
            // save at DB
            // return TrackContent objects
        // load from DB
        // return TrackContent objects

        int offset = data.getInt("offset");
        int limit = data.getInt("limit");

        Bundle result = new Bundle();
        // The server is tried first. A failed or interrupted request leaves ts null, and the
        // method falls back to table rows with bought = 2, newest purchase first. The caller gets
        // "result" true on either path.
        List<TrackRights> ts = null;
        try {
            ts = (List<TrackRights>) new RightsService(this.context).getRights(true, new BeatPager(offset, limit)).get();
        } catch (InterruptedException e) {
            Log.e(TAG, "Error on RightsService#getRights()", e);
        } catch (ExecutionException e) {
            Log.e(TAG, "Error on RightsService#getRights()", e);
        }

        List<TrackContent> tracks;
        if (ts == null) {
            TrackTable tableTrack = TrackTable.i();
            if(limit < 0) {
                limit = tableTrack.getTrackCount();
            }
            Cursor c = tableTrack.getDB(false).query("tracks", tableTrack.getColumnNames(), "bought = 2",
                    null, null, null, "bought_at DESC, added_at DESC", offset + ", " + limit);
            tracks = tableTrack.cursorToTrackList(c);
            c.close();
        } else {
            // Server rights go through updateOrAddBoughtTracks, which supplies the purchase dates
            // and loads track details from the table or server when the rights entry lacks them.
            tracks = updateOrAddBoughtTracks(ts, null);
        }

        result.putBoolean("result", true);
        result.putParcelableArrayList("tracks", (ArrayList<TrackContent>) tracks);
        return result;
    }

    /**
     * Returns -1 when the request fails or is interrupted, as the starred count does.
     */
    public int getBoughtTracksCountFromServer() {
        int count = -1;
        try {
            count = (Integer) new RightsService(this.context).getRightsCount().get();
        } catch (InterruptedException e) {
        } catch (ExecutionException e) {
        }
        return count;
    }

    /**
     * Search results are not written to the table. Each hit uses the stored row if one exists;
     * otherwise it is a transient TrackContent with bought and starred at 0 and no dates. The
     * first entry of the meta "trending_tracks", if present, is converted into a Track with the
     * shared ObjectMapper and returned as "trending_track".
     */
    public Bundle searchTracks(Bundle data) {
        String query = data.getString("query");
        int offset = data.getInt("offset");
        int limit = data.getInt("limit");

        Bundle result = new Bundle();
        ModelWithMeta<List<Track>> searchResult = null;
        try {
            searchResult = new MusicService(this.context).searchTrack(query, offset, limit).get();
        } catch (InterruptedException e) {
            Log.e(TAG, "Error on MusicService#searchTrack", e);
            result.putBoolean("result", false);
            return result;
        } catch (ExecutionException e) {
            Log.e(TAG, "Error on MusicService#searchTrack", e);
            result.putBoolean("result", false);
            return result;
        }

        if (searchResult == null) {
            Log.e(TAG, "Error on MusicService#searchTrack - return null");
            result.putBoolean("result", false);
        }
        else {
            List<TrackContent> tracks = new ArrayList<TrackContent>(searchResult.result.size());
            for(Track t : searchResult.result){
                TrackContent track = TrackTable.i().findByTrackId(t.getId());
                if(track == null) {
                    // 0 marks bought and starred as not yet known, the value that updateOrAddTrack
                    // answers with a server check. This object itself is never stored.
                    track = new TrackContent(t, 0, null, 0, null);
                }
                tracks.add(track);
            }
            TrackContent trendingTrack = null;
            if(searchResult.meta != null && searchResult.meta.containsKey("trending_tracks")) {
                // The meta entry is read as a list of maps, and convertValue turns them into Track
                // instances through Jackson.
                ArrayList<LinkedHashMap<String, Track>> metaResult = (ArrayList<LinkedHashMap<String, Track>>) searchResult.meta.get("trending_tracks");
                if(metaResult != null && metaResult.size() > 0) {
                    ObjectMapper mapper = MapperFactory.getMapper();
                    List<Track> trendingTracks = mapper.convertValue(metaResult, new TypeReference<List<Track>>(){});
                    trendingTrack = new TrackContent(trendingTracks.get(0));
                }
            }

            result.putBoolean("result", true);
            result.putInt("total_count", searchResult.meta.getInt("total_count"));
            result.putParcelableArrayList("tracks", (ArrayList<TrackContent>) tracks);
            result.putParcelable("trending_track", trendingTrack);
        }

        return result;
    }

    public Bundle getTracksByMixId(Bundle data) {
        String mixId = data.getString("mix_id");
        Bundle result = new Bundle();
        List<TrackContent> tracks = getTracksByMixId(mixId);

        if(tracks == null) {
            result.putBoolean("result", false);
        } else {
            result.putBoolean("result", true);
            result.putParcelableArrayList("tracks", (ArrayList<TrackContent>) tracks);
        }
        return result;
    }


    /**
     * Resolves the mix through MixProvider, takes the keys of its stored mix tracks as track ids
     * in stored order, and returns them through getTracks, which fetches only ids not in the
     * table. Returns null when the mix is unknown, when its track list is null, or when the fetch
     * fails.
     */
    public List<TrackContent> getTracksByMixId(String mixId) {
        List<TrackContent> result = null;

        MixContent mix = MixProvider.i(this.context).getMix(mixId);
        if(mix == null) {
            Log.e(TAG, "Mix(" + mixId + ") does not exsist");
        } else {
            List<MixTrackContent> mixTracks = MixProvider.i(this.context).getMixTracksFromDb(mixId);
            if (mixTracks == null) {
                Log.e(TAG, "MixProvider#getMixTracks() - return null;");
            } else {
                List<String> trackIds = new ArrayList<String>(mixTracks.size());
                for (MixTrackContent mt : mixTracks) {
                    trackIds.add(mt.getKey()); // trackId
                }
                result = getTracks(trackIds);
            }
        }
        return result;
    }

    /**
     * Serves the album's stored rows when their count equals the album's track count. Otherwise it
     * fetches from MusicService, a window when "limit" is positive and the whole album otherwise,
     * and stores the result through updateOrAddTracks. "result" is false when the album cannot be
     * found or the fetch fails.
     */
    public Bundle getAlbumTracks(Bundle data) {
        String albumId = data.getString("album_id");
        int offset = 0;
        int limit = 0;
        Bundle result = new Bundle();

        // "offset" and "limit" are used only when both keys are present. Otherwise both stay 0 and
        // the whole album is requested.
        if(data.containsKey("offset") && data.containsKey("limit")) {
            // These are boxed reads with casts. A key that holds something other than an Integer
            // throws ClassCastException.
            offset = (Integer) data.get("offset");
            limit = (Integer) data.get("limit");
        }

        AlbumContent album = AlbumProvider.getInstance(this.context).getAlbumByAlbumId(albumId);
        if (album == null) {
            Log.e(TAG, "Error on AlbumProvider#getAlbumByAlbumId - return null");
            result.putBoolean("result", false);
            return result;
        }

        List<TrackContent> tracks = TrackTable.i().findByAlbumId(albumId);
        if(album.getTracksCount() != tracks.size()) {
            List<Track> ts;
            try {
                if(limit > 0) {
                    ts = new MusicService(this.context).getAlbumTracks(albumId, offset, limit).get();
                } else {
                    ts = new MusicService(this.context).getAlbumTracks(albumId).get();
                }
            } catch (InterruptedException e) {
                Log.e(TAG, "Error on MusicService#getAlbumTracks", e);
                result.putBoolean("result", false);
                return result;
            } catch (ExecutionException e) {
                Log.e(TAG, "Error on MusicService#getAlbumTracks", e);
                result.putBoolean("result", false);
                return result;
            }
            if (ts == null) {
                Log.e(TAG, "Error on MusicService#getAlbumTracks - return null");
                result.putBoolean("result", false);
                return result;
            } else {
                tracks.clear();
                tracks = updateOrAddTracks(ts);
            }
        } else if (album.getTracksCount() <= offset) { // empty
            tracks.clear();
        }
        result.putBoolean("result", true);
        result.putParcelableArrayList("tracks", (ArrayList<TrackContent>) tracks);
        return result;
    }

    /**
     * Queries MediaStore directly for every track whose album_id equals the given album media id,
     * sorted by track number, and stores each row through updateOrAddTrackByMediaStoreTrack. The
     * id is parsed as a long before it is put into the selection, so only a number can end up in
     * that text.
     */
    public Bundle getAlbumTracksByMediaId(Bundle data) {
        String albumMediaId = data.getString("album_media_id");
        Bundle result = new Bundle();
        MediaProviderQuery q = MediaProviderQuery.getQuery();
        Cursor trackC = q.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, q.trackProjection, "album_id=" + Long.parseLong(albumMediaId), null, "track ASC");
        List<TrackContent> tracks = updateOrAddTracksByMediaStoreTrack(trackC, null);
        trackC.close();

        result.putBoolean("result", true);
        result.putParcelableArrayList("tracks", (ArrayList<TrackContent>) tracks);
        return result;
    }

    /**
     * Pages through an artist's tracks with a cursor. "after" goes to the server, and the returned
     * "next" is handed back for the caller to send with the following page. Only the ids of the
     * server list are kept; the tracks come from getTracks, so stored rows take priority over the
     * fetched data.
     */
    public Bundle getArtistTracks(Bundle data) {
        String artistId = data.getString("artist_id");
        String after = data.getString("after");

        List<Track> ts;
        Bundle result = new Bundle();
        String next;
        try {
            Pair<List<Track>, String> res = new MusicService(this.context).getTracksByArtist(artistId, after).get();
            ts = res.first;
            next = res.second;
        } catch (InterruptedException e) {
            Log.e(TAG, "Error on MusicService#getTracksByArtist", e);
            result.putBoolean("result", false);
            return result;
        } catch (ExecutionException e) {
            Log.e(TAG, "Error on MusicService#getTracksByArtist", e);
            result.putBoolean("result", false);
            return result;
        }

        if (ts == null) {
            Log.e(TAG, "Error on MusicService#getTracksByArtist - return null");
            result.putBoolean("result", false);
        } else {
            List<String> trackIds = new ArrayList<String>(ts.size());
            for (Track t: ts) {
                trackIds.add(t.getId());
            }
            List<TrackContent> tracks = getTracks(trackIds);
            result.putBoolean("result", true);
            result.putParcelableArrayList("tracks", (ArrayList<TrackContent>) tracks);
            result.putString("next", next);
        }

        return result;
    }

    public Bundle getArtistTracksByMediaId(Bundle data) {
        String mediaId = data.getString("media_id");

        Bundle result = new Bundle();
        List<TrackContent> tracks = getArtistTracksByMediaId(mediaId);
        if(tracks == null) {
            result.putBoolean("result", false);
        } else {
            result.putBoolean("result", true);
            result.putParcelableArrayList("tracks", (ArrayList<TrackContent>) tracks);
        }
        return result;
    }

    /**
     * Lists MediaStore music (is_music = 1) for an artist media id, sorted by album key and then
     * by track number. The id is bound as a selection argument instead of being placed in the SQL
     * text. Every row is stored or reused through updateOrAddTracksByMediaStoreTrack.
     */
    public List<TrackContent> getArtistTracksByMediaId(String mediaId) {

        MediaProviderQuery q = MediaProviderQuery.getQuery();
        String order = String.format("%s ASC, %s ASC", MediaStore.Audio.Media.ALBUM_KEY, MediaStore.Audio.Media.TRACK);
        Cursor c = q.query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                q.trackProjection,
                "is_music = 1 AND artist_id = ?",
                new String[]{mediaId},
                order);

        List<TrackContent> tracks = updateOrAddTracksByMediaStoreTrack(c, null);
        c.close();
        return tracks;
    }

    /**
     * Uses the same filter sorted by year, newest first, and converts only the first row. The
     * result is a track from the artist's latest year, or null when the artist has no music rows.
     */
    public TrackContent getArtistTrackByMediaId(String artistMediaId) {
        MediaProviderQuery q = MediaProviderQuery.getQuery();
        Cursor c = q.query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                q.trackProjection,
                "is_music = 1 AND artist_id = ?",
                new String[]{artistMediaId},
                "year DESC",
                0, 1);
        TrackContent track = null;
        if(c.moveToFirst()) {
            track = updateOrAddTrackByMediaStoreTrack(c);
        }
        c.close();
        return track;
    }

    /**
     * For each media id, the table row is first detached from its file: it is kept if it has a
     * remote id and deleted otherwise. Then the MediaStore entry is removed, and the audio file at
     * LocalTrack.uri is deleted only when exactly one entry was removed. Finally the StoredTrack
     * record for that media id is dropped. "result" is always true; failures for single files are
     * only logged.
     */
    public Bundle deleteLocalTracks(Bundle data) {
        List<String> mediaIds = data.getStringArrayList("media_ids");
        Bundle result = new Bundle();
        for(String mediaId : mediaIds){
            TrackContent track = TrackTable.i().findByMediaId(mediaId);
            if(track != null) {
                track.setMediaId(null);
                track.setAudioFilepath(null);
                if(track.getId() != null) {
                    TrackTable.i().update(track);
                } else {
                    TrackTable.i().deleteByMediaId(mediaId);
                }
            }
            // A media id that is not numeric makes Long.parseLong throw, which ends the loop for
            // every remaining id.
            Long _mediaId = Long.parseLong(mediaId);
            if(_mediaId != null) {
                MediaProviderQuery q = MediaProviderQuery.getQuery();
                long id = _mediaId;
                // A null LocalTrack means MediaStore has no entry for the id. Then only the
                // StoredTrack record below is cleared.
                LocalTrack lt = q.getTrack(id, false);
                if (lt != null) {
                    // remove the media entry, then the audio file itself
                    Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
                    int delete = q.context.getContentResolver().delete(uri, null, null);
                    Log.w("MediaProvider-Query", "remove media :: " + uri);
                    if (delete == 1) {
                        String path = lt.uri;
                        File file = new File(path);
                        if (file.exists() && file.delete()) {
                            Log.w("MediaProvider-Query", "remove file :: " + path);
                        }
                    } else {
                        Log.e("MediaProvider-Query", "removeMedia :: affectedRows --> " + delete);
                    }
                }
                LocalTrackStorageManager.getInstance().deleteByLocalId(_mediaId);
            }
        }
        result.putBoolean("result", true);
        return result;
    }

    /**
     * Collects the remote ids of the mix's stored tracks and asks RightsService for rights on
     * them. Each granted track is then fetched again with getTracks(..., true), so its stored row
     * takes the server's current state. "bought_ids" lists the granted ids in the order the rights
     * came back.
     */
    public Bundle buyTracksByMixId(Bundle data) {
        String mixId = data.getString("mix_id");
        Bundle result = new Bundle();

        List<TrackContent> tracks = TrackTable.i().findByMixId(mixId);

        List<TrackRights> rights;

        try {
            // The KeyGetter takes each TrackContent's remote id, and the collection it builds is
            // used as the list of ids for the rights request.
            rights = (List<TrackRights>) new RightsService(this.context).getRights((List<String>) CollectionUtil.getCollectionFromProperty(
tracks, new CollectionUtil.KeyGetter() {
                    @Override
                    public Object getKey(Object item) {
                        return ((TrackContent) item).getId();
                    }
                })).get();
        } catch (InterruptedException e) {
            Log.e(TAG, "Error on RightsService#takeMixTracksRights", e);
            result.putBoolean("result", false);
            return result;
        } catch (ExecutionException e) {
            Log.e(TAG, "Error on RightsService#takeMixTracksRights", e);
            result.putBoolean("result", false);
            return result;
        }

        List<String> boughtIds = new ArrayList<String>(rights.size());
        for(TrackRights r : rights) {
            boughtIds.add(r.getTrackId());
        }

        getTracks(boughtIds, true);

        result.putBoolean("result", true);
        result.putStringArray("bought_ids", boughtIds.toArray(new String[boughtIds.size()]));
        return result;
    }

    /**
     * Works like buyTracksByMixId, but the ids come straight from "track_ids" instead of the mix's
     * stored rows.
     */
    public Bundle buyTracks(Bundle data) {
        String[] trackIds = data.getStringArray("track_ids");
        Bundle result = new Bundle();

        List<TrackRights> rights;
        try {
            RightsService service = new RightsService(this.context);
            List<String> ids = Arrays.asList(trackIds);
            rights = (List<TrackRights>) service.getRights(ids).get();
        } catch (InterruptedException e) {
            Log.e(TAG, "Error on RightsService#takeMixTracksRights", e);
            result.putBoolean("result", false);
            return result;
        } catch (ExecutionException e) {
            Log.e(TAG, "Error on RightsService#takeMixTracksRights", e);
            result.putBoolean("result", false);
            return result;
        }

        List<String> boughtIds = new ArrayList<String>(rights.size());
        for(TrackRights tr : rights) {
            boughtIds.add(tr.getTrackId());
        }

        getTracks(boughtIds, true);

        result.putBoolean("result", true);
        result.putStringArray("bought_ids", boughtIds.toArray(new String[boughtIds.size()]));
        return result;
    }


    /**
     * Maps the outcome of the purchase check onto the Bundle. ERROR_HAS_NOT_AVAILABLE_TRACK and
     * ERROR_HAS_PTRACK answer "result" false with "show_order_activity" true. ERROR_TRACK_EMPTY
     * answers false with "show_order_activity" false and the server message. Any other outcome is
     * success with the message. A failed or interrupted call sets only "result" false.
     */
    public Bundle checkBuyTracksDirect(Bundle data) {
        String[] trackIds = data.getStringArray("track_ids");
        Bundle result = new Bundle();

        Pair<RightsService.DirectBuyCheckResult, String> checkResultPair;
        try {
            List<String> ids = Arrays.asList(trackIds);
            RightsService service = new RightsService(this.context);
            checkResultPair = (Pair<RightsService.DirectBuyCheckResult, String>) service.checkDirectBuy(ids).get();
            RightsService.DirectBuyCheckResult checkResult = checkResultPair.first;
            String checkResultMessage = checkResultPair.second;


            if(checkResult == RightsService.DirectBuyCheckResult.ERROR_HAS_NOT_AVAILABLE_TRACK ||
                    checkResult == RightsService.DirectBuyCheckResult.ERROR_HAS_PTRACK) {
                Log.w(TAG, "BeatOrderActivity required.");
                result.putBoolean("result", false);
                result.putBoolean("show_order_activity", true);
            } else if(checkResult == RightsService.DirectBuyCheckResult.ERROR_TRACK_EMPTY){
                Log.w(TAG, "ERROR_TRACK_EMPTY");
                result.putBoolean("result", false);
                result.putBoolean("show_order_activity", false);
                result.putString("message", checkResultMessage);
            } else{
                result.putBoolean("result", true);
                result.putString("message", checkResultMessage);
            }
        } catch (InterruptedException e) {
            Log.e(TAG, "Error on RightsService#checkDirectBuy", e);
            result.putBoolean("result", false);
        } catch (ExecutionException e) {
            Log.e(TAG, "Error on RightsService#checkDirectBuy", e);
            result.putBoolean("result", false);
        }

        return result;
    }

    /**
     * Makes the purchase, then fetches again, with forceRefresh, the ids in the first list of the
     * returned pair. Those ids are also what "bought_ids" reports.
     */
    public Bundle buyTracksDirect(Bundle data) {
        String[] trackIds = data.getStringArray("track_ids");
        Bundle result = new Bundle();

        Pair<List<String>, List<String>> resultIds;
        try {
            RightsService service = new RightsService(this.context);
            List<String> ids = Arrays.asList(trackIds);
            resultIds = (Pair<List<String>, List<String>>) service.directBuy(ids).get();
        } catch (InterruptedException e) {
            Log.e(TAG, "Error on RightsService#directBuy", e);
            result.putBoolean("result", false);
            return result;
        } catch (ExecutionException e) {
            Log.e(TAG, "Error on RightsService#directBuy", e);
            result.putBoolean("result", false);
            return result;
        }

        List<String> tids = resultIds.first;
        getTracks(tids, true);

        result.putBoolean("result", true);
        result.putStringArray("bought_ids", tids.toArray(new String[tids.size()]));
        return result;
    }

    /**
     * Stars the track on the server, then stores the returned track with starred 2 and the star's
     * creation time. bought is passed as 0, so updateOrAddTrack asks RightsService whether the
     * track is bought unless the stored row already says so.
     */
    public Bundle starTrack(Bundle data) {
        String trackId = data.getString("track_id");
        Bundle result = new Bundle();

        StarTrack t = null;
        try {
            t = new MusicService(this.context).starTrack(trackId, true).get();
        } catch (InterruptedException e) {
            Log.e(TAG, "Error on MusicService#starTrack", e);
            result.putBoolean("result", false);
            return result;
        } catch (ExecutionException e) {
            Log.e(TAG, "Error on MusicService#starTrack", e);
            result.putBoolean("result", false);
            return result;
        }

        if (t == null) {
            Log.e(TAG, "Error on MusicService#starTrack - return null");
            result.putBoolean("result", false);
        } else {
            TrackContent track = updateOrAddTrack(t.getTrackProperty(), 0, null, 2, t.getCreatedAt());
            result.putBoolean("result", true);
            result.putParcelable("track", track);
        }

        return result;
    }

    /**
     * All star requests are started before any result is awaited, so they can run at the same
     * time. The first failure or null answer returns "result" false, and in that case no starred
     * state is stored locally for any of the tracks.
     */
    public Bundle starTracks(Bundle data) {
        String[] trackIds = data.getStringArray("track_ids");
        Bundle result = new Bundle();

        List<Future<StarTrack>> fs = new ArrayList<Future<StarTrack>>(trackIds.length);
        for (int i = 0; i < trackIds.length; i++) {
            fs.add(new MusicService(this.context).starTrack(trackIds[i], true));
        }
        List<StarTrack> ts = new ArrayList<StarTrack>(fs.size());
        for (Future<StarTrack> f : fs) {
            StarTrack t = null;
            try {
                t = f.get();
            } catch (InterruptedException e) {
                Log.e(TAG, "Error on MusicService#starTrack", e);
                result.putBoolean("result", false);
                return result;
            } catch (ExecutionException e) {
                Log.e(TAG, "Error on MusicService#starTrack", e);
                result.putBoolean("result", false);
                return result;
            }

            if (t == null) {
                Log.e(TAG, "Error on MusicService#starTrack - return null");
                result.putBoolean("result", false);
                return result;
            } else {
                ts.add(t);
            }
        }

        // Each StarTrack carries its creation time, so updateOrAddTracks receives the starred
        // dates and asks the server only for rights.
        List<TrackContent> tracks = updateOrAddStarTracks(ts, null);
        result.putBoolean("result", true);
        result.putParcelableArrayList("tracks", (ArrayList<TrackContent>) tracks);
        return result;
    }

    /**
     * Once the server confirms, the track is fetched again with forceRefresh, and its stored row
     * is then set to starred 1 with no date. A failed refresh is logged and gives "result" true
     * with a null "track".
     */
    public Bundle unstarTrack(Bundle data) {
        String trackId = data.getString("track_id");
        Bundle result = new Bundle();

        Boolean r = null;
        try {
            r = new MusicService(this.context).unstarTrack(trackId).get();
        } catch (InterruptedException e) {
            Log.e(TAG, "Error on MusicService#unstarTrack", e);
            result.putBoolean("result", false);
            return result;
        } catch (ExecutionException e) {
            Log.e(TAG, "Error on MusicService#unstarTrack", e);
            result.putBoolean("result", false);
            return result;
        }

        if (r == null) {
            Log.e(TAG, "Error on MusicService#unstarTrack - return null");
            result.putBoolean("result", false);
        } else {
            TrackContent track = null;
            try {
                track = getTrackByTrackId(trackId, false, true);
            } catch (Throwable e) {
                Log.e(TAG, "Error on TrackProvider#getTrackByTrackId()", e);
            }
            if(track != null) {
                track.setStarred(1);
                track.setStarredAt(null);
                TrackTable.i().update(track);
            }

            result.putBoolean("result", true);
            result.putParcelable("track", track);
        }

        return result;
    }

    /**
     * Deletes rows that no longer need storing: no local file, not bought (1) and not starred (1).
     * Each id goes through getTrackByTrackId, which may fetch and store a missing track before the
     * check. Rows whose flags are still 0 are kept.
     */
    void deleteTracksIfNotNeed(List<String> trackIds) {
        // if not bought, delete track object
        for(String trackId : trackIds) {
            TrackContent track = null;
            try {
                track = getTrackByTrackId(trackId);
            } catch (Throwable e) {
                Log.e(TAG, "Error on getTrackByTrackId()", e);
            }

            if (track != null) {
                if (track.getMediaId() == null && track.getBought() == 1 && track.getStarred() == 1) {
                    TrackTable.i().deleteByTrackId(trackId);
                }
            }
        }
    }

    /**
     * Flips the star state according to the stored or fetched row. A starred track (2) is
     * unstarred on the server and fetched again; anything else is starred and takes the review and
     * star counts from the server's answer. In both cases the new flag and date are written to the
     * table. The Bundle also returns "starred" with the new value, 1 or 2.
     */
    public Bundle toggleStarTrack(Bundle data) {
        String trackId = data.getString("track_id");
        Bundle result = new Bundle();

        int starredAt;
        Date starredAtDate;
        TrackContent track = null;
        try {
            track = getTrackByTrackId(trackId);
        } catch (Throwable e) {
            Log.e(TAG, "Error on TrackProvider#getTrackByTrackId()", e);
        }
        try {
            if (track.getStarred() == 2) {
                starredAt = 1;
                starredAtDate = null;
                new MusicService(this.context).unstarTrack(trackId).get();

                // The unstar path replaces the object read above with a fresh server copy before
                // the flag is set.
                track = getTrackByTrackId(trackId, false, true);
            } else {
                starredAt = 2;
                StarTrack st = new MusicService(this.context).starTrack(trackId, true).get();
                if (st == null) {
                    Log.e(TAG, "Error on MusicService#starTrack() - return null");
                    result.putBoolean("result", false);
                    return result;
                }
                track.setReviewCount(st.getTrackProperty().getReviewCount());
                track.setStarCount(st.getTrackProperty().getStarCount());
                starredAtDate = st.getCreatedAt();
            }
        } catch (InterruptedException e) {
            Log.e(TAG, "Error on toggleStarTrack", e);
            result.putBoolean("result", false);
            return result;
        } catch (ExecutionException e) {
            Log.e(TAG, "Error on toggleStarTrack", e);
            result.putBoolean("result", false);
            return result;
        }
        track.setStarred(starredAt);
        track.setStarredAt(starredAtDate);

        TrackTable.i().update(track);

        result.putBoolean("result", true);
        result.putParcelable("track", track);
        result.putInt("starred", starredAt);
        return result;
    }

    /**
     * Counts rows in the table, not in MediaStore, because the no-argument overload passes true.
     */
    public Bundle getLocalTracksCount(Bundle data) {
        Bundle result = new Bundle();
        int count = getLocalTracksCount();
        result.putInt("count", count);
        return result;
    }

    /**
     * Stores each play-log track with updateOrCreate alone, not with updateOrAddTrack, so no
     * rights or star requests are made per track. "total_count" is copied from "total_size" when
     * present.
     */
    public Bundle getPlayLogs(Bundle data) {
        Bundle result = new Bundle();
        String userId = data.getString("user_id");
        int page = data.getInt("page");
        int perPage = data.getInt("per_page");
        ModelWithMeta<List<Track>> response = null;
        List<TrackContent> tracks = null;
        try {
            response = new MusicService(this.context).getPlayLogs(userId, page, perPage).get();
            tracks = new ArrayList<TrackContent>();
            List<Track> t = response.result;
            if(t != null && t.size() > 0) {
                for(Track track : t) {
                    TrackContent tc = TrackTable.i().updateOrCreate(new TrackContent(track));
                    tracks.add(tc);
                }
            }
            if(response.meta != null && response.meta.containsKey("total_size")) {
                result.putInt("total_count", response.meta.getInt("total_size"));
            }
        } catch (InterruptedException e) {
            Log.e(TAG, "Error on getPlayLogs", e);
            result.putBoolean("result", false);
            return result;
        } catch (ExecutionException e) {
            Log.e(TAG, "Error on getPlayLogs", e);
            result.putBoolean("result", false);
            return result;
        }
        result.putBoolean("result", true);
        result.putParcelableArrayList("tracks", (ArrayList<TrackContent>) tracks);
        return result;
    }

    /**
     * A missing "user_id" falls back to the current user's id from UserResolver. The tracks are
     * stored the same way as play logs.
     */
    public Bundle getReceivedTracks(Bundle data) {
        Bundle result = new Bundle();
        String userId = data.getString("user_id");
        int offset = data.getInt("offset");
        int limit = data.getInt("limit");

        if(userId == null) {
            userId = UserResolver.i(this.context).getCurrentUser().getUserId();
        }
        List<Track> t = null;
        List<TrackContent> tracks = null;
        try {
            t = new MusicService(this.context).getReceivedTracks(userId, offset, limit).get();
            tracks = new ArrayList<TrackContent>();
            if(t != null && t.size() > 0) {
                for(Track track : t) {
                    TrackContent tc = TrackTable.i().updateOrCreate(new TrackContent(track));
                    tracks.add(tc);
                }
            }
        } catch (InterruptedException e) {
            Log.e(TAG, "Error on getReceivedTracks", e);
            result.putBoolean("result", false);
            return result;
        } catch (ExecutionException e) {
            Log.e(TAG, "Error on getReceivedTracks", e);
            result.putBoolean("result", false);
            return result;
        }
        result.putBoolean("result", true);
        result.putParcelableArrayList("tracks", (ArrayList<TrackContent>) tracks);
        return result;
    }

    /**
     * Unlike play logs, each track goes through updateOrAddTrack with flags at 0. Any track whose
     * stored bought or starred value is still 0, including every new one, triggers its own rights
     * or star lookup.
     */
    public Bundle getPopularArtistTracks(Bundle data) {
        Bundle result = new Bundle();
        String artistId = data.getString("artist_id");
        int page = data.getInt("page");
        int perPage = data.getInt("per_page");
        ModelWithMeta<List<Track>> response = null;
        List<TrackContent> tracks = null;
        try {
            response = new MusicService(this.context).getPopularArtistTracks(artistId, page, perPage).get();
            List<Track> t = response.result;
            result.putInt("total_count", response.meta.getInt("total_count"));
            tracks = new ArrayList<TrackContent>();

            if(t != null && t.size() > 0) {
                for(Track track : t) {
                    TrackContent tc = updateOrAddTrack(track);
                    tracks.add(tc);
                }
            }
        } catch (InterruptedException e) {
            Log.e(TAG, "Error on getPopularArtistTracks", e);
            result.putBoolean("result", false);
            return result;
        } catch (ExecutionException e) {
            Log.e(TAG, "Error on getPopularArtistTracks", e);
            result.putBoolean("result", false);
            return result;
        }
        result.putBoolean("result", true);
        result.putParcelableArrayList("tracks", (ArrayList<TrackContent>) tracks);
        return result;
    }

    public int getLocalTracksCount() {
        return getLocalTracksCount(true);
    }
    /**
     * true counts table rows that have a media id, that is, local tracks already in the table.
     * false asks MediaStore for its total, which can differ until every file has been brought into
     * the table.
     */
    public int getLocalTracksCount(boolean inDB) {
        int count;
        if(inDB) {
            Cursor cursor = TrackTable.i().getDB(false).rawQuery("SELECT count(*) FROM tracks where media_id is not null", null);
            cursor.moveToFirst();
            count = cursor.getInt(0);
            cursor.close();
        } else {
            MediaProviderQuery mp = new MediaProviderQuery(this.context);
            count = mp.getAllTracksCount();
        }
        return count;
    }

    /**
     * Turns star records into Tracks, using the embedded track and otherwise loading it with
     * getTrackByTrackId. Records that cannot be loaded are logged and dropped. The star times form
     * the starredAts map keyed by track id. boughtAts is passed as null, so updateOrAddTracks
     * looks up rights for the batch.
     */
    public List<TrackContent> updateOrAddStarTracks(List<StarTrack> sts, SyncProvider.ProgressHandler progressHandler) {
        List<Track> tracks = new ArrayList<Track>(sts.size());
        Map<String, Date> starredAts = new HashMap<String, Date>(sts.size());

        for (StarTrack st : sts) {
            Track t = null;
            if(st.getTrackProperty() != null) {
                t = st.getTrackProperty();
            } else {
                try {
                    TrackContent track = getTrackByTrackId(st.getTrackId());
                    t = track.toTrack();
                } catch (Throwable e) {
                    Log.e(TAG, "Error on TrackProvider#getTrackByTrackId()", e);
                }
            }
            if(t != null) {
                starredAts.put(t.getId(), st.getCreatedAt());
                tracks.add(t);
            }
        }
        return updateOrAddTracks(tracks, starredAts, null, progressHandler);
    }

    /**
     * Does for rights what updateOrAddStarTracks does for stars, but it also loads the track again
     * when the embedded one has no name. Purchase times go into boughtAts, and starredAts stays
     * null, so the star state is fetched.
     */
    public List<TrackContent> updateOrAddBoughtTracks(List<TrackRights> trs, SyncProvider.ProgressHandler progressHandler) {
        List<Track> tracks = new ArrayList<Track>(trs.size());
        Map<String, Date> boughtAts = new HashMap<String, Date>(trs.size());

        for (TrackRights st : trs) {
            Track t = null;
            if(st.getTrackProperty() != null) {
                t = st.getTrackProperty();
            }
            if(t == null || t.getName() == null) {
                try {
                    TrackContent track = getTrackByTrackId(st.getTrackId());
                    t = track.toTrack();
                } catch (Throwable e) {
                    Log.e(TAG, "Error on TrackProvider#getTrackByTrackId()", e);
                }
            }
            if(t != null) {
                boughtAts.put(t.getId(), st.getCreatedAt());
                tracks.add(t);
            }
        }
        return updateOrAddTracks(tracks, null, boughtAts, progressHandler);
    }

    public List<TrackContent> updateOrAddTracks(List<Track> ts) {
        return updateOrAddTracks(ts, null, null, null);
    }

    /**
     * Stores a batch of Tracks with the bought and starred flags worked out in bulk. A null map
     * means the server is asked: one getStarredTracks or one getRights call covers all ids, and
     * any failure there returns null for the whole batch. When logged out, both maps are replaced
     * with empty ones, so nothing is asked and every track is stored as not bought and not
     * starred. Each track then gets 2 with the map's date when its id is in the map, else 1, so
     * updateOrAddTrack makes no server calls per track.
     */
    public List<TrackContent> updateOrAddTracks(List<Track> ts, Map<String, Date> starredAts, Map<String, Date> boughtAts, SyncProvider.ProgressHandler progressHandler) {
        List<TrackContent> tracks = new ArrayList<TrackContent>(ts.size());
        List<String> trackIds = new ArrayList<String>(ts.size());
        for(Track track : ts) {
            trackIds.add(track.getId());
        }

        if(!isLoggedIn()) {
            starredAts = new HashMap<String, Date>();
            boughtAts = new HashMap<String, Date>();
        }

        long stime = System.currentTimeMillis();
        if (starredAts == null) {
            List<StarTrack> sts;
            try {
                sts = new MusicService(this.context).getStarredTracks(trackIds, false).get();
            } catch (Throwable e) {
                Log.e(TAG, "Error on MusicService#getStarredTracks()", e);
                return null;
            }
            if (sts == null) {
                Log.e(TAG, "Error on MusicService#getStarredTracks() - return null");
                return null;
            }
            starredAts = new HashMap<String, Date>(sts.size());
            for (StarTrack st : sts) {
                starredAts.put(st.getTrackId(), st.getCreatedAt());
            }
        }
        new StringBuilder("starred: ").append((System.currentTimeMillis() - stime) / 1000).append("sec");

        stime = System.currentTimeMillis();
        if(boughtAts == null) {
            List<TrackRights> rights;
            try {
                rights = (List<TrackRights>) new RightsService(this.context).getRights(trackIds).get();
            } catch (Throwable e) {
                Log.e(TAG, "Error on RightsService#getRights()", e);
                return null;
            }
            if (rights == null) {
                Log.e(TAG, "Error on RightsService#getRights() - return null");
                return null;
            }
            boughtAts = new HashMap<String, Date>(rights.size());
            for (TrackRights right : rights) {
                boughtAts.put(right.getTrackId(), right.getCreatedAt());
            }
        }
        new StringBuilder("rights: ").append((System.currentTimeMillis() - stime) / 1000).append("sec");
        stime = System.currentTimeMillis();

        TrackContent track;
        Date boughtAt;

        for (Track t : ts) {
            int bought;
            Date starredAt;
            boughtAt = boughtAts.get(t.getId());
            // Example: boughtAts {x: d} and an empty starredAts store track x with bought 2 at
            // date d and starred 1 with no date.
            if (boughtAt == null) {
                bought = 1;
            } else {
                bought = 2;
            }
            starredAt = starredAts.get(t.getId());
            track = updateOrAddTrack(t,
                    bought, boughtAt,
                    starredAt == null ? 1 : 2, starredAt);

            tracks.add(track);

            if(progressHandler != null) {
                progressHandler.step(1);
            }
        }

        new StringBuilder("add tracks: ").append((System.currentTimeMillis() - stime) / 1000).append("sec");

        return tracks;
    }

    /**
     * Rewinds the cursor to its first row and converts every row, leaving out null results.
     * Progress is stepped once per row, including rows left out. Rows already in the table are
     * returned as stored.
     */
    List<TrackContent> updateOrAddTracksByMediaStoreTrack(Cursor c, SyncProvider.ProgressHandler progressHandler) {
        List<TrackContent> tracks = new ArrayList<TrackContent>(c.getCount());

        if(c.moveToFirst()){
            do {
                TrackContent track = updateOrAddTrackByMediaStoreTrack(c);
                if(track != null) {
                    tracks.add(track);
                }
                if(progressHandler != null) {
                    progressHandler.step(1);
                }
            } while(c.moveToNext());
        }
        return tracks;
    }

    /**
     * With both flags at 0, bought and starred come from the stored row, or from the server when
     * they are still unknown.
     */
    public TrackContent updateOrAddTrack(Track t) {
        return updateOrAddTrack(t, 0, null, 0, null);
    }
    /**
     * Merges a remote Track into its stored row, or builds a new one with the given flags. For
     * each flag, 1 or 2 is written as given, together with its date. 0 keeps the stored value
     * unless that is also 0, in which case the server is asked: a record found means 2 with the
     * record's date, and no record or a failed call means 1. The row is saved with updateOrCreate,
     * and the track's embedded artist, if any, is then stored as well.
     */
    public TrackContent updateOrAddTrack(Track t, int bought, Date boughtAt, int starred, Date starredAt) {
        TrackContent track = TrackTable.i().findByTrackId(t.getId());

        if (track == null) {
            track = new TrackContent(t, bought, boughtAt, starred, starredAt);
        } else {
            track.update(t);
        }
        if(bought == 0) {
            if (track.getBought() == 0) { // check at server
                TrackRights tr = null;
                try {
                    tr = (TrackRights) new RightsService(getContext()).getRights(track.getId(), false).get();
                } catch (InterruptedException e) {
                    Log.e(TAG, "Error on RightService#getRights()", e);
                } catch (ExecutionException e) {}

                int b;
                Date bAt = null;
                if (tr == null) {
                    b = 1;
                } else {
                    b = 2;
                    bAt = tr.getCreatedAt();
                }
                track.setBought(b);
                track.setBoughtAt(bAt);
            }
        } else {
            track.setBought(bought);
            track.setBoughtAt(boughtAt);
        }

        if(starred == 0) {
            if (track.getStarred() == 0) { // check at server
                StarTrack st = null;
                try {
                    st = new MusicService(getContext()).getStarredTrack(track.getId(), true).get();
                } catch (InterruptedException e) {
                    Log.e(TAG, "Error on MusicService#getStarredTrack()", e);
                } catch (ExecutionException e) {
                    Log.e(TAG, "Error on MusicService#getStarredTrack()", e);
                }
                int s;
                Date sAt = null;
                if (st == null) {
                    s = 1;
                } else {
                    s = 2;
                    sAt = st.getCreatedAt();
                }
                track.setStarred(s);
                track.setStarredAt(sAt);
            }
        } else {
            track.setStarred(starred);
            track.setStarredAt(starredAt);
        }

        track = TrackTable.i().updateOrCreate(track);

        if(t.getArtistProperty() != null) {
            ArtistTable tableArtist = ArtistTable.i();
            Artist artist = t.getArtistProperty();
            ArtistContent dbArtist = tableArtist.findByArtistId(artist.getId());
            // An artist already in the table is saved again as stored. The embedded artist data is
            // used only to create a new row.
            tableArtist.updateOrCreate(dbArtist == null ? new ArtistContent(artist) : dbArtist);
        }

        return track;
    }

    /**
     * Passes inserted as false, so an existing row for the media id is returned before anything is
     * built.
     */
    public TrackContent getTrackByContentValues(ContentValues values) {
        return updateOrAddTrackByMediaStoreTrack(values, false);
    }

    /**
     * Converts one MediaStore row, given as ContentValues, into a track. Unless inserted is true,
     * the table is checked by media id first and a hit is returned as is. On the main thread, a
     * minimal track is filled from title, album, artist and path; the album lookup and the table
     * write run later on a worker thread, so the returned object is not yet stored. Off the main
     * thread, the full fromMediaStoreTrack conversion, the album lookup and the write all finish
     * before the method returns.
     */
    TrackContent updateOrAddTrackByMediaStoreTrack(ContentValues values, boolean inserted) {
        TrackContent track;
        // Comparing the main looper with the current thread's looper tells whether this call runs
        // on the main thread.
        boolean isUIThread = Looper.getMainLooper() == Looper.myLooper();
        String mediaId = values.getAsString(MediaStore.Audio.Media._ID);
        if(!!!inserted) {
            track = TrackTable.i().findByMediaId(mediaId);
            if(track != null) {
                return track;
            }
        }

        TrackContent newTrack;

        if(isUIThread) {
            newTrack = new TrackContent();
            newTrack.setTitleTrack(false);
            newTrack.setMediaId(mediaId);
            newTrack.setName(values.getAsString(MediaStore.Audio.Media.TITLE));
            newTrack.setAlbumMediaId(values.getAsString(MediaStore.Audio.Media.ALBUM_ID));
            newTrack.setAlbumName(values.getAsString(MediaStore.Audio.Media.ALBUM));
            newTrack.setArtistName(values.getAsString(MediaStore.Audio.Media.ARTIST));
            // The single artist name is also used as the one-entry cover artist list.
            newTrack.setCoverArtistNames(CollectionUtil.createList(newTrack.getArtistName()));
            newTrack.setAudioFilepath(values.getAsString(MediaStore.Audio.Media.DATA));
        } else {
            newTrack = TrackContent.fromMediaStoreTrack(values);
        }

        if(newTrack.getAlbumMediaId() != null) {
            // Long.parseLong throws for an album media id that is not numeric.
            final long albumId = Long.parseLong(newTrack.getAlbumMediaId());
            if (isUIThread) {
                final TrackContent fTrack = newTrack;
                final TrackProvider provider = this;
                // The DelayedCallback receives the stored row once the worker has finished.
                final TrackContent.DelayedCallback cb = new TrackContent.DelayedCallback();
                // album lookup and DB write are moved off the UI thread
                BeatApp.getInstance().runOnWorkerThread(new Runnable() {
                    @Override
                    public void run() {
                        Debug.threadCpuTimeNanos();
                        MediaProviderQuery q = new MediaProviderQuery(provider.getContext());
                        Cursor c = q.getAlbumCursor(albumId);
                        if (c != null) {
                            if (c.moveToFirst()) {
                                // Stores the album from MediaStore and copies its cover path onto
                                // the track before the write, so the stored row includes the album
                                // art path.
                                AlbumContent newAlbum = AlbumProvider.getInstance(provider.context).updateOrAddAlbumByMediaProviderAlbum(c);
                                fTrack.setAlbumArtFilepath(newAlbum.getCoverFilepath());
                            }
                            c.close();
                        }
                        TrackContent track = TrackTable.i().updateOrCreate(fTrack);
                        Debug.threadCpuTimeNanos();
                        cb.callback(track);
                    }
                });
            } else {
                // The same album lookup is done inline here, before the row is written further
                // down.
                MediaProviderQuery q = new MediaProviderQuery(getContext());
                Cursor c = q.getAlbumCursor(Long.parseLong(newTrack.getAlbumMediaId()));

                if (c != null) {
                    if (c.moveToFirst()) {
                        AlbumContent newAlbum = AlbumProvider.getInstance(this.context).updateOrAddAlbumByMediaProviderAlbum(c);
                        newTrack.setAlbumArtFilepath(newAlbum.getCoverFilepath());
                    }
                    c.close();
                }
            }
        } else {
            // Without an album media id the track is still stored, only without an album art path.
            Log.e(TAG, "Album media id is null: " + newTrack.toString());
        }

        // On the main thread the caller gets the unsaved object. It is the same object the worker
        // later fills with the album art path and stores, so that field may appear after the
        // caller already holds it.
        if(isUIThread){
            track = newTrack;
        } else {
            track = TrackTable.i().updateOrCreate(newTrack);
            Log.i(TAG, "Local track(" + track.getMediaId() + ") synced: "
                    + track.getName() + ", " + track.getArtistName() + ", " + track.getAlbumName());
        }

        return track;
    }

    TrackContent updateOrAddTrackByMediaStoreTrack(Cursor c) {
        return updateOrAddTrackByMediaStoreTrack(c, false);
    }

    /**
     * Copies the cursor's current row into ContentValues, so the conversion works on a snapshot
     * that does not depend on later cursor moves. The cursor is not moved here.
     */
    TrackContent updateOrAddTrackByMediaStoreTrack(Cursor c, boolean inserted) {
        ContentValues newValues = new ContentValues();
        DatabaseUtils.cursorRowToContentValues(c, newValues);
        return updateOrAddTrackByMediaStoreTrack(newValues, inserted);
    }

    /**
     * Static cache of the MediaStore _ID column index, shared by all instances and threads, where
     * -1 means not yet resolved. getTrackByCursor and the local listing loops set it on first use,
     * and nothing in this class resets it.
     */
    public static final class MediaColumnIndexHolder {
        public static int colMediaId = -1;
    }
}
