/*
 * Builds the future for a key and keeps a context, which the barrier cache passes back into
 * create.
 */
package com.valrelor.beat.concurrent;

import android.content.Context;

import java.util.concurrent.Future;

public abstract class FutureRequestFactory<K, Result> {
    final Context context;

    public FutureRequestFactory(Context context) {
        this.context = context;
    }

    public abstract Future<Result> create(Context context, K key);
}
