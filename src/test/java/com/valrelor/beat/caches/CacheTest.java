package com.valrelor.beat.caches;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.TestApp;
import com.valrelor.beat.caches.cache.PrimitiveTypeCache;
import com.valrelor.beat.caches.expire.NeverExpire;
import com.valrelor.beat.caches.expire.TimerExpire;
import com.valrelor.beat.concurrent.CompleteCallback;
import com.valrelor.beat.concurrent.ConcurrentRequestBarrierCache;
import com.valrelor.beat.concurrent.FutureRequestFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/** The memory cache with expiry and consumption, the disk cache kept in Realm, and shared requests. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    @Test
    public void memoryEntriesExpireAndAreConsumedOnce() {
        assertFalse(TimerExpire.get(30).isExpire());
        assertTrue(TimerExpire.get(-1).isExpire());

        CacheUtil cache = CacheUtil.getInstance();
        cache.put("welcome.ad.date", new PrimitiveTypeCache.LongCache(42L, TimerExpire.get(60)));
        assertFalse(cache.isExpired("welcome.ad.date"));
        assertEquals(Long.valueOf(42L), cache.<Long>getCachedObject("welcome.ad.date"));

        cache.put("old", new PrimitiveTypeCache.LongCache(7L, TimerExpire.get(-1)));
        assertTrue(cache.isExpired("old"));
        assertNull(cache.<Long>getCachedObject("old"));
        assertNull(cache.<Long>getCachedObject("never.stored"));

        cache.put("once", new PrimitiveTypeCache.StringCache("token", NeverExpire.get()));
        assertEquals("token", cache.<String>consumeCachedObject("once"));
        assertTrue(cache.isExpired("once"));
        assertNull(cache.<String>consumeCachedObject("once"));

        cache.remove("welcome.ad.date");
        assertTrue(cache.isExpired("welcome.ad.date"));
    }

    @Test
    public void diskEntriesAreStoredAndReplaced() throws Exception {
        final CacheUtil cache = CacheUtil.getInstance();
        cache.putCacheToDisk("channels", new ArrayList<>(Arrays.asList("7", "8")));
        assertEquals(Arrays.asList("7", "8"), TestApp.waitFor(new Callable<ArrayList<String>>() {
            @Override public ArrayList<String> call() { return cache.<ArrayList<String>>getCacheFromDisk("channels"); }
        }, 5000));
        cache.putCacheToDisk("channels", new ArrayList<>(Arrays.asList("9")));
        assertEquals(Arrays.asList("9"), TestApp.waitFor(new Callable<Boolean>() {
            @Override public Boolean call() { return Arrays.asList("9").equals(cache.<ArrayList<String>>getCacheFromDisk("channels")); }
        }, 5000) ? Arrays.asList("9") : cache.<ArrayList<String>>getCacheFromDisk("channels"));
        assertNull(cache.<ArrayList<String>>getCacheFromDisk("missing"));
    }

    @Test
    public void failedSharedRequestAnswersItsCallerAndIsAskedAgain() throws Exception {
        final int[] asked = new int[1];
        FutureRequestFactory<String, String> factory = new FutureRequestFactory<String, String>(BeatApp.getInstance()) {
            @Override public Future<String> create(Context context, final String key) {
                FutureTask<String> task = new FutureTask<>(new Callable<String>() {
                    @Override public String call() throws Exception {
                        if (asked[0]++ == 0) throw new java.io.IOException("offline");
                        return "user " + key;
                    }
                });
                task.run();
                return task;
            }
        };
        ConcurrentRequestBarrierCache<String, String> users = new ConcurrentRequestBarrierCache<>();
        final Object[] first = new Object[1];
        final Object[] second = new Object[1];
        users.process(factory, "1004", new CompleteCallback<String>() {
            @Override protected void onSuccess(String data) { first[0] = data; }
            @Override protected void onError(Throwable tr) { first[0] = tr; }
        });
        assertTrue("the failed request never answers", TestApp.waitFor(new Callable<Object>() {
            @Override public Object call() { return first[0]; }
        }, 5000) instanceof Throwable);
        users.process(factory, "1004", new CompleteCallback<String>() {
            @Override protected void onSuccess(String data) { second[0] = data; }
        });
        assertEquals("user 1004", TestApp.waitFor(new Callable<Object>() {
            @Override public Object call() { return second[0]; }
        }, 5000));
    }
}
