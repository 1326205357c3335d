/*
 * Receives a completion's data, plus a throwable when it failed.
 */
package com.valrelor.beat.concurrent;

public interface CompleteCallable<T> {
    public void onComplete(T data, Throwable tr);
}
