/*
 * Runs a full sync of the user's music library. It imports every audio row from the platform media
 * store into the local tracks table, then matches rows that lack a server track id, then fetches
 * albums that have at least two local tracks. syncAll and syncPeriodic each put a fresh thread
 * pool in the shared executor field and run their steps in order on the calling thread, while the
 * import and match steps hand work to that pool; each shuts the pool down at its end.
 * importLocalTracks needs one of those two methods to have set the executor first. After a full
 * sync, SyncAssertion checks stored mixes and mix tracks, and any failure makes the result false.
 */
package com.valrelor.beat.provider.providers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Pair;

import com.valrelor.beat.api.services.SyncService;
import com.valrelor.beat.concurrent.NamedExecutors;
import com.valrelor.beat.exceptions.UserNotFoundException;
import com.valrelor.beat.match.MediaProviderQuery;
import com.valrelor.beat.provider.contents.MixContent;
import com.valrelor.beat.provider.contents.MixTrackContent;
import com.valrelor.beat.provider.contents.TrackContent;
import com.valrelor.beat.provider.contents.UserContent;
import com.valrelor.beat.provider.db.tables.MixTable;
import com.valrelor.beat.provider.db.tables.MixTrackTable;
import com.valrelor.beat.provider.db.tables.TrackTable;
import com.valrelor.beat.provider.resolvers.UserResolver;
import com.valrelor.beat.utils.BatteryUtil;
import com.valrelor.beat.utils.NetworkUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class SyncProvider extends BaseProvider {
	private static final String PTAG = "SyncProvider.perf";
    private static final String TAG = "SyncProvider";
    /**
     * Used both as the page size requested and as the cut-off that ends paging in syncFollowings.
     */
    private static final int SYNC_FOLLOWINGS_PAGE_SIZE = 100;

	/**
	 * Replaced at the start of each sync and set to null after a shutdown that is not interrupted,
	 * so it is null before the first sync. Because this is instance state, a sync has to run start
	 * to finish on one instance.
	 */
	private ExecutorService executor;

    /**
     * Only step is called in this class, with 1 per imported track, each album group's track
     * count, 10 per followings page, or an even share per artist mix.
     */
    public static interface ProgressHandler {
        public void start(int max);
        public void step(int units);
        public void finish();
    }

	/**
	 * Returns a new instance on every call, so each caller gets its own executor field.
	 */
	public static SyncProvider i(Context context) {
		return new SyncProvider(context);
	}

	private SyncProvider() {
	}

	public SyncProvider(Context context) {
		this();
		setContext(context);
	}

    /**
     * All four conditions must hold: a current user, Wi-Fi, charging, and a level of at least 0.8.
     * A level of 0.75 returns false even when charging on Wi-Fi. The log line reads each condition
     * again for its message.
     */
    public static boolean syncStartable(Context context) {
        UserContent user = UserResolver.i(context).getCurrentUser();
        if (user == null || !NetworkUtil.isWiFi() || !BatteryUtil.isCharging() || BatteryUtil.getChargingLevel() < 0.8f) {
            Log.i(TAG, "matching canceled. current user is null or not wifi or not charging or battery level low: "
                    + NetworkUtil.isWiFi() + ", " + BatteryUtil.isCharging() + ", " + BatteryUtil.getChargingLevel());
            return false;
        }
        return true;
    }

    /**
     * Queries the media store on each call and allows three units per local track, so 200 local
     * tracks give 600.
     */
    public int getTotalStep() {
        return getLocalTracksCount() * 3;
    }

    public int getLocalTracksCount() {
        MediaProviderQuery query = new MediaProviderQuery(context);
        return query.getAllTracksCount();
    }

    /**
     * Returns false when the user refresh fails, when any step fails or throws, or when the
     * consistency checks report a failure.
     */
    public boolean syncAll(int withAFP, ProgressHandler progressHandler) {
        if (executor != null) executor.shutdown();
        // The queue is unbounded, so ThreadPoolExecutor never grows past the 10 core threads; the
        // maximum of 16 and the 5 second keep-alive only affect threads above that core.
        executor = new ThreadPoolExecutor(10, 16, 5, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new NamedExecutors.NamedThreadFactory("Sync full", null));
		Log.w(PTAG, "executor size: " + ((ThreadPoolExecutor) executor).getCorePoolSize());
        AtomicBoolean syncResult = new AtomicBoolean(true);
        try {
            // A null user or UserNotFoundException ends the sync with false before any step runs.
            UserContent currentUser = UserProvider.i(context).refreshCurrentUser();
            if (currentUser == null) return false;
        } catch (UserNotFoundException e) { return false; }

		long st = System.currentTimeMillis();
        Log.i(TAG, "start whole sync");

        try {
            Log.i(TAG, "start import local tracks");
            long st1 = System.currentTimeMillis();
            // syncResult.get() is checked first, so once a step has failed the later steps are not
            // called at all. A failed import therefore means no matching and no album sync.
            syncResult.set(syncResult.get() && importLocalTracks(progressHandler));
            Log.i(TAG, "end import local tracks --> " + (System.currentTimeMillis() - st1)/1000 + "sec");
        } catch (Throwable e) {
            syncResult.set(false);
            Log.e(TAG, "Error on syncTracks", e);
        }

        // Matching and album sync share one try, so an exception while matching also skips the
        // album sync.
        try {
            Log.i(TAG, "start match local tracks");
            long st1 = System.currentTimeMillis();
            syncResult.set(syncResult.get() && matchLocalTracks(withAFP, progressHandler));
            Log.i(TAG, "end match local tracks --> " + (System.currentTimeMillis() - st1)/1000 + "sec");

            Log.i(TAG, "start sync albums");
            st1 = System.currentTimeMillis();
            syncResult.set(syncResult.get() && syncAlbumsOfMatchedTracks(progressHandler));
            Log.i(TAG, "end sync albums --> " + (System.currentTimeMillis() - st1)/1000 + "sec");
        } catch (Throwable e) {
            syncResult.set(false);
            Log.e(TAG, "Error on syncTracks", e);
        }

        Log.i(TAG, "end whole sync --> " + (System.currentTimeMillis() - st)/1000 + "sec");

		// shutdown lets queued tasks run to completion, and the wait is capped at one minute. If
		// the wait is interrupted, the shut-down pool stays in the field.
		try {
			executor.shutdown();
			executor.awaitTermination(1, TimeUnit.MINUTES);
			executor = null;
		} catch (InterruptedException e) {
			Log.e(TAG, "syncPeriodic awaiting failed", e);
		}

		int fails = 0;

        SyncAssertion assertion = new SyncAssertion();
		// The checks run even when a step has failed, and any failures they count override a true
		// syncResult.
		fails += SyncAssertion.assertMixSync();
        fails += SyncAssertion.assertMixTrackSync();
		Log.i("SyncAssertion", "Sync assertion result. fail:" + fails);
		if (fails > 0) return false;

        return syncResult.get();
	}

    /**
     * Blocks on the SyncService future and logs and returns false if it is interrupted or fails.
     * The first step unit is reported before the request and one more per returned item. The
     * result is true only if the list is non-null and every updateOrCreate returns non-null; a
     * failing item does not stop the loop.
     */
    private boolean syncMixes(ProgressHandler progressHandler) {
        if (progressHandler != null) progressHandler.step(1);

        List<Map<String, Object>> res;
        boolean result = false;
        try {
            res = new SyncService(context).getMixes().get();
        } catch (InterruptedException e) {
            Log.e(TAG, "Error on SyncService#getMixesFromServer()", e);
            return result;
        } catch (ExecutionException e) {
            Log.e(TAG, "Error on SyncService#getMixesFromServer()", e);
            return result;
        }
        if (res == null) {
            Log.e(TAG, "Error on SyncService#getMixesFromServer() - return null");
        } else {
            result = true;
            for (Map<String, Object> item : res) {
                if (progressHandler != null) progressHandler.step(1);

                MixContent content = new MixContent(item);
                MixContent mix = MixTable.i().updateOrCreate(content);
                if (mix == null)
                    result = false;
            }
        }
        return result;
    }

	/**
	 * Follows the same fetch, store and count pattern as syncMixes, but for mix track rows.
	 */
	private boolean syncMixTracks(ProgressHandler progressHandler) {
        if (progressHandler != null) progressHandler.step(1);

        List<Map<String, Object>> res;
        boolean result = false;
        try {
            res = new SyncService(context).getMixTracks().get();
        } catch (InterruptedException e) {
            Log.e(TAG, "Error on SyncService#getMixesFromServer()", e);
            return result;
        } catch (ExecutionException e) {
            Log.e(TAG, "Error on SyncService#getMixesFromServer()", e);
            return result;
        }
        if (res == null) {
            Log.e(TAG, "Error on SyncService#getMixesFromServer() - return null");
        } else {
            result = true;
            for (Map<String, Object> item : res) {
                if (progressHandler != null) progressHandler.step(1);

                MixTrackContent content = new MixTrackContent(item);
                MixTrackContent mt = MixTrackTable.i().updateOrCreate(content);
                if (mt == null)
                    result = false;
            }
        }
        return result;
	}

    /**
     * Follows the same fetch, store and count pattern as syncMixes, but for track rows.
     */
    private boolean syncTracks(ProgressHandler progressHandler) {
        if (progressHandler != null) progressHandler.step(1);

        List<Map<String, Object>> res;
        boolean result = false;
        try {
            res = new SyncService(context).getTracks().get();
        } catch (InterruptedException e) {
            Log.e(TAG, "Error on SyncService#getTracks()", e);
            return result;
        } catch (ExecutionException e) {
            Log.e(TAG, "Error on SyncService#getTracks()", e);
            return result;
        }
        if (res == null) {
            Log.e(TAG, "Error on SyncService#getTracks() - return null");
        } else {
            result = true;
            for (Map<String, Object> item : res) {
                if (progressHandler != null) progressHandler.step(1);

                TrackContent content = new TrackContent(item);
                TrackContent track = TrackTable.i().updateOrCreate(content);
                if (track == null)
                    result = false;
            }
        }
        return result;
    }

    /**
     * Reads every media store track, newest DATE_ADDED first, and submits one pool task per row.
     * It then blocks until every task has counted down the latch. It returns false only when the
     * cursor is null or empty; a single row that fails is still counted, so it does not change the
     * result.
     */
    public boolean importLocalTracks(final ProgressHandler progressHandler) {
        MediaProviderQuery query = new MediaProviderQuery(getContext());
        Cursor cursor = null;
        // Synchronized because pool threads add to it at the same time.
        final List<TrackContent> tracks = Collections.synchronizedList(new ArrayList<TrackContent>(query.getAllTracksCount()));
        final TrackProvider trackProvider = TrackProvider.i(context);
        try {
            cursor = query.getAllTracksCursor(null, MediaStore.Audio.Media.DATE_ADDED + " DESC");
            // moveToFirst also places the cursor on the first row for the do/while loop below.
            if (cursor == null || !cursor.moveToFirst()) {
                Log.e(TAG, "MediaProviderQuery#getAllTracksCursor == null or empty");
                return false;
            }
            // The latch is sized to the row count, and exactly one task is submitted per row, so
            // await returns only after every task has run.
            final CountDownLatch waiter = new CountDownLatch(cursor.getCount());
            do {
                final ContentValues values = new ContentValues();
                // Each row is copied into its own ContentValues on this thread, because the cursor
                // moves on and is closed in finally while tasks may still be running.
                DatabaseUtils.cursorRowToContentValues(cursor, values);
                executor.submit(new Runnable() {
					@Override public void run() {
						try {
							tracks.add(trackProvider.updateOrAddTrackByMediaStoreTrack(values, false));
						} finally {
							// The countdown sits in finally so that a throwing update still
							// releases the waiter instead of blocking it forever.
							waiter.countDown();
						}
						if (progressHandler != null) progressHandler.step(1);
					}
                });
            } while (cursor.moveToNext());

            try {
                // If the wait is interrupted, the method still returns true.
                waiter.await();
            } catch (InterruptedException ignored) {}

            return true;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    private boolean matchLocalTracks(int withAFP, ProgressHandler progressHandler) {
        TrackProvider provider = TrackProvider.i(context);
        TrackTable table = TrackTable.i();
        SQLiteDatabase db = table.getDB(false);
        // Selects rows with a media_id but no track_id. The whole list is passed along, using the
        // shared executor. This method returns true whatever the provider does.
        Cursor cursor = db.query("tracks", TrackTable.getColumnNames(), "media_id IS NOT NULL AND track_id IS NULL", null, null, null, null);
        List<TrackContent> tracks = TrackTable.cursorToTrackList(cursor);
        cursor.close();

        provider.matchLocalTracks(tracks, withAFP, progressHandler, executor);
        return true;
    }

    private boolean syncAlbumsOfMatchedTracks(ProgressHandler progressHandler) {
        TrackTable table = TrackTable.i();
        SQLiteDatabase db = table.getDB(false);

        Cursor cursor;
        // Each query returns one row per album_id among rows with a media_id, with the number of
        // rows that share it.
        if ("album_name".equals("date"))
            cursor = db.rawQuery("SELECT album_id, count(album_id) tracks_count FROM tracks WHERE media_id IS NOT NULL GROUP BY album_id ORDER BY album_name ASC ", null);
        else if ("artist_name".equals("date"))
            cursor = db.rawQuery("SELECT album_id, count(album_id) tracks_count FROM tracks WHERE media_id IS NOT NULL GROUP BY album_id ORDER BY artist_name ASC ", null);
        else
            cursor = db.rawQuery("SELECT album_id, count(album_id) tracks_count FROM tracks WHERE media_id IS NOT NULL GROUP BY album_id ORDER BY media_id DESC ", null);

        List<Pair<String, Integer>> albumIdsAndCounts = new ArrayList<Pair<String, Integer>>();
        if (cursor.moveToFirst()) {
            do {
                String s = cursor.getString(0);
                Integer count = cursor.getInt(1);
                // The group for a null album_id is dropped here, so it gets no progress step and
                // no album request.
                if (s != null) albumIdsAndCounts.add(new Pair<String, Integer>(s, count));
            } while (cursor.moveToNext());
        }
        cursor.close();

        List<String> albumIds = new ArrayList<String>();
        // Albums with at least two local tracks are requested ten at a time. With 23 such albums,
        // the calls carry 10, then 10, then the last 3 after the loop. Progress advances by every
        // group's count, including single-track albums.
        for (Pair<String, Integer> albumIdAndCounts : albumIdsAndCounts) {
            if (albumIdAndCounts.second >= 2) albumIds.add(albumIdAndCounts.first);
            if (albumIds.size() >= 10) {
                AlbumProvider.getInstance(context).getAlbumsByAlbumIdsFromServer(albumIds);
                albumIds.clear();
            }
            if (progressHandler != null) progressHandler.step(albumIdAndCounts.second);
        }
        if (!albumIds.isEmpty()) {
            AlbumProvider.getInstance(context).getAlbumsByAlbumIdsFromServer(albumIds);
        }

        return true;
    }

    private boolean syncFollowings(ProgressHandler progressHandler) {
        UserContent currentUser = UserProvider.i(context).getCurrentUser();
        if (currentUser == null) return false;

        boolean finish = false;
        int page = 0;
        while (!finish) {
            // page is an offset that grows by the number of items received. With 250 followings,
            // the calls use offsets 0, 100 and 200, and the third returns 50, so paging stops.
            // With exactly 200, a third call returns 0 and ends the loop.
            Pair<Integer, List<UserContent>> followings = UserProvider.i(context).getFollowings(currentUser.getUserId(), page, SYNC_FOLLOWINGS_PAGE_SIZE, false);
            if (progressHandler != null) progressHandler.step(10);
            if (followings.second.size() < SYNC_FOLLOWINGS_PAGE_SIZE) finish = true;
            else page += followings.second.size();
        }
        return true;
    }

    public boolean createArtistMixes(ProgressHandler progressHandler) {
        TrackTable table = TrackTable.i();
        SQLiteDatabase db = table.getDB(false);

        // Counts matched tracks per artist and album pair, considering only rows that have a
        // media_id, track_id, artist_id and album_id.
        Cursor cursor = db.rawQuery("SELECT artist_id, album_id, count(track_id) tracks_count FROM tracks WHERE media_id IS NOT NULL AND track_id IS NOT NULL AND artist_id IS NOT NULL AND album_id IS NOT NULL " + "GROUP BY artist_id, album_id", null);
        Map<String, Integer> artistIdsTracks = new HashMap<String, Integer>();
        Map<String, Integer> artistIdsAlbums = new HashMap<String, Integer>();
        if (cursor.moveToFirst()) {
            do {
                String _id = cursor.getString(0);
                String _album_id = cursor.getString(1);
                int _tracks_count = cursor.getInt(2);
                // Adds up the tracks across an artist's albums and counts one album per grouped
                // row.
                if (artistIdsTracks.containsKey(_id)) artistIdsTracks.put(_id, artistIdsTracks.get(_id) + _tracks_count);
                else artistIdsTracks.put(_id, _tracks_count);
                if (artistIdsAlbums.containsKey(_id)) artistIdsAlbums.put(_id, artistIdsAlbums.get(_id) + 1);
                else artistIdsAlbums.put(_id, 1);
            } while (cursor.moveToNext());
        }
        cursor.close();

        List<String> artistIds = new ArrayList<String>();
        for (String key : artistIdsTracks.keySet()) {
            Integer tracks_count = artistIdsTracks.get(key);
            Integer albums_count = artistIdsAlbums.get(key);
            if (tracks_count == null || albums_count == null) continue;
            // An artist qualifies with at least 10 tracks spread over at least 2 albums. Six
            // tracks on one album and five on another, 11 tracks in 2 albums, qualify, while 12
            // tracks on a single album do not.
            if (tracks_count >= 10 && albums_count >= 2) artistIds.add(key);
        }

        int totalTracksCount = getLocalTracksCount();
        // Integer division: 500 local tracks and 3 artists give steps of 166. No qualifying
        // artists gives 0, which avoids dividing by zero.
        int stepSize = artistIds.isEmpty() ? 0 : totalTracksCount / artistIds.size();

        UserContent currentUser = UserProvider.i(context).getCurrentUser();
        // The user is checked only after the query, so without a user the method returns false and
        // creates no mixes.
        if (currentUser == null) return false;

        for (String artistId : artistIds) {
            MixProvider.i(context).createArtistMix(artistId, currentUser);
            if (progressHandler != null) progressHandler.step(stepSize);
        }
        return true;
    }

    public Bundle syncPeriodic(Bundle params) {
        // Bundle.getInt gives 0 when "with_afp" is absent.
        int withAFP = params.getInt("with_afp");
        boolean res = syncPeriodic(withAFP);

        Bundle retval = new Bundle();
        retval.putBoolean("result", res);
        return retval;
    }

	/**
	 * Refreshes unavailable tracks, then imports and matches, with no progress reporting, no album
	 * sync and no consistency checks.
	 */
	public boolean syncPeriodic(int withAFP) {
		if (executor != null) executor.shutdown();
		executor = new ThreadPoolExecutor(10, 16, 5, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new NamedExecutors.NamedThreadFactory("Sync periodic", null));

        boolean notAvailableSynced, localTracksImported, localTracksMatched;
        // Unlike syncAll, each step here runs whatever the earlier ones returned.
        notAvailableSynced = syncNotAvailableTracks();

        localTracksImported = importLocalTracks(null);

        localTracksMatched = matchLocalTracks(withAFP, null);

		try {
			executor.shutdown();
			executor.awaitTermination(1, TimeUnit.MINUTES);
			executor = null;
		} catch (InterruptedException e) {
			Log.e(TAG, "syncPeriodic awaiting failed", e);
		}

		// The non-short-circuit & gives true only when all three steps returned true.
		return notAvailableSynced & localTracksImported & localTracksMatched;
	}

	private boolean syncNotAvailableTracks() {
		TrackTable table = TrackTable.i();
		SQLiteDatabase db = table.getDB(false);

		// In SQL, a NULL in available does not satisfy <> 1, so only rows with a track_id and a
		// non-null value other than 1 are picked.
		Cursor cursor = db.query("tracks", TrackTable.getColumnNames(), "track_id IS NOT NULL AND available <> 1", null, null, null, null);
		List<TrackContent> tracks = TrackTable.cursorToTrackList(cursor);
		cursor.close();

		Log.e(TAG, "# of Not available tracks synced: " + tracks.size());
		List<String> ids = new ArrayList<String>();
		for (TrackContent content : tracks) ids.add(content.getId());
		// The ids of the selected rows go to TrackProvider.getTracks in a single call, and the
		// method returns true whatever that call does.
		TrackProvider.i(context).getTracks(ids, true);

		return true;
	}
	
	/**
	 * Each check returns the number of inconsistencies it found and logs one line per
	 * inconsistency.
	 */
	static final class SyncAssertion {
 		static int assertMixSync() { // return fail count
			int fail = 0;
			// The limit of "1" means at most one mix row is read and checked.
			Cursor c = MixTable.i().getDB(false).query("mixes", MixTable.getColumnNames(), null, null, null, null, null, "1");
			List<MixContent> mixList = MixTable.cursorToMixList(c, true);
			c.close();
			// Keying by id keeps only one entry per mix id.
			Map<String, MixContent> mixes = new HashMap<String, MixContent>(mixList.size());
			for (MixContent item : mixList) {
				mixes.put(item.getId(), item);
			}
			for (MixContent mix : mixes.values()) {
				List<MixTrackContent> tracks = MixTrackTable.i().findByMixId(mix.getId());
				// A mix fails when its stored track count differs from the number of mix_tracks
				// rows found for its id.
				if(tracks.size() != mix.getTracksCount()) {
					Log.e("SyncAssertion", "Mix.getTrackCount() is not same with mix_tracks");
					fail++;
				}
			}
			return fail;
		}

        static int assertMixTrackSync() { // return fail count
            int fail = 0;

            // As with mixes, the limit of "1" means at most one mix track row is checked.
            Cursor cursor = MixTrackTable.i().getDB(false).query("mix_tracks", MixTrackTable.getColumnNames(), null, null, null, null, null, "1");
            List<MixTrackContent> mixTracks = new ArrayList<MixTrackContent>(cursor.getCount());
            if (cursor.moveToFirst()) {
                do {
                    mixTracks.add(new MixTrackContent(cursor));
                } while (cursor.moveToNext());
            }
            cursor.close();

            // A single mix track can add two failures: one for a missing mix and one for a missing
            // track, where the track is looked up by its key.
            for (MixTrackContent mixTrackContent : mixTracks) {
                MixContent mix = MixTable.i().findById(mixTrackContent.getMixId());
                if (mix == null) {
                    Log.e("SyncAssertion", "Mix does not exist specified by mix_track");
                    fail++;
                }
                TrackContent track = TrackTable.i().findByTrackId(mixTrackContent.getKey());
                if (track == null) {
                    Log.e("SyncAssertion", "Track does not exist specified by mix_track: " + mixTrackContent.getKey());
                    fail++;
                }
            }

            return fail;
        }

	}
}
