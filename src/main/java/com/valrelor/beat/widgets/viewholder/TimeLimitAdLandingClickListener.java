/*
 * Handles a tap on a time-limited ad: opens its landing URL from the row's context, then has the
 * holder send click feedback with the session id passed in at construction.
 */
package com.valrelor.beat.widgets.viewholder;

import com.valrelor.beat.helpers.CPCHelper;

import android.view.View;

import com.valrelor.beat.api.model.RadioAd;

public final class TimeLimitAdLandingClickListener implements View.OnClickListener {

    private RadioChannelItemTimeLimitAdViewHolder holder;
    private RadioAd ad;
    private String radioSessionId;

    public TimeLimitAdLandingClickListener(RadioChannelItemTimeLimitAdViewHolder holder, RadioAd ad, String radioSessionId) {
        this.holder = holder;
        this.ad = ad;
        this.radioSessionId = radioSessionId;
    }

    @Override
    public final void onClick(View view) {
        CPCHelper.launchCpcLanding(holder.itemView.getContext(), ad.getLandingUrl(), null);
        holder.feedbackForAd(radioSessionId, ad.getId(), "click");
    }
}
