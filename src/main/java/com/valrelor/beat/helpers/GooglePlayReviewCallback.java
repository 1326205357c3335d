/*
 * Completion handler for the review-quest request that only logs the returned flag on success; the
 * receiver argument is ignored.
 */
package com.valrelor.beat.helpers;

import android.util.Log;

import com.valrelor.beat.concurrent.CompleteCallback;

final class GooglePlayReviewCallback extends CompleteCallback<Boolean> {
    GooglePlayReviewCallback(NotificationActionReceiver receiver) {
    }

    @Override
    protected void onSuccess(Boolean result) {
        Log.i("NotificationActionReceiver", "구글플레이 리뷰 미션 완료: " + result);
    }

}
