/*
 * Completion callback for ad feedback requests that keeps the ad id and feedback type; on success
 * it builds a message naming both.
 */
package com.valrelor.beat.widgets.viewholder;

import com.valrelor.beat.concurrent.CompleteCallback;

final class BeatVCardAdFeedbackCallback extends CompleteCallback {

    private String adId;
    private String feedbackType;

    BeatVCardAdFeedbackCallback(BeatVCardAdItemViewHolder holder, String adId, String feedbackType) {
        this.adId = adId;
        this.feedbackType = feedbackType;
    }


    @Override
    protected final void onSuccess(Object obj) {
        // For ad "a1" and type "click" the text is "adId : a1# feedback: click -> success".
        StringBuilder stringbuilder = new StringBuilder("adId : ");
        stringbuilder.append(adId).append("# feedback: ").append(feedbackType).append(" -> success");
    }
}
