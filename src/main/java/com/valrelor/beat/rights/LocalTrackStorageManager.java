/*
 * Keeps a SQLite record of locally stored tracks, each row tying a track id and user id to a
 * download id, a local media id, a status and a file path. One shared instance from getInstance
 * opens the database through LocalTrackStorageDbHelper, and the lookups by download, track or
 * local id go through LRU caches that fall back to findBy on a miss. saveStoredTrack and the
 * delete methods write the table and then refresh or drop all four cache keys of the affected row.
 * cleanUpInvalidState walks every row, hands status-0 rows back to ImportAndMatchTrackService and
 * deletes rows whose file is gone.
 */
package com.valrelor.beat.rights;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.util.Log;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.provider.resolvers.TrackResolver;
import com.valrelor.beat.rights.model.StoredTrack;
import com.valrelor.beat.services.ImportAndMatchTrackService;

import java.io.File;

public final class LocalTrackStorageManager {
    private static LocalTrackStorageManager instance = null;
    private String[] allStoredColumns = {"_id", "local_id", "download_id", "track_id", "user_id", "status", "local_path"};
    /**
     * Each cache holds up to 300 entries, and all four map their own key of a row to the same
     * StoredTrack object.
     */
    private final LruCache<Long, StoredTrack> cacheByIdMap = new LruCache(300);
    private final LruCache<Long, StoredTrack> cacheByDownloadIdMap = new LruCache(300);
    private final LruCache<Long, StoredTrack> cacheByLocalIdMap = new LruCache(300);
    private final LruCache<String, StoredTrack> cacheByTrackIdMap = new LruCache(300);

    /**
     * This sentinel is cached for keys whose query found no row, so a repeated miss returns null
     * without another query; callers never receive it.
     */
    private final StoredTrack nullStoredTrack = new StoredTrack();

    private static LocalTrackStorageDbHelper dbHelper = null;

    /**
     * The -1 id marks the sentinel as unsaved, matching the id > -1 checks used for persisted
     * rows.
     */
    protected LocalTrackStorageManager() {
        this.nullStoredTrack.id = -1;
    }

    /**
     * Returns the cached row for k; on a miss it runs cacheable.cache(k) and caches the result,
     * storing nullStoredTrack when that is null. Example: findByTrackId("t1") with no matching row
     * queries once and caches the sentinel; a second call finds the sentinel and returns null
     * without touching the database, until cacheAllKeys or an eviction replaces that entry.
     */
    private synchronized <K> StoredTrack cacheOrQuery(LruCache<K, StoredTrack> lruCache, K k, Cacheable<K> cacheable) {
        StoredTrack storedTrack = lruCache.get(k);
        if (storedTrack == null) {
            storedTrack = cacheable.cache(k);
            if (storedTrack == null) {
                storedTrack = this.nullStoredTrack;
            }
            lruCache.put(k, storedTrack);
        }
        if (storedTrack == this.nullStoredTrack) {
            return null;
        }
        return storedTrack;
    }

