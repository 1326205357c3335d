/*
 * Sends an "expose" feedback for a card ad when its cover image finishes loading. The report is
 * tied to onLoadingComplete, so a failed or cancelled load sends nothing. It shares the holder's
 * session id field with AdClickListener.
 */
package com.valrelor.beat.widgets.viewholder;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.api.model.RadioAd;
import com.valrelor.beat.api.services.RadioService;
import com.valrelor.beat.concurrent.CompleteCallback;
import com.valrelor.beat.preference.BeatPreference;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public final class AdExposureListener extends SimpleImageLoadingListener {
    private final StoreCardAdItemViewHolder holder;
    private final RadioAd ad;

    public AdExposureListener(StoreCardAdItemViewHolder holder, RadioAd ad) {
        this.holder = holder;
        this.ad = ad;
    }

    @Override
    public final void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        final String adId = this.ad.getId();
        final String feedbackType = "expose";
        // This is the same fallback as on click: an empty session id is replaced with the value
        // stored in preferences and kept on the holder.
        if (TextUtils.isEmpty(this.holder.radioSessionId)) {
            this.holder.radioSessionId = BeatPreference.getRadioSessionId();
        }
        // The listener handles only the success path of the feedback request; the view is not
        // changed either way.
        BeatApp.getInstance().then(new RadioService(BeatApp.getInstance()).feedbackAd(this.holder.radioSessionId, adId, feedbackType), new CompleteCallback() {
            @Override
            protected final void onSuccess(Object result) {
                new StringBuilder("adId : ").append(adId).append("# feedback: ")
                        .append(feedbackType).append(" -> success");
            }
        });
    }
}
