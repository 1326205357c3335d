/*
 * Decides from a track lookup result whether the shared needPoint flag can be cleared, then
 * releases a latch so a waiting caller can read the flag. The flag is cleared when the track has a
 * non-empty media id or when its bought value equals 2. Otherwise, and on any error, the flag
 * keeps whatever value the caller gave it.
 */
package com.valrelor.beat.activities;

import android.text.TextUtils;

import com.valrelor.beat.provider.contents.TrackContent;
import com.valrelor.beat.provider.resolvers.BaseResolver;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

final class SyncPlayCostCheckHandler implements BaseResolver.AlbumListWithTotalCountResultHandler {
    private AtomicBoolean needPoint;
    private CountDownLatch waiter;

    SyncPlayCostCheckHandler(SyncPlayActivity.SyncPlayListenerStateMachine syncPlayListenerStateMachine, AtomicBoolean atomicBoolean, CountDownLatch countDownLatch) {
        this.needPoint = atomicBoolean;
        this.waiter = countDownLatch;
    }

    @Override
    public final void onSuccess(Object result) {
        TrackContent trackContent = (TrackContent) result;
        if (!TextUtils.isEmpty(trackContent.getMediaId())) {
            this.needPoint.set(false);
        } else if (trackContent.getBought() == 2) {
            this.needPoint.set(false);
        }
        // Counted down on every outcome, so a thread blocked on the latch is released whether or
        // not the flag changed.
        this.waiter.countDown();
    }

    @Override
    public final void onError(Throwable error) {
        this.waiter.countDown();
    }
}
