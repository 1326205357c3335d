package com.valrelor.beat.provider;

import com.valrelor.beat.TestApp;
import com.valrelor.beat.provider.resolvers.BaseResolver;

import java.util.concurrent.Callable;

/** Test support for helper E's provider tests: waits for a resolver call's result handler. */
final class Await implements BaseResolver.AlbumListWithTotalCountResultHandler<Object>,
        BaseResolver.VoidResultHandler, BaseResolver.AddRemoveTracksResultHandler<Object> {
    private volatile boolean done;
    volatile Object result;
    volatile Throwable error;
    volatile int count;

    @Override public void onSuccess(Object r) { result = r; done = true; }
    @Override public void onSuccess() { done = true; }
    @Override public void onSuccess(int c, Object r) { count = c; result = r; done = true; }
    @Override public void onError(Throwable e) { error = e; done = true; }

    /** Waits for the handler; fails on a resolver error. */
    @SuppressWarnings("unchecked")
    <T> T get() throws Exception {
        awaitDone();
        if (error != null) {
            throw new AssertionError("resolver error", error);
        }
        return (T) result;
    }

    /** Waits for the handler and returns its error (null when it succeeded). */
    Throwable failure() throws Exception {
        awaitDone();
        return error;
    }

    private void awaitDone() throws Exception {
        Boolean ok = TestApp.waitFor(new Callable<Boolean>() {
            @Override public Boolean call() { return done; }
        }, 15000);
        if (!ok) {
            throw new AssertionError("the resolver never answered");
        }
    }
}
