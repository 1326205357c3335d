/*
 * Handles a tap on a standard ad's landing button: opens the ad's landing URL with the button's
 * context, then sends click feedback through the holder with the session id given at construction.
 */
package com.valrelor.beat.widgets.viewholder;

import com.valrelor.beat.helpers.CPCHelper;

import android.view.View;

import com.valrelor.beat.api.model.RadioAd;

public final class StandardAdLandingClickListener implements View.OnClickListener {


    private RadioChannelItemStandardAdViewHolder holder;
    private RadioAd ad;
    private String radioSessionId;

    public StandardAdLandingClickListener(RadioChannelItemStandardAdViewHolder holder, RadioAd ad, String radioSessionId) {
        this.holder = holder;
        this.ad = ad;
        this.radioSessionId = radioSessionId;
    }

    @Override
    public final void onClick(View view) {
        CPCHelper.launchCpcLanding(holder.landingBtn.getContext(), this.ad.getLandingUrl(), null);
        holder.feedbackForAd(this.radioSessionId, this.ad.getId(), "click");
    }
}
