/*
 * Wraps a future so that get applies a function to its result. Cancellation and status queries go
 * straight to the wrapped future, so isDone can be true before the function has ever run.
 */
package com.valrelor.beat.concurrent;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class FutureChain<I, O> implements Future<O> {
    private final Future<I> future;
    private final ChainFunction<I, O> callback;

    public FutureChain(Future<I> future, ChainFunction<I, O> callback) {
        this.future = future;
        this.callback = callback;
    }

    @Override
    public final boolean cancel(boolean b) {
        return future.cancel(b);
    }

    @Override
    public final boolean isCancelled() {
        return future.isCancelled();
    }

    @Override
    public final boolean isDone() {
        return future.isDone();
    }

    @Override
    public final O get() throws InterruptedException, ExecutionException {
        // The function runs on the calling thread at each get, so two get calls run it twice.
        I data = future.get();
        return callback.call(data);
    }

    @Override
    public final O get(long timeout, TimeUnit timeUnit) throws InterruptedException, ExecutionException, TimeoutException {
        // The timeout covers only the wait for the inner future; the function's own run time is
        // not bounded.
        I data = future.get(timeout, timeUnit);
        return callback.call(data);
    }
}
