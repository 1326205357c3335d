/*
 * Realm-persisted string key/value pair whose key is fixed at construction while its value can be
 * replaced later through the proxy setter.
 */
package com.valrelor.beat.caches.cache;

import io.realm.DiskCacheRealmProxyInterface;
import io.realm.RealmObject;

public class DiskCache extends RealmObject implements DiskCacheRealmProxyInterface {
    private String key;
    private String value;

    public DiskCache() {
    }

    public DiskCache(final String key, final String value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public String realmGet$key() {
        return key;
    }

    @Override
    public String realmGet$value() {
        return value;
    }

    /**
     * Overwrites only the value; the key stays unchanged.
     */
    public void realmSet$value(final String value) {
        this.value = value;
    }
}
