package com.valrelor.beat.caches;

import com.valrelor.beat.caches.cache.DiskCache;

import io.realm.Realm;

/**
 * Deletes the disk cache entries stored under the given key.
 */
public final class DiskCacheDeleteTransaction implements Realm.Transaction {

    private String key;

    public DiskCacheDeleteTransaction(CacheUtil cacheUtil, String key) {
        this.key = key;
    }

    @Override
    public final void execute(Realm realm) {
        // Deletes every row with this key, so duplicates go too; the CacheUtil argument goes
        // unused.
        realm.where(DiskCache.class).equalTo("key", key).findAll().deleteAllFromRealm();
    }
}
