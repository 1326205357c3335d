/*
 * Merges concurrent requests for the same key into one. The first call for a key stores a new
 * barrier and starts the factory's future. Later calls queue on that barrier, or get the stored
 * result at once. A success keeps the result cached in the barrier. An error removes the key, so
 * the next call starts a fresh request.
 */
package com.valrelor.beat.concurrent;

import com.valrelor.beat.BeatApp;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;

public final class ConcurrentRequestBarrierCache<K, Result> {

    private Map<K, ConcurrentRequestBarrier<Result>> cache = new HashMap<K, ConcurrentRequestBarrier<Result>>();

    final public void process(final FutureRequestFactory<K, Result> factory, final K key, final CompleteCallback<Result> callback) {

        ConcurrentRequestBarrier<Result> barrier = cache.get(key);
        if (barrier != null) {
            barrier.submit(callback);
        } else {
            final ConcurrentRequestBarrier<Result> barrier1 = new ConcurrentRequestBarrier<Result>(factory.context);
            cache.put(key, barrier1);
            // The callback is queued before the request starts, so it is reached whenever the
            // result arrives.
            barrier1.submit(callback);

            Future<Result> future = factory.create(factory.context, key);
            BeatApp.getInstance().then(future, new CompleteCallback<Result>() {
                @Override
                public final void onSuccess(Result data) {
                    // Waiters are fired under the barrier's lock. A racing submit therefore either
                    // queues first and is fired here, or sees the stored result and fires itself.
                    synchronized (barrier1.lock) {
                        barrier1.result = data;
                        for (CompleteCallback<Result> callback : barrier1.waiters) {
                            callback.fireSuccess(data);
                        }
                        // Clearing the list drops the fired callbacks; later submits are answered
                        // from the stored result instead.
                        barrier1.waiters.clear();
                    }
                }

                @Override
                protected final void onError(Throwable tr) {
                    // A failed request leaves no barrier, so a later call for the key asks again.
                    synchronized (barrier1.lock) {
                        cache.remove(key);
                        for (CompleteCallback<Result> callback : barrier1.waiters) {
                            callback.onComplete(null, tr);
                        }
                        barrier1.waiters.clear();
                    }
                }
            });
        }
    }

}
