/*
 * Banner inviting friends through Facebook, Kakao, Band or another sharing method, hidden in the
 * global version. It reports an exposure to analytics when constructed, but its buttons respond
 * only after setBanner or showDefaultBanner wires them. setBanner shows either a default title
 * image or an ad's image, and records which ad, if any, later clicks are credited to. A click
 * checks that the chosen app is installed, then sends an invitation and logs the click against the
 * ad or as a default call-to-action.
 */
package com.valrelor.beat.friend;


import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.R;
import com.valrelor.beat.api.model.RadioAd;
import com.valrelor.beat.api.services.LogService;
import com.valrelor.beat.api.services.RadioService;
import com.valrelor.beat.helpers.InvitationHelper;
import com.valrelor.beat.helpers.ga.GAHelper;
import com.valrelor.beat.helpers.ga.GAStateMachine;
import com.valrelor.beat.helpers.ga.GAValue;
import com.valrelor.beat.preference.BeatPreference;
import com.valrelor.beat.utils.ScreenObserver;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class InviteFriendsBanner extends LinearLayout {
    private ImageView inviteBannerTitle;
    private View btnFb;
    private View btnKakao;
    private View btnBand;
    private View btnOther;

    /**
     * Ad whose image is shown; when it is null, clicks are logged as default call-to-action
     * feedback.
     */
    private RadioAd ad;

    public InviteFriendsBanner(Context context) {
        this(context, null);
    }

    public InviteFriendsBanner(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public InviteFriendsBanner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Hidden in the global version, but the layout is still inflated and the exposure event is
        // still sent.
        if ( BeatPreference.isGlobalVersion() ) {
            setVisibility(View.GONE);
        }
        inflate(context, R.layout.layout_invite_friends_banner, this);
        inviteBannerTitle = (ImageView)findViewById(R.id.friends_invite_banner_title);

        btnFb = findViewById(R.id.btn_fb);
        btnKakao = findViewById(R.id.btn_kakao);
        btnBand = findViewById(R.id.btn_band);
        btnOther = findViewById(R.id.btn_other);
        final Animation animSlideUp = AnimationUtils.loadAnimation( context, R.anim.up_from_bottom);
        this.startAnimation( animSlideUp );
        // 0: expose event
        sendGAEvent( 0, "" );
    }

    /**
     * Called from setBanner and showDefaultBanner; until then the four buttons have no listeners.
     */
    private void initEvent() {
        btnFb.setOnClickListener(getListener(InvitationHelper.Method.FB));
        btnKakao.setOnClickListener(getListener(InvitationHelper.Method.KAKAO));
        btnBand.setOnClickListener(getListener(InvitationHelper.Method.BAND));
        btnOther.setOnClickListener(getListener(InvitationHelper.Method.DEFAULT));
    }

    private View.OnClickListener getListener(final InvitationHelper.Method tool) {
        // The activity is looked up when the listener is created, not when the button is clicked;
        // if none is known, clicks do nothing.
        final Activity activity = ScreenObserver.getRecentShownActivity();
        return new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                if ( activity == null ) return;
                // 1: click event
                sendGAEvent( 1 , tool.toString() );
                boolean installed = InvitationHelper.isAppInstalled(activity,tool);
                // A missing app gets an install prompt instead of an invitation, and no feedback
                // is logged.
                if ( !installed ) {
                    InvitationHelper.askInstallSNS(activity,tool);
                } else {
                    InvitationHelper.sendInvitationMessage(activity, tool);
                    if ( ad == null ) {
                        new LogService(BeatApp.getInstance()).logCTAFeedback("fr-" + InvitationHelper.Item.DEFAULT, "click-" + tool.toString());
                    } else {
                        new RadioService(BeatApp.getInstance()).feedbackAdWithoutRadioSessionId(ad.getId(),"click");
                    }
                }
            }
        };
    }

    /**
     * Type 0 sends a non-interactive "expose invite widget" event; any other type sends "click
     * invite widget" with an interactive flag of 0. A fresh state machine at FRIENDS supplies the
     * screen name peeked toward TERMINAL.
     */
    private static void sendGAEvent(int type, String eventLabel ) {
        GAStateMachine gaState = new GAStateMachine();
        gaState.transition(GAValue.STATE.FRIENDS);

        GAHelper.getInstance().sendEvent( gaState.peekTransition(GAValue.STATE.TERMINAL)
                , GAValue.EVENT_CATEGORY.INVITE
                , type == 0 ? "expose invite widget" : "click invite widget" , eventLabel
                , GAHelper.NO_EVENT_VALUE
                , type == 0 ? GAHelper.NON_INTERACTIVE_EVENT : 0 );
    }

    public void setBanner(RadioAd ad) {
        if ( inviteBannerTitle == null ) return;
        this.ad = ad;
        // A null ad, or one without an image URL, falls back to the bundled title image and logs a
        // default impression; otherwise the image is loaded and the ad's exposure is reported.
        if ( ad == null || TextUtils.isEmpty(ad.getImageUrl()) ) {
            inviteBannerTitle.setImageResource(R.drawable.img_friend_invite_text_default);
            new LogService(BeatApp.getInstance()).logCTAFeedback("fr-" + InvitationHelper.Item.DEFAULT, "impression");
        } else {
            // The image is cached in memory, decoded as RGB_565 and cleared before loading; the
            // default image stands in for an empty URL or a failed load.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .resetViewBeforeLoading(true)
                    .showImageForEmptyUri(R.drawable.img_friend_invite_text_default)
                    .showImageOnFail(R.drawable.img_friend_invite_text_default)
                    .build();
            ImageLoader.getInstance().displayImage(ad.getImageUrl(), inviteBannerTitle, options);
            new RadioService(BeatApp.getInstance()).feedbackAdWithoutRadioSessionId(ad.getId(), "expose");
        }
        initEvent();
    }
    /**
     * Shows the default title image and wires the buttons, but leaves the ad field unchanged and
     * logs no impression.
     */
    public final void showDefaultBanner() {
        if ( inviteBannerTitle == null ) return;
        inviteBannerTitle.setImageResource(R.drawable.img_friend_invite_text_default);
        initEvent();
    }
}
