/*
 * Sends a completion to onSuccess or onError depending on whether a throwable is present; errors
 * are ignored unless onError is overridden.
 */
package com.valrelor.beat.concurrent;

abstract public class CompleteCallback<T> implements CompleteCallable<T> {

    @Override
    public final void onComplete(T data, Throwable tr) {
        if (tr != null) {
            onError(tr);
        } else {
            onSuccess(data);
        }
    }

    public final void fireSuccess(T data) {
        onSuccess(data);
    }

    protected abstract void onSuccess(T data);
    protected void onError(Throwable tr) { /* Do nothing by default. */ }
}
