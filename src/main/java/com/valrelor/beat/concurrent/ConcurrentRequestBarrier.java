package com.valrelor.beat.concurrent;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds callbacks waiting on one shared result; once result is set, later submitters are answered
 * at once.
 */
public class ConcurrentRequestBarrier<Result> {

    List<CompleteCallback<Result>> waiters = new ArrayList<CompleteCallback<Result>>();
    Result result;
    /**
     * Zero-length array used only as a monitor.
     */
    final Object[] lock = new Object[0];

    public ConcurrentRequestBarrier(Context context) {

    }

    public final void submit(final CompleteCallback<Result> callback) {
        synchronized(lock) {
            if (result != null) {
                /* Since it have result, we don't need to block this caller. Fire directly. */
                callback.fireSuccess(result);
            } else {
                    /* Queued for fire by complete-time. */
                waiters.add(callback);
            }
        }
    }

}
