/*
 * Wraps a cached value with an Expire policy that decides whether the value may still be read; the
 * policy defaults to AlwaysExpire.get() when none is given.
 */
package com.valrelor.beat.caches;

import com.valrelor.beat.caches.expire.AlwaysExpire;
import com.valrelor.beat.caches.expire.Expire;

public class Cacheable<T> {
    private T cachedObject;

    private Expire expire = AlwaysExpire.get();

    public Cacheable() {
    }

    public Cacheable(T cachedObject) {
        this.cachedObject = cachedObject;
    }

    public Cacheable(T cachedObject, Expire expire) {
        this.cachedObject = cachedObject;
        this.expire = expire;
    }

    public final T getCachedObject() {
        return this.isExpired() ? null : cachedObject;
    }

    /**
     * Hands out the value once: after reading, the policy is switched to AlwaysExpire.get(), which
     * CacheUtil.get consults through isExpired on later reads.
     */
    protected final T consumeCachedObject() {
        T t = getCachedObject();

        expire = AlwaysExpire.get();

        return t;
    }

    protected final boolean isExpired() {
        return expire.isExpire();
    }

    @Override
    public String toString() {
        return "Cacheable{" +
                "expire=" + expire +
                ", cachedObject=" + cachedObject +
                '}';
    }
}