    /**
     * Updates the row when storedTrack.id is above -1, otherwise inserts it and writes the new row
     * id back into storedTrack. Returns the same object on success, or null after logging any
     * SQLiteException, in which case the transaction ends without being marked successful and is
     * rolled back.
     */
    public final synchronized StoredTrack saveStoredTrack(StoredTrack storedTrack) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("download_id", Long.valueOf(storedTrack.downloadId));
        contentValues.put("local_id", Long.valueOf(storedTrack.mediaId));
        contentValues.put("status", Long.valueOf(storedTrack.status));
        contentValues.put("track_id", storedTrack.trackId);
        contentValues.put("user_id", storedTrack.userId);
        contentValues.put("local_path", storedTrack.localPath);
        SQLiteDatabase db = null;
       try {
           db = dbHelper.getWritableDatabase();
           db.beginTransaction();
           if (storedTrack.id > -1) {
               // The stored row is read first so its old keys can be dropped; if its download id,
               // local id or track id changed, the caches would otherwise still map the old keys
               // to this row.
               StoredTrack oldTrack = findBy("_id=?", new String[]{Long.toString(storedTrack.id)});
               if (oldTrack != null) {
                   removeAllCacheKeys(oldTrack);
               }
               int rowCount = (int) db.update("stored_tracks", contentValues, "_id=?", new String[]{Long.toString(storedTrack.id)});
               // Exactly one row must match the _id; zero matches throws, lands in the catch, and
               // makes the method return null.
               if (rowCount != 1) {
                   throw new SQLiteException("Too many/low affectedRows");
               }
               cacheAllKeys(storedTrack);
           } else {
               // SQLiteDatabase.insert reports failure by returning -1 instead of throwing, so
               // that value is turned into an exception to reach the same failure path.
               long insertResult = db.insert("stored_tracks", null, contentValues);
               if (insertResult == -1) {
                   throw new SQLiteException("insertId==-1");
               }
               storedTrack.id = insertResult;
               cacheAllKeys(storedTrack);
           }
           db.setTransactionSuccessful();
           return storedTrack;
       } catch (SQLiteException e) {
           Log.e("beat.local.storage", "saveStoredTrack", e);
       } finally {
           // inTransaction is false when getWritableDatabase threw before beginTransaction, so
           // endTransaction runs only on a started transaction, committing it only if
           // setTransactionSuccessful was reached.
           if (db != null && db.inTransaction()) {
               db.endTransaction();
           }
       }
        return null;
    }

    /**
     * Runs one query with the given where clause and bind values and maps only the first matching
     * row. It returns null when no row matches or when the query throws SQLiteException or
     * IllegalArgumentException, which are logged. It neither reads nor fills the caches.
     */
    protected final synchronized StoredTrack findBy(String whereCase, String[] values) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = dbHelper.getWritableDatabase();
            cursor = db.query("stored_tracks", this.allStoredColumns, whereCase, values, null, null, null, null);
            if (cursor.moveToFirst()) {
                return cursorToStoredTrack(cursor);
            }
            return null;
        } catch (SQLiteException e) {
            Log.e("beat.local.storage", "findBy", e);
        } catch (IllegalArgumentException e2) {
            Log.e("beat.local.storage", "findBy", e2);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Each anonymous Cacheable below ignores its argument and queries with the value captured from
     * the enclosing call, which is the same value used as the cache key.
     */
    public final synchronized StoredTrack findByDownloadId(long downloadId) {
        return cacheOrQuery(this.cacheByDownloadIdMap, Long.valueOf(downloadId), new Cacheable() {
            public final StoredTrack cache(Object obj) {
                return LocalTrackStorageManager.this.findBy("download_id=?", new String[]{Long.toString(downloadId)});
            }
        });
    }

    public final synchronized StoredTrack findByTrackId(final String trackId) {
        return cacheOrQuery(this.cacheByTrackIdMap, trackId, new Cacheable() {
            public final StoredTrack cache(Object obj) {
                return LocalTrackStorageManager.this.findBy("track_id=?", new String[]{trackId});
            }
        });
    }

    public final synchronized StoredTrack findByLocalId(long localId) {
        return cacheOrQuery(this.cacheByLocalIdMap, Long.valueOf(localId), new Cacheable() {
            public final StoredTrack cache(Object obj) {
                return LocalTrackStorageManager.this.findBy("local_id=?", new String[]{Long.toString(localId)});
            }
        });
    }

    /**
     * Maps each row in the table in cursor order and hands it to onRowsCallback.OnRow; a
     * SQLiteException stops the walk and is logged, and the cursor is closed in every case.
     */
    private synchronized void eachStoredTrack(String whereCase, String[] values, OnRowsCallback<StoredTrack> onRowsCallback) {
        Cursor cursor = null;
        try {
            cursor = dbHelper.getWritableDatabase().query("stored_tracks", this.allStoredColumns, null, null, null, null, null, null);
            if (cursor.moveToFirst()) {
                do {
                    onRowsCallback.OnRow(cursorToStoredTrack(cursor));
                } while (cursor.moveToNext());
            }
        } catch (SQLiteException e) {
            Log.e("beat.local.storage", "findBy", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Columns are read by position, so indexes 0 to 6 must stay in the order of allStoredColumns;
     * local_id fills mediaId.
     */
    private static StoredTrack cursorToStoredTrack(Cursor cursor) {
        StoredTrack storedTrack = new StoredTrack();
        storedTrack.id = cursor.getLong(0);
        storedTrack.mediaId = cursor.getLong(1);
        storedTrack.downloadId = cursor.getLong(2);
        storedTrack.trackId = cursor.getString(3);
        storedTrack.userId = cursor.getString(4);
        storedTrack.status = cursor.getInt(5);
        storedTrack.localPath = cursor.getString(6);
        return storedTrack;
    }

    /**
     * A row whose id is -1 or below was never saved, so nothing happens; otherwise the row is
     * removed by primary key and its cache keys are dropped using the values held in the passed
     * object.
     */
    public final synchronized void delete(StoredTrack storedTrack) {
        long id = storedTrack.id;
        if (id > -1) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.delete("stored_tracks", "_id = " + id, null);
            removeAllCacheKeys(storedTrack);
        }
    }

    /**
     * The row is looked up through the local-id cache first, so a missing row does nothing, and
     * the cache keys dropped come from that found row.
     */
    public final synchronized void deleteByLocalId(long localId) {
        StoredTrack storedTrack = findByLocalId(localId);
        if (storedTrack != null) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.delete("stored_tracks", "local_id = " + localId, null);
            removeAllCacheKeys(storedTrack);
        }
    }

    /**
     * Removes whatever entry sits under each key, including a cached miss.
     */
    private synchronized void removeAllCacheKeys(StoredTrack storedTrack) {
        this.cacheByDownloadIdMap.remove(storedTrack.downloadId);
        this.cacheByIdMap.remove(storedTrack.id);
        this.cacheByLocalIdMap.remove(storedTrack.mediaId);
        this.cacheByTrackIdMap.remove(storedTrack.trackId);
    }

    /**
     * Overwrites every key of the row with this object, which also replaces any sentinel stored
     * earlier under those keys.
     */
    synchronized void cacheAllKeys(StoredTrack storedTrack) {
        this.cacheByDownloadIdMap.put(Long.valueOf(storedTrack.downloadId), storedTrack);
        this.cacheByIdMap.put(Long.valueOf(storedTrack.id), storedTrack);
        this.cacheByLocalIdMap.put(Long.valueOf(storedTrack.mediaId), storedTrack);
        this.cacheByTrackIdMap.put(storedTrack.trackId, storedTrack);
    }

    /**
     * Clears every entry, cached misses included, so the next lookups go to the database.
     */
    public final synchronized void evictAll() {
        this.cacheByDownloadIdMap.evictAll();
        this.cacheByIdMap.evictAll();
        this.cacheByLocalIdMap.evictAll();
        this.cacheByTrackIdMap.evictAll();
    }

    public final synchronized void closeDb() {
        if (dbHelper != null) {
            dbHelper.close();
        }
    }

    /**
     * Each row with status 0 is handed back to ImportAndMatchTrackService with the same action
     * DownloadBroadcastReceiver uses, and nothing else is done to it. Any other row is deleted
     * when its local path is empty or its file is missing, and is otherwise loaded into the
     * caches.
     */
    public static synchronized void cleanUpInvalidState(final Context context, boolean isPageLoaded) {
        synchronized (LocalTrackStorageManager.class) {
            final LocalTrackStorageManager manager = getInstance();
            manager.eachStoredTrack(null, null, new OnRowsCallback<StoredTrack>() {
                public final void OnRow(StoredTrack storedTrack) {
                    if (storedTrack.status == 0) {
                        Intent downloadService = new Intent(context, ImportAndMatchTrackService.class);
                        downloadService.putExtra("downloadId", storedTrack.downloadId);
                        downloadService.setAction("com.valrelor.beat.local.store.ACTION_UPDATE_STORE_TRACK");
                        context.startService(downloadService);
                        return;
                    }
                    boolean isRemoved = false;
                    File file = null;
                    // An empty path leaves file null, so the media scanner broadcast below is
                    // skipped for that row.
                    if (TextUtils.isEmpty(storedTrack.localPath)) {
                        isRemoved = true;
                    } else {
                        file = new File(storedTrack.localPath);
                        if (!file.exists()) {
                            isRemoved = true;
                        }
                    }
                    if (isRemoved) {
                        Log.w("beat.local.storage", String.format("%s file (%s) was removed. so delete it.", new Object[]{storedTrack.trackId, storedTrack.localPath}));
                        manager.delete(storedTrack);
                        if (file != null) {
                            // Asks the media scanner to rescan the missing file's path so the
                            // media store can update its entry.
                            context.sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.fromFile(file)));
                        }
                        // Tells TrackResolver that the local track with this media id is gone,
                        // passing the row's mediaId as text.
                        TrackResolver.i(context).setLocalTrackGone(Long.toString(storedTrack.mediaId), null);
                    } else if (true) {
                        manager.cacheAllKeys(storedTrack);
                    }
                }
            });
        }
    }

    /**
     * Creates the shared database helper and the single instance on the first call, both under the
     * class lock; dbHelper is assigned only here, so the instance methods depend on this call
     * having run.
     */
    public static synchronized LocalTrackStorageManager getInstance() {
        LocalTrackStorageManager localTrackStorageManager;
        synchronized (LocalTrackStorageManager.class) {
            if (instance == null) {
                dbHelper = new LocalTrackStorageDbHelper(BeatApp.getInstance());
                instance = new LocalTrackStorageManager();
            }
            localTrackStorageManager = instance;
        }
        return localTrackStorageManager;
    }

    public interface OnRowsCallback<T> {
        void OnRow(T t);
    }

    interface Cacheable<K> {
        StoredTrack cache(K k);
    }
}
