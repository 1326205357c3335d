/*
 * Holds the views of a time-limited ad row in a radio channel list and runs a countdown to endAt
 * in its day, hour, minute and second fields. A detach detector view inside the row starts the
 * countdown when it attaches and stops it when it detaches, so the ticking runnable is queued only
 * while the row is in the window. Ad feedback goes to the radio service the same way as for the
 * standard ad row.
 */
package com.valrelor.beat.widgets.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.R;
import com.valrelor.beat.api.services.RadioService;
import com.valrelor.beat.concurrent.CompleteCallback;
import com.valrelor.beat.utils.TimeUtil;
import com.valrelor.beat.widgets.DetachDetectorView;

public final class RadioChannelItemTimeLimitAdViewHolder extends RecyclerView.ViewHolder {
    public TextView adTitle;
    public TextView adDesc;
    public TextView adTimerDay;
    private View adTimerDayUnit;
    private TextView adTimerHour;
    private TextView adTimerMin;
    private TextView adTimerSec;
    public ImageView adImage;
    public ImageView adIconImage;
    /**
     * End time in epoch milliseconds, compared with System.currentTimeMillis; set it before the
     * row attaches or before calling startTimer, since each tick reads it afresh.
     */
    public long endAt;

    // Reschedules itself every second until endAt has passed
    private Runnable updateTimerRunnable = new Runnable() {
        @Override
        public final void run() {
            // Remaining time; zero or less ends the countdown without rescheduling and without
            // touching the views, so they keep the last value shown.
            long diff = RadioChannelItemTimeLimitAdViewHolder.this.endAt - System.currentTimeMillis();
            final String s;
            if (diff <= 0L) {
                s = null;
            } else {
                // Rescheduled before the views are updated; stopTimer removes this pending post.
                itemView.postDelayed(RadioChannelItemTimeLimitAdViewHolder.this.updateTimerRunnable, 1000L);
                s = TimeUtil.getDayHourMinuteSec(diff);
            }

            if(s != null) {
                // The formatted text is split on commas into day, hour, minute and second; any
                // other part count leaves the views unchanged.
                final String[] split = s.split(",");
                if(split.length == 4) {
                    // A zero day count hides the day field and its unit, and a nonzero one shows
                    // both again, which matters when the holder is reused for another ad.
                    if(Integer.parseInt(split[0]) == 0) {
                        adTimerDay.setVisibility(View.GONE);
                        adTimerDayUnit.setVisibility(View.GONE);
                    } else {
                        adTimerDay.setVisibility(View.VISIBLE);
                        adTimerDayUnit.setVisibility(View.VISIBLE);
                        adTimerDay.setText(split[0]);
                    }

                    adTimerHour.setText(split[1]);
                    adTimerMin.setText(split[2]);
                    adTimerSec.setText(split[3]);
                }
            }
        }
    };



    public RadioChannelItemTimeLimitAdViewHolder(View itemView) {
        super(itemView);

        adTitle = (TextView) itemView.findViewById(R.id.view_radio_item_list_display_limit_ad_title);

        adDesc = (TextView) itemView.findViewById(R.id.view_radio_item_list_display_limit_ad_desc);

        adTimerDay = (TextView) itemView.findViewById(R.id.view_radio_item_list_display_limit_ad_timer_day);

        adTimerDayUnit = itemView.findViewById(R.id.view_radio_item_list_display_limit_ad_timer_day_delim);

        adTimerHour = (TextView) itemView.findViewById(R.id.view_radio_item_list_display_limit_ad_timer_hour);

        adTimerMin = (TextView) itemView.findViewById(R.id.view_radio_item_list_display_limit_ad_timer_min);

        adTimerSec = (TextView) itemView.findViewById(R.id.view_radio_item_list_display_limit_ad_timer_sec);

        adImage = (ImageView) itemView.findViewById(R.id.view_radio_item_list_display_limit_ad_image);

        adIconImage = (ImageView) itemView.findViewById(R.id.view_radio_item_list_display_limit_ad_icon);

        DetachDetectorView detachView = (DetachDetectorView) itemView.findViewById(R.id.view_radio_item_list_display_limit_ad_detach_detector);
        // Attach and detach drive the countdown, so it stops when the row leaves the window and
        // resumes with the current remaining time when it returns.
        detachView.setOnAttachDetachListener(new DetachDetectorView.OnAttachDetachListener() {
            @Override
            public final void onAttach() {
                startTimer();
            }

            @Override
            public final void onDetach() {
                stopTimer();
            }
        });
    }

    /**
     * Removes any pending tick first so repeated attaches or calls leave a single queued runnable,
     * then posts one to run right away.
     */
    public void startTimer() {
        if (itemView != null) {
            stopTimer();
            itemView.post(updateTimerRunnable);
        }
    }

    private void stopTimer() {
        if (itemView != null) {
            itemView.removeCallbacks(updateTimerRunnable);
        }
    }

    /**
     * Sends feedback of the given type for an ad; the success callback builds a message naming the
     * ad and the type.
     */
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
