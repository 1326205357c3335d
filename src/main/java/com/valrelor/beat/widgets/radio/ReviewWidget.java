/*
 * A two-step review prompt tied to a radio ad. setAd fades the widget in after the review CTA
 * delay, reports an "expose" feedback for the ad and shows the first question. currentMode drives
 * both buttons: from MODE_INIT, OK moves to MODE_GOOD and Cancel moves to MODE_BAD. In either of
 * those later steps, any button press ends in removeView, which fades the widget out and detaches
 * it from its parent. Analytics go through the static sendGAEvent, and setVisibility(VISIBLE) also
 * fires an expose event. setAd must run before the buttons respond, since it installs their
 * listeners.
 */
package com.valrelor.beat.widgets.radio;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.R;
import com.valrelor.beat.activities.BeatActivity;
import com.valrelor.beat.api.model.RadioAd;
import com.valrelor.beat.api.model.TrackCTAPolicy;
import com.valrelor.beat.api.services.RadioService;
import com.valrelor.beat.dialogs.CustomerMessageDialogFragment;
import com.valrelor.beat.helpers.ga.GAHelper;
import com.valrelor.beat.helpers.ga.GAStateMachine;
import com.valrelor.beat.helpers.ga.GAValue;
import com.valrelor.beat.preference.BeatPreference;
import com.valrelor.beat.utils.ScreenObserver;

public class ReviewWidget extends RelativeLayout {
    private Context context;

    private static final int MODE_INIT = 0;
    private static final int MODE_GOOD = 1;
    private static final int MODE_BAD  = 2;

    /**
     * Read by the click listeners installed in setAd to decide what each button does, and written
     * only by setMode.
     */
    int currentMode = MODE_INIT;

    ImageView description;

    TextView btnOK;

    TextView btnCancel;

    private View view;

    /**
     * Hides the three controls, swaps the image and both button labels for the chosen step, then
     * shows them again. An unknown mode keeps the old image and labels but still ends visible.
     * MODE_GOOD and MODE_BAD use the same cancel label.
     */
    private void setMode(int mode) {
        currentMode = mode;
        setVisible(false);
        switch (mode) {
        case MODE_INIT:
            description.setImageResource(R.drawable.text_3);
            btnOK.setText(getResources().getString(R.string.review_widget_good_btn));
            btnCancel.setText(getResources().getString(R.string.review_widget_bad_btn));
            break;
        case MODE_GOOD:
            description.setImageResource(R.drawable.text_5);
            btnOK.setText(getResources().getString(R.string.review_widget_good_sure_btn));
            btnCancel.setText(getResources().getString(R.string.review_widget_good_listen_btn));
            break;
        case MODE_BAD:
            description.setImageResource(R.drawable.text_4);
            btnOK.setText(getResources().getString(R.string.review_widget_bad_sure_btn));
            btnCancel.setText(getResources().getString(R.string.review_widget_good_listen_btn));
            break;
        }
        setVisible(true);
    }

    public ReviewWidget(Context context) {
        this(context, null);
    }

    public ReviewWidget(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ReviewWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        inflate(context, R.layout.widget_google_review, this);
        view = findViewById(R.id.outside);
        description = (ImageView) findViewById(R.id.review_description);
        btnOK = (TextView) findViewById(R.id.btn_okay);
        btnCancel = (TextView) findViewById(R.id.btn_cancel);
    }

    /**
     * Toggles only the description and buttons, not the widget itself, so the overridden
     * setVisibility and its expose event are not reached from here.
     */
    final void setVisible(boolean visisble) {
        description.setVisibility(visisble ? VISIBLE : GONE);
        btnOK.setVisibility(visisble ? VISIBLE : GONE);
        btnCancel.setVisibility(visisble ? VISIBLE : GONE);
    }

