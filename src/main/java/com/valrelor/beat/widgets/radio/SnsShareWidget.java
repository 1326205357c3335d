/*
 * Shows a row of share icons for either a track or a BeatV item and sends the chosen item to the
 * matching external app. initView wires up the icons, the fade animators and two click listeners.
 * setTrackContent or setBeatV then stores the item and points every icon at the listener for that
 * kind of item, so whichever of the two was called last decides what a tap shares. Each icon's tag
 * names the SNS, which is mapped to a package name before sharing, while hide and the animators
 * fade the widget's alpha.
 */
package com.valrelor.beat.widgets.radio;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.R;
import com.valrelor.beat.api.model.BeatV;
import com.valrelor.beat.api.services.MusicService;
import com.valrelor.beat.concurrent.CompleteCallback;
import com.valrelor.beat.helpers.SnsShareHelper;
import com.valrelor.beat.helpers.apptracker.AbstractAppTrackerHelper;
import com.valrelor.beat.preference.BeatPreference;
import com.valrelor.beat.provider.contents.TrackContent;
import com.valrelor.beat.utils.AnimUtil;
import com.valrelor.beat.widgets.BeatToastDialog;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;

public class SnsShareWidget extends LinearLayout {

    /**
     * Values accepted by setType; any other int leaves the title text as it was.
     */
    public static final class TYPE {
        public static final int TRACK = 1;
        public static final int BEATV = 2;
    }

    /**
     * Optional hook run with this widget as the view just before a share starts, once the SNS key
     * has resolved to a package name; it fires even when the app then turns out to be missing and
     * an install prompt is shown instead.
     */
    View.OnClickListener onExternalClickListener;
    TrackContent trackContent;
    BeatV beatv;
    private View iconFb;
    private View iconInstagram;
    private View iconKakao;
    private View iconBand;
    private TextView title;
    private View iconTwitter;
    private View iconEtc;
    private View[] icons;
    public ObjectAnimator showAnimator;
    public ObjectAnimator hideAnimator;

    public SnsShareWidget(Context context) {
        super(context);
        initView(context);
    }

