/*
 * Handles a tap on a card ad: it sends a "click" feedback for the ad to the radio service under
 * the holder's session id, then opens the ad's landing page from the image view's context.
 */
package com.valrelor.beat.widgets.viewholder;

import com.valrelor.beat.helpers.CPCHelper;

import android.text.TextUtils;
import android.view.View;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.api.model.RadioAd;
import com.valrelor.beat.api.services.RadioService;
import com.valrelor.beat.concurrent.CompleteCallback;
import com.valrelor.beat.preference.BeatPreference;

public final class AdClickListener implements View.OnClickListener {
    private final RadioAd ad;
    private final StoreCardAdItemViewHolder holder;

    public AdClickListener(StoreCardAdItemViewHolder holder, RadioAd ad) {
        this.holder = holder;
        this.ad = ad;
    }

    @Override
    public final void onClick(View v) {
        final String adId = ad.getId();
        final String feedbackType = "click";
        // The holder reads its session id from the cache when it is built. When that id is empty
        // or null, it is taken from preferences and written back, so later feedback from the same
        // holder reuses it.
        if (TextUtils.isEmpty(holder.radioSessionId)) {
            holder.radioSessionId = BeatPreference.getRadioSessionId();
        }
        BeatApp.getInstance().then(
                new RadioService(BeatApp.getInstance()).feedbackAd(holder.radioSessionId, adId, feedbackType),
                new CompleteCallback() {
                    @Override
                    protected final void onSuccess(Object result) {
                        new StringBuilder("adId : ").append(adId).append("# feedback: ").append(feedbackType).append(" -> success");
                    }
                });
        // This call sits outside the feedback callback, so the landing page opens whatever the
        // outcome of the feedback request.
        CPCHelper.launchCpcLanding(holder.roundedImageView.getContext(), ad.getLandingUrl(), null);
    }
}