    public void setAd(final RadioAd ad) {
        // A null ad, or one without an id, skips all setup and runs the fade-out and detach
        // instead.
        if(ad == null || ad.getId() == null) {
            removeView();
            return;
        }

        Animation anim = AnimationUtils.loadAnimation(context, R.anim.fade_in);
        // Delays the fade-in by the per-type display delay stored in BeatPreference for the review
        // CTA.
        anim.setStartOffset(BeatPreference.getDisplayDelayByType(TrackCTAPolicy.CTA_TYPE_REVIEW));
        final ReviewWidget widget = this;
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // If the widget is no longer shown when the fade-in ends, no expose feedback or
                // shown time is recorded, and setMode never fills in the controls.
                if (!isShown()) {
                    return;
                }
                RadioService radioService = new RadioService(BeatApp.getInstance());
                radioService.feedbackAdWithoutRadioSessionId(ad.getId(), "expose");
                // The shown time is stored only after a fade-in that finished while the widget was
                // visible.
                BeatPreference.setLastCTAShownTimeByType(TrackCTAPolicy.CTA_TYPE_REVIEW);
                widget.setMode(MODE_INIT);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // no-op
            }
        });
        startAnimation(anim);

        // Captured once, when setAd runs. The click handlers use this snapshot and check at click
        // time whether it is null or no longer showing.
        final BeatActivity recentShownActivity = ScreenObserver.getRecentShownActivity();

        btnOK.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (currentMode) {
                case MODE_INIT:
                    setMode(MODE_GOOD);
                    sendGAEvent("click", "click_yes");
                    break;
                case MODE_GOOD:
                    // The review broadcast and the "optout" feedback need a showing activity, but
                    // the GA event and removeView happen in every case.
                    if(recentShownActivity != null && recentShownActivity.showing) {
                        recentShownActivity.sendBroadcast(new Intent("com.valrelor.beat.noti.action.google_play_review"));
                        RadioService radioService = new RadioService(BeatApp.getInstance());
                        radioService.feedbackAdWithoutRadioSessionId(ad.getId(), "optout");
                    }
                    sendGAEvent("click", "click_review");
                    removeView();
                    break;
                case MODE_BAD:
                    if(recentShownActivity != null && recentShownActivity.showing) {
                        CustomerMessageDialogFragment.showDialog(recentShownActivity);
                    }
                    // The review-done flag is set on this feedback path even if the dialog could
                    // not be shown. The MODE_GOOD path does not set it.
                    BeatPreference.setGooglePlayReviewDone(true);
                    sendGAEvent("click", "click_feedback");
                    removeView();
                    break;
                }
            }
        });
        btnCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // In MODE_INIT, Cancel moves to the negative branch. In the later steps it only
                // dismisses, with a GA label specific to the step.
                switch (currentMode) {
                case MODE_INIT:
                    setMode(MODE_BAD);
                    sendGAEvent("click", "click_no_at_init");
                    break;
                case MODE_GOOD:
                    sendGAEvent("click", "click_no_at_review");
                    removeView();
                    break;
                case MODE_BAD:
                    sendGAEvent("click", "click_no_at_feedback");
                    removeView();
                    break;
                }
            }
        });
    }

    /**
     * Fades out, then, when the animation ends, records "close" as the last activity for the
     * review type and detaches the widget. The parent check lets this finish harmlessly if the
     * widget was already detached.
     */
    final void removeView() {
        Animation anim = AnimationUtils.loadAnimation(context, R.anim.fade_out);
        final ReviewWidget widget = this;
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                BeatPreference.setLastActivityByType(TrackCTAPolicy.CTA_TYPE_REVIEW, "close");
                if (widget.getParent() != null) {
                    ((ViewGroup)widget.getParent()).removeView(widget);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        startAnimation(anim);
    }

    /**
     * Every call with VISIBLE sends an expose event with an empty label, including repeated calls.
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility == View.VISIBLE) {
            sendGAEvent("expose", "");
        }
    }

    /**
     * Only the type "expose" is special: it gets the action "expose review widget" and the
     * non-interactive flag. Any other type is reported as "click review widget" with flag 0. The
     * screen state comes from a fresh state machine moved to RADIO and then peeked toward
     * TERMINAL.
     */
    static void sendGAEvent(String type, String eventLabel) {
        boolean isExposeEvent = "expose".equals(type);

        GAHelper.getInstance().sendEvent(
                new GAStateMachine().transition(GAValue.STATE.RADIO).peekTransition(GAValue.STATE.TERMINAL),
                GAValue.EVENT_CATEGORY.REVIEW,
                isExposeEvent ? "expose review widget" : "click review widget", eventLabel, GAHelper.NO_EVENT_VALUE,
               isExposeEvent ? GAHelper.NON_INTERACTIVE_EVENT : 0);
    }
}