    public SnsShareWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public SnsShareWidget(final Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context) {
        inflate(context, R.layout.widget_sns_share, this);
        title = (TextView) findViewById(R.id.widget_sns_share_title);

        iconFb = findViewById(R.id.widget_sns_share_icon_fb);
        iconInstagram = findViewById(R.id.widget_sns_share_icon_instagram);
        iconKakao = findViewById(R.id.widget_sns_share_icon_kakao);
        iconBand = findViewById(R.id.widget_sns_share_icon_band);
        iconTwitter = findViewById(R.id.widget_sns_share_icon_twitter);
        iconEtc = findViewById(R.id.widget_sns_share_icon_etc);

        // iconTwitter and iconBand share the fourth slot; the unused one is INVISIBLE rather than
        // GONE, so it keeps its space in the layout.
        if (BeatPreference.isGlobalVersion()) {
            iconTwitter.setVisibility(View.VISIBLE);
            iconBand.setVisibility(View.INVISIBLE);
        } else {
            iconTwitter.setVisibility(View.INVISIBLE);
            iconBand.setVisibility(View.VISIBLE);
        }

        // Only the visible one of the two fourth-slot icons goes into icons, so the hidden one
        // never gets a click listener from setTrackContent or setBeatV.
        icons = new View[]{iconFb, iconInstagram, iconKakao, (BeatPreference.isGlobalVersion() ? iconTwitter : iconBand), iconEtc};

        // Fades run on the view's alpha. The show fade makes the view VISIBLE as it starts, and
        // the hide fade makes it GONE only once it ends, so the widget stays drawn while fading
        // out.
        showAnimator = ObjectAnimator.ofFloat(this, "alpha", 0, 1);
        showAnimator.addListener(new AnimUtil.SimpleAnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                setVisibility(View.VISIBLE);
            }
        });

        hideAnimator = ObjectAnimator.ofFloat(this, "alpha", 1, 0);
        hideAnimator.addListener(new AnimUtil.SimpleAnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                setVisibility(View.GONE);
            }
        });

        onTrackShareIconClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                final Context context = getContext();
                if (context != null && trackContent != null) {
                    // String.valueOf turns a null tag into the text "null", which is not empty, so
                    // such an icon reaches the map lookup rather than the first error branch.
                    String sns = String.valueOf(v.getTag());
                    if (TextUtils.isEmpty(sns)) {
                        BeatToastDialog.showError(R.string.error_on_server);
                    } else {
                        final String packageName = SnsShareHelper.packageNameMap.get(sns);
                        if (TextUtils.isEmpty(packageName)) {
                            BeatToastDialog.showError(R.string.error_on_server);
                        } else {
                            if (onExternalClickListener != null) {
                                onExternalClickListener.onClick(SnsShareWidget.this);
                            }
                            // For this one package the share goes straight to SnsShareHelper, with
                            // no install check and no server message; null is passed for both
                            // texts.
                            if ("com.facebook.katana".equals(packageName)) {
                                SnsShareHelper.getInstance().shareTrack(context, "com.facebook.katana", null, null, trackContent);
                            } else {
                                if (!SnsShareHelper.isAppInstalled(context, packageName)) {
                                    SnsShareHelper.askInstallSNS(context, packageName);
                                } else {
                                    MusicService musicService = new MusicService(context);
                                    // Other apps first need the track's link message from the
                                    // server, requested with a tracking tag built from TRACK_SHARE
                                    // and the package name; the share itself happens later, in the
                                    // callback.
                                    BeatApp.getInstance().then(musicService.getTrackLinkMessage(trackContent.getId(), sns, AbstractAppTrackerHelper.getMatTagWithoutField("TRACK_SHARE", packageName)), new CompleteCallback() {
                                        @Override
                                        protected void onSuccess(Object obj) {
                                            Pair<String, String> messages = (Pair<String, String>)obj;
                                            // The result is a pair of strings and only its second
                                            // element is shared; a null pair or an empty second
                                            // element ends the tap with no share and no error
                                            // toast.
                                            if (messages != null && !TextUtils.isEmpty(messages.second)) {
                                                SnsShareHelper.getInstance().shareTrack(context, packageName, "", messages.second, trackContent);
                                            }
                                        }

                                        @Override
                                        protected void onError(Throwable e) {
                                            super.onError(e);
                                            BeatToastDialog.showError(R.string.error_on_server);
                                        }
                                    });
                                }
                            }
                        }
                    }
                } else {
                    BeatToastDialog.showError(R.string.error_on_server);
                }
            }
        };

        onBeatVShareIconClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                final Context context = getContext();
                if (context != null && beatv != null) {
                    final String sns = String.valueOf(v.getTag());
                    if (TextUtils.isEmpty(sns)) {
                        BeatToastDialog.showError(R.string.error_on_server);
                    } else {
                        final String packageName = SnsShareHelper.packageNameMap.get(sns);
                        if (TextUtils.isEmpty(packageName)) {
                            BeatToastDialog.showError(R.string.error_on_server);
                        } else {
                            if (onExternalClickListener != null) {
                                onExternalClickListener.onClick(SnsShareWidget.this);
                            }
                            // BeatV sharing has no server round trip: both branches hand beatv to
                            // shareBeatV with the package name, and this package differs only by
                            // skipping the install check.
                            if ("com.facebook.katana".equals(packageName)) {
                                SnsShareHelper.getInstance().shareBeatV(context, "com.facebook.katana", beatv);
                            } else {
                                if (!SnsShareHelper.isAppInstalled(context, packageName)) {
                                    SnsShareHelper.askInstallSNS(context, packageName);
                                } else {
                                    SnsShareHelper.getInstance().shareBeatV(context, packageName, beatv);
                                }
                            }
                        }
                    }
                } else {
                    BeatToastDialog.showError(R.string.error_on_server);
                }
            }
        };
    }

    /**
     *
     * @param type if type=1 guide_star_share_sns, if type=2 guide_beatv_share_sns
     */
    public void setType(int type) {
        // TRACK and BEATV are the only handled values, and there is no default branch.
        switch (type) {
            case TYPE.TRACK:
                title.setText(getContext().getString(R.string.guide_star_share_sns));
                break;
            case TYPE.BEATV:
                title.setText(getContext().getString(R.string.guide_beatv_share_sns));
        }
    }

    public void setExternalClickListener(OnClickListener listener) {
        this.onExternalClickListener = listener;
    }

    /**
     * Wraps hide() so it can be passed wherever a Runnable is expected, for example to a View or
     * Handler post.
     */
    public Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    public final void hide() {
        // Cancelling the show fade first stops it from still raising alpha while the hide fade
        // lowers it.
        showAnimator.cancel();
        hideAnimator.start();
    }

    /**
     * Listeners are added, not swapped, so each call adds to those from earlier calls and from
     * initView; null arguments are skipped.
     */
    public void setAnimationListeners(Animator.AnimatorListener showListener, Animator.AnimatorListener hideListener) {
        if (showListener != null)
            showAnimator.addListener(showListener);
        if (hideListener != null)
            hideAnimator.addListener(hideListener);
    }

    public void setTrackContent(TrackContent content){
        this.trackContent = content;
        // Null slots are skipped; every icon in icons is rebound to the track listener, replacing
        // any BeatV listener set earlier.
        for(View icon : icons) {
            if (icon != null) {
                icon.setOnClickListener(onTrackShareIconClickListener);
            }
        }
    }

    public void setBeatV(BeatV beatv) {
        this.beatv = beatv;
        for(View icon : icons) {
            if (icon != null) {
                icon.setOnClickListener(onBeatVShareIconClickListener);
            }
        }
    }

    private OnClickListener onTrackShareIconClickListener;
    private OnClickListener onBeatVShareIconClickListener;
}
