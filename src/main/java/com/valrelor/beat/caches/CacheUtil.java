/*
 * Keeps a process-wide in-memory cache of Cacheable entries, each tagged with a Level, and a
 * Realm-backed disk cache of Java-serialized objects stored as Base64 text. The singleton is a
 * Handler, so a handled message whose what is one of the five INVALID_CACHE_LEVEL constants
 * removes the entries tagged with the matching level. increaseActivityCounter drops any such
 * messages still queued. Reads go through get, which evicts an entry as soon as its Cacheable
 * reports expiry. The disk side writes asynchronously in a Realm transaction and reads
 * synchronously by key.
 */
package com.valrelor.beat.caches;

import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.util.Base64;
import android.util.Log;

import com.valrelor.beat.caches.cache.DiskCache;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class CacheUtil extends Handler {
    public static final int INVALID_CACHE_LEVEL_0 = 1;
    public static final int INVALID_CACHE_LEVEL_1 = 2;
    public static final int INVALID_CACHE_LEVEL_2 = 3;
    public static final int INVALID_CACHE_LEVEL_3 = 4;
    public static final int INVALID_CACHE_LEVEL_4 = 5;

    /**
     * Lists every invalidation message code so that increaseActivityCounter can cancel them all.
     */
    public int[] messageKeys = { INVALID_CACHE_LEVEL_0, INVALID_CACHE_LEVEL_1, INVALID_CACHE_LEVEL_2, INVALID_CACHE_LEVEL_3, INVALID_CACHE_LEVEL_4 };

    private static final String TAG = "CacheUtil";

    public int beatActivityCounter = 0;

    private static CacheUtil instance;
    /**
     * Each of the two LRU caches holds at most 50 entries and evicts on its own, while cacheKeys
     * keeps every key put until remove drops it.
     */
    public LruCache<String, Cacheable> cache = new LruCache<>(50);
    private LruCache<String, Level> cacheLevel = new LruCache<>(50);
    private Set<String> cacheKeys = new HashSet<>();

    public Map<Integer, Level> messageLevel = new HashMap<>();


    /**
     * The no-argument Handler constructor binds to the looper of the thread that makes the first
     * call, so invalidation messages are handled on that thread.
     */
    public static synchronized CacheUtil getInstance() {
        if (instance == null) {
            instance = new CacheUtil();
        }
        return instance;
    }

    private CacheUtil() {
        messageLevel.put(INVALID_CACHE_LEVEL_0, Level.ZERO);
        messageLevel.put(INVALID_CACHE_LEVEL_1, Level.ONE);
        messageLevel.put(INVALID_CACHE_LEVEL_2, Level.TWO);
        messageLevel.put(INVALID_CACHE_LEVEL_3, Level.THREE);
        messageLevel.put(INVALID_CACHE_LEVEL_4, Level.FOUR);
    }


    @Override
    public final void handleMessage(Message msg) {
        super.handleMessage(msg);
        // Codes outside 1 to 5 do nothing. NOT_AFFECTED has no code, so entries put through the
        // public put are never removed here.
        switch (msg.what) {
        case INVALID_CACHE_LEVEL_0:
            invalidateByLevel(Level.ZERO);
            break;
        case INVALID_CACHE_LEVEL_1:
            invalidateByLevel(Level.ONE);
            break;
        case INVALID_CACHE_LEVEL_2:
            invalidateByLevel(Level.TWO);
            break;
        case INVALID_CACHE_LEVEL_3:
            invalidateByLevel(Level.THREE);
            break;
        case INVALID_CACHE_LEVEL_4:
            invalidateByLevel(Level.FOUR);
            break;
        default:
            break;
        }
    }

    /**
     * Each call cancels all pending level invalidations, so an invalidation scheduled before this
     * call never runs.
     */
    public final void increaseActivityCounter() {
        beatActivityCounter++;
        new StringBuilder("BeatActivity count : ").append(beatActivityCounter);

        // cancel pending invalidations
        for (int m : messageKeys) {
            if (hasMessages(m)) {
                removeMessages(m);
            }
        }
    }

    private void invalidateByLevel(Level l) {
        Iterator<String> iterator = cacheKeys.iterator();
        // The log line reports the level's timeout number, for example 20 for TWO.
        Log.i(TAG, "level " + l.timeout + " cache invalidated");
        while (iterator.hasNext()) {
            String k = iterator.next();
            Level level = cacheLevel.get(k);
            // A key whose level was already evicted from cacheLevel yields null here and is kept.
            if (l.equals(level)) {
                remove(k);
            }
        }
    }


    /**
     * True both when the key is absent and when its entry has expired, since get evicts expired
     * entries.
     */
    public final boolean isExpired(String key) {
        return get(key) == null;
    }


    public final void put(String key, Cacheable value) {
        // Tags the entry with NOT_AFFECTED, so it leaves only by expiry, eviction or remove.
        put(key, value, Level.NOT_AFFECTED);
    }

    private synchronized void put(String key, Cacheable value, Level level) {
        cache.put(key, value);
        cacheLevel.put(key, level);
        cacheKeys.add(key);
    }

    public final synchronized void remove(String key) {
        cache.remove(key);
        cacheLevel.remove(key);
        cacheKeys.remove(key);
    }

    public final synchronized Cacheable get(String key) {
        Cacheable cacheable = cache.get(key);
        // An expired entry is removed from all three stores when read, so callers see it as
        // missing.
        if (cacheable != null && cacheable.isExpired()) {
            remove(key);
            cacheable = null;
        }
        return cacheable;
    }

    /**
     * Returns null when the key is missing or expired, because the NullPointerException from the
     * null entry is swallowed.
     */
    public final <T> T getCachedObject(String key) {
        T t = null;
        try {
            t = (T)get(key).getCachedObject();
            new StringBuilder("cache hit with key ").append(key);
        } catch (NullPointerException e) {
        } catch (ClassCastException e) {
        }
        return t;
    }

    /**
     * Works like getCachedObject, but a hit also resets the entry's expiry through
     * Cacheable.consumeCachedObject, and a miss removes the key.
     */
    public final <T> T consumeCachedObject(String key) {
        T t = null;
        try {
            t = (T)get(key).consumeCachedObject();
            new StringBuilder("cache hit with key ").append(key);
        } catch (NullPointerException e) {
            remove(key);
        } catch (ClassCastException e) {
            remove(key);
        }
        return t;
    }

    public final synchronized <T extends Serializable> T getCacheFromDisk(String key) {
        // Keeps this thread's Realm open while the returned row is read.
        Realm realm = Realm.getDefaultInstance();
        DiskCache diskCache = CacheUtil.findCache(key);
        T t = null;
        // Returns null when no row matches the key or the stored text can't be read back.
        if (diskCache != null) {
            try {
                t = (T)deserialize(diskCache.realmGet$value());
            } catch (IOException e) {
            } catch (ClassCastException e) {
            }
        }
        realm.close();
        return t;
    }

    public final <T extends Serializable> void putCacheToDisk(final String key, T object) {
        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();
            // Serialization runs on the calling thread before the transaction; an IOException here
            // skips the write.
            final String value = serialize(object);
            realm.executeTransactionAsync(new Realm.Transaction() {
                @Override
                public final void execute(Realm realm) {
                    // Runs on Realm's background thread with the transaction's instance, and
                    // either updates the existing row or inserts a new one.
                    DiskCache diskCache = CacheUtil.findCache(key);
                    if (diskCache == null) {
                        realm.insertOrUpdate(new DiskCache(key, value));
                    } else {
                        diskCache.realmSet$value(value);
                    }
                }
            });
        } catch (IOException e) {
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } finally {
            // Closing in finally releases the caller's instance whether or not scheduling
            // succeeded.
            if (realm != null) {
                realm.close();
            }
        }
    }

    private static DiskCache findCache(String key) {
        Realm realm = Realm.getDefaultInstance();
        RealmQuery<DiskCache> where = realm.where(DiskCache.class).equalTo("key", key);
        RealmResults<DiskCache> realmResults = where.findAll();

        DiskCache cache = null;

        // Only the first row matching the key is returned; the result is null when none exists.
        if(realmResults.size() > 0) {
            cache = realmResults.get(0);
        }

        // The caller holds its own instance on this thread, so the returned row stays valid.
        realm.close();
        return cache;
    }

    /** Java serialization of object, as Base64 text for the disk cache row. */
    private static String serialize(Serializable object) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(object);
        out.close();
        return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
    }

    private static Object deserialize(String value) throws IOException {
        // Reverses serialize; a missing class is rethrown as an IOException, so callers handle one
        // exception type.
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(value, Base64.NO_WRAP)));
        try {
            return in.readObject();
        } catch (ClassNotFoundException e) {
            throw new IOException(e);
        } finally {
            in.close();
        }
    }
}
