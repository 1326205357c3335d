/*
 * Holds the views of a standard ad row in a radio channel list and sends ad feedback for it. The
 * constructor looks up the image, icon, title, description and landing button, then resizes the ad
 * image to a configured height. Feedback goes to the radio service through the app's then helper,
 * with a callback whose success handler builds a message naming the ad and feedback type; the
 * landing click listener calls feedbackForAd after opening the landing page.
 */
package com.valrelor.beat.widgets.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.R;
import com.valrelor.beat.api.services.RadioService;
import com.valrelor.beat.concurrent.CompleteCallback;
import com.valrelor.beat.helpers.ViewSizeHelper;

public final class RadioChannelItemStandardAdViewHolder extends RecyclerView.ViewHolder {

    public ImageView adImageView;
    public ImageView iconImageView;
    public TextView titleTextView;
    public TextView descTextView;
    public TextView landingBtn;

    public RadioChannelItemStandardAdViewHolder(View itemView) {
        super(itemView);

        adImageView = (ImageView) itemView.findViewById(R.id.view_radio_item_list_display_standard_ad_image);

        iconImageView = (ImageView) itemView.findViewById(R.id.view_radio_item_list_display_standard_ad_icon);

        titleTextView = (TextView) itemView.findViewById(R.id.view_radio_item_list_display_standard_ad_title);

        descTextView = (TextView) itemView.findViewById(R.id.view_radio_item_list_display_standard_ad_desc);

        landingBtn = (TextView) itemView.findViewById(R.id.view_radio_item_list_display_standard_ad_button);

        // The cast needs the image's parent to be a LinearLayout; the height comes from a named
        // value in the size helper, so every standard ad image gets the same height.
        LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) adImageView.getLayoutParams();
        p.height = ViewSizeHelper.getInstance().getValue("RADIO_CHANNEL_AD_STANDARD_IMAGE_HEIGHT");
        adImageView.setLayoutParams(p);
    }

    public void feedbackForAd(String radioSessionId, final String adId, final String feedbackType) {
        BeatApp.getInstance().then(
                new RadioService(BeatApp.getInstance()).feedbackAd(radioSessionId, adId, feedbackType),
                new CompleteCallback() {
                    @Override
                    protected final void onSuccess(Object o) {
                        StringBuilder sb = new StringBuilder();
                        sb.append("adId : ")
                            .append(adId)
                            .append("# feedback: ")
                            .append(feedbackType)
                            .append(" -> success");
                    }
                }
        );
    }
}
