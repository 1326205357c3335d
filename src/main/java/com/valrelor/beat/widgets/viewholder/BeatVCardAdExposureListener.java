/*
 * Reports an ad as exposed once its cover image has finished loading, by sending expose feedback
 * through the radio service with the holder's session id.
 */
package com.valrelor.beat.widgets.viewholder;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.api.model.RadioAd;
import com.valrelor.beat.api.services.RadioService;
import com.valrelor.beat.preference.BeatPreference;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public final class BeatVCardAdExposureListener extends SimpleImageLoadingListener {

    private BeatVCardAdItemViewHolder holder;
    private RadioAd ad;

    public BeatVCardAdExposureListener(BeatVCardAdItemViewHolder holder, RadioAd ad) {
        this.holder = holder;
        this.ad = ad;
    }

    /**
     * Only successful loads reach this method; failed or cancelled loads fall through to the
     * library's empty defaults, so they send no feedback.
     */
    @Override
    public final void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        String adId = ad.getId();
        // Same session id fill as the click listener: an empty cached id is replaced from
        // preferences and kept on the holder.
        if (TextUtils.isEmpty(holder.radioSessionId)) {
            holder.radioSessionId = BeatPreference.getRadioSessionId();
        }

        BeatApp.getInstance().then(new RadioService(BeatApp.getInstance()).feedbackAd(holder.radioSessionId, adId, "expose"), new BeatVCardAdFeedbackCallback(holder, adId, "expose"));


    }
}
