/*
 * When a card ad is tapped, reports click feedback to the radio service and then opens the ad's
 * landing URL from the image view's context.
 */
package com.valrelor.beat.widgets.viewholder;

import com.valrelor.beat.helpers.CPCHelper;

import android.text.TextUtils;
import android.view.View;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.api.model.RadioAd;
import com.valrelor.beat.api.services.RadioService;
import com.valrelor.beat.preference.BeatPreference;

public final class BeatVCardAdClickListener implements View.OnClickListener {

    private BeatVCardAdItemViewHolder holder;
    private RadioAd ad;

    public BeatVCardAdClickListener(BeatVCardAdItemViewHolder holder, RadioAd ad) {
        this.holder = holder;
        this.ad = ad;
    }



    @Override
    public final void onClick( View view) {
        String adId = ad.getId();
        // The session id is filled from preferences when the holder's cached value is null or
        // empty, and written back so later feedback reuses it.
        if(TextUtils.isEmpty(holder.radioSessionId)) {
            holder.radioSessionId = BeatPreference.getRadioSessionId();
        }

        BeatApp.getInstance().then( new RadioService(BeatApp.getInstance()).feedbackAd(holder.radioSessionId, adId, "click"), new BeatVCardAdFeedbackCallback(holder, adId, "click") );

        CPCHelper.launchCpcLanding(holder.roundedImageView.getContext(), ad.getLandingUrl(), null);
    }


}
