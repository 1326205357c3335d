/*
 * Shows a friend-invitation call-to-action panel on the radio screen. The constructor inflates the
 * layout, offsets the button row by the track item size, and fades the panel in after a per-type
 * delay, recording the shown time if the fade ends while the panel is visible. setTitleImage
 * supplies the ad and the image, reports an "expose" feedback, and wires the close and per-network
 * buttons. A network button either asks to install the app, or sends the invitation, reports a
 * "click", records the action and removes the widget. Setting visibility to VISIBLE sends an
 * analytics expose event.
 */
package com.valrelor.beat.widgets.radio;


import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.valrelor.beat.R;
import com.valrelor.beat.api.model.RadioAd;
import com.valrelor.beat.api.model.TrackCTAPolicy;
import com.valrelor.beat.api.services.RadioService;
import com.valrelor.beat.helpers.InvitationHelper;
import com.valrelor.beat.helpers.ViewSizeHelper;
import com.valrelor.beat.helpers.ga.GAHelper;
import com.valrelor.beat.helpers.ga.GAStateMachine;
import com.valrelor.beat.helpers.ga.GAValue;
import com.valrelor.beat.preference.BeatPreference;
import com.valrelor.beat.utils.ScreenObserver;

public class InviteWidget extends RelativeLayout {
    /**
     * Set only in setTitleImage, before the button listeners that read ad.getId() are attached.
     */
    private RadioAd ad;

    private final Context context;

    private View view;
    private View btnInviteClose;
    private ImageView imgInviteInfo;
    private View wrapperInviteBtn;
    private View btnInviteOther;
    private View btnInviteFb;
    private View btnInviteKakao;
    private View btnInviteBand;

    public InviteWidget(Context context) {
        this(context, null);
    }

    public InviteWidget(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public InviteWidget(final Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        inflate(context, R.layout.widget_invite_friends, this);

        view = findViewById(R.id.widget_outside);
        btnInviteClose = findViewById(R.id.btn_radio_invite_close);
        imgInviteInfo = (ImageView) findViewById(R.id.img_invite_info);
        wrapperInviteBtn = findViewById(R.id.wrapper_invite_btn);
        btnInviteOther = findViewById(R.id.btn_radio_invite_other);
        btnInviteFb = findViewById(R.id.btn_radio_invite_fb);
        btnInviteKakao = findViewById(R.id.btn_radio_invite_kakao);
        btnInviteBand = findViewById(R.id.btn_radio_invite_band);

        int radioTrackItemSize = ViewSizeHelper.getInstance().getValue("RADIO_CHANNEL_TRACK_ITEM_SIZE");
        FrameLayout.LayoutParams wrapperParams = (FrameLayout.LayoutParams) wrapperInviteBtn.getLayoutParams();
        // The button row sits at 45% of the radio track item size; for example, an item size of
        // 400 gives a topMargin of 180. The cast requires the row's parent to give it FrameLayout
        // params.
        wrapperParams.topMargin = (int) (radioTrackItemSize * 0.45);
        wrapperInviteBtn.setLayoutParams(wrapperParams);

        Animation fadeIn = AnimationUtils.loadAnimation(this.context, R.anim.fade_in);
        // The start offset delays the fade by the per-type display delay.
        fadeIn.setStartOffset(BeatPreference.getDisplayDelayByType(TrackCTAPolicy.CTA_TYPE_INVITE));
        fadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public final void onAnimationEnd(Animation animation) {
                // isShown also checks the ancestors, so the shown time is recorded only if the
                // panel is actually on screen.
                if(isShown()) {
                    BeatPreference.setLastCTAShownTimeByType(TrackCTAPolicy.CTA_TYPE_INVITE);
                }
            }

            @Override
            public final void onAnimationRepeat(Animation animation) {

            }

            @Override
            public final void onAnimationStart(Animation animation) {
                // The outer view is made visible when the fade starts, which is after the offset.
                view.setVisibility(View.VISIBLE);
            }
        });
        this.startAnimation(fadeIn);
    }

    public void setTitleImage(Bitmap titleImage, RadioAd ad) {
        // Any missing input returns before listeners are set, so the buttons do nothing.
        if(imgInviteInfo == null || titleImage == null || ad == null || ad.getId() == null) {
            return;
        }
        this.ad = ad;
        new RadioService(context).feedbackAdWithoutRadioSessionId(ad.getId(), "expose");
        imgInviteInfo.setImageBitmap(titleImage);
        btnInviteClose.setOnClickListener(new InviteCloseListener(this));
        btnInviteOther.setOnClickListener(getListener(InvitationHelper.Method.DEFAULT));
        btnInviteFb.setOnClickListener(getListener(InvitationHelper.Method.FB));
        btnInviteKakao.setOnClickListener(getListener(InvitationHelper.Method.KAKAO));
        btnInviteBand.setOnClickListener(getListener(InvitationHelper.Method.BAND));
    }

    private OnClickListener getListener(final InvitationHelper.Method tool) {
        // The activity is captured when setTitleImage builds the listener, not at click time. If
        // it is null, the button does nothing.
        final Activity activity = ScreenObserver.getRecentShownActivity();
        final InviteWidget widget = this;
        return new OnClickListener() {
            @Override
            public final void onClick(View v) {
                if (activity != null) {
                    // The click event is sent before the install check, so it fires even when only
                    // the install prompt follows.
                    sendGAEvent(1, tool.toString());
                    if (!InvitationHelper.isAppInstalled(activity, tool)) {
                        InvitationHelper.askInstallSNS(activity, tool);
                    } else {
                        new RadioService(context).feedbackAdWithoutRadioSessionId(ad.getId(), "click");
                        BeatPreference.setLastActivityByType(TrackCTAPolicy.CTA_TYPE_INVITE, "action");
                        InvitationHelper.sendInvitationMessage(activity, tool);
                        if(getParent() != null) {
                            ((ViewGroup) getParent()).removeView(widget);
                            // The shown time is recorded only when the widget was actually
                            // removed.
                            BeatPreference.setLastCTAShownTimeByType(TrackCTAPolicy.CTA_TYPE_INVITE);
                        }
                    }
                }
            }
        };
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility == VISIBLE) {
            sendGAEvent(0, "");
        }
    }

    /**
     * isExpose 0 sends a non-interactive "expose invite widget" event with an empty action. Any
     * other value sends an interactive "click invite widget" event with the method name as the
     * action.
     */
    private static void sendGAEvent(int isExpose, String action) {
        GAHelper.getInstance().sendEvent(new GAStateMachine().transition(GAValue.STATE.RADIO).peekTransition(GAValue.STATE.TERMINAL), GAValue.EVENT_CATEGORY.INVITE, isExpose == 0 ? "expose invite widget" : "click invite widget", action, GAHelper.NO_EVENT_VALUE, isExpose == 0 ? GAHelper.NON_INTERACTIVE_EVENT : 0);
    }
}
