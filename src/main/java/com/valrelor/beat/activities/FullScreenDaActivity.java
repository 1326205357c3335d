/*
 * Shows one full-screen image ad from the starting Intent, laid out by its AD_TYPE: a transparent
 * WELCOME overlay or a black END screen with its own exit header. onCreate checks the extras,
 * styles the layout and starts an ImageLoader request. The first load callback marks the ad as
 * exposed, shows and positions the welcome close button, and sends an "expose" feedback through
 * RadioService after fetching the radio session id. Click handlers read the shared sentExposed
 * flag, so closing and landing only work once the image has shown. finish() clears the static
 * welcome flag and posts a widget visibility event on the EventBus.
 */
package com.valrelor.beat.activities;


import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.Events;
import com.valrelor.beat.R;
import com.valrelor.beat.api.model.RadioAd;
import com.valrelor.beat.api.services.RadioService;
import com.valrelor.beat.concurrent.CompleteCallback;
import com.valrelor.beat.helpers.CPCHelper;
import com.valrelor.beat.helpers.FullScreenDisplayAdHelper.AD_TYPE;
import com.valrelor.beat.utils.ScreenObserver;
import com.joooonho.SelectableRoundedImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import de.greenrobot.event.EventBus;

import java.util.concurrent.atomic.AtomicBoolean;

public class FullScreenDaActivity extends BeatActivity {

    /**
     * Extra keys shared by createWithRadioAd and onCreate; the writer and the reader must use the
     * same strings.
     */
    private static final String EXTRA_AD = "ad";
    private static final String EXTRA_TYPE = "type";

    /**
     * Static, so other screens can read it; true from onCreate of a WELCOME ad until finish() runs
     * on any instance.
     */
    public static boolean isWelcomeDAVisible = false;

    RadioAd ad;
    /**
     * Set by the first successful image load. Until then container and close-button clicks do
     * nothing, and an image click does nothing unless there is no landing URL, in which case it
     * closes.
     */
    AtomicBoolean sentExposed = new AtomicBoolean(false);
    RadioService radioService = new RadioService(BeatApp.getInstance());

    private AD_TYPE type;
    private SelectableRoundedImageView imagePannel;
    private DisplayImageOptions.Builder displayOption;
    private View welcomeDACloseBtn;
    /**
     * Becomes true one second after onCreate; onBackPressed ignores Back until then.
     */
    private AtomicBoolean isSecondPassed = new AtomicBoolean(false);

    private int welcomeDASideMargin, welcomeDATopMargin, welcomeDABottomMargin;

    /**
     * The ad goes in as a Parcelable and the type as a Serializable, matching the
     * getParcelableExtra and getSerializableExtra reads in onCreate. FLAG_ACTIVITY_SINGLE_TOP
     * makes Android reuse an instance already at the top instead of stacking a second one.
     */
    public static Intent createWithRadioAd(Context context, RadioAd ad, AD_TYPE type) {
        Intent intent = new Intent(context, FullScreenDaActivity.class);
        intent.putExtra(EXTRA_AD, (Parcelable) ad);
        intent.putExtra(EXTRA_TYPE, type);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fullscreen_da);

        final FullScreenDaActivity activity = this;

        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }

        Resources  resources = getResources();
        welcomeDASideMargin = (int) resources.getDimension(R.dimen.activity_fullscreen_da_welcome_image_side_padding);
        welcomeDATopMargin = (int) resources.getDimension(R.dimen.activity_fullscreen_da_welcome_image_top_padding);
        welcomeDABottomMargin = (int) resources.getDimension(R.dimen.activity_fullscreen_da_welcome_image_bottom_padding);

        ad = intent.getParcelableExtra(EXTRA_AD);
        type = (AD_TYPE) intent.getSerializableExtra(EXTRA_TYPE);
        
        // A missing ad, an empty image URL or a missing type closes the screen at once, and none
        // of the setup below runs.
        if (ad == null || TextUtils.isEmpty(ad.getImageUrl()) || type == null) {
            finish();

        } else {
            // For WELCOME the in-stream ad widget is hidden and the channel ad is closed before
            // anything is drawn, so neither shows through the transparent background.
            boolean isWelcomeType = AD_TYPE.WELCOME.equals(type);
            if (isWelcomeType) {
                isWelcomeDAVisible = true;
                EventBus.getDefault().post(new Events.InstreamDaWidgetVisibilityChangeEvent(View.INVISIBLE, 0));
                EventBus.getDefault().post(new Events.ChannelDaOnOffEvent(Events.ChannelDaOnOffEvent.VISIBILITY.CLOSE, false));
            }

            // This local copy of the type is the one the image-load listener below captures.
            AD_TYPE type = this.type;

            this.displayOption = BeatApp.getInstance().getAppDefaultDisplayImageOptions();
            // Clearing all three placeholders means an END ad shows nothing while loading, on
            // failure or for an empty URI; the WELCOME branch then replaces all three with the
            // splash image.
            this.displayOption.showImageForEmptyUri((Drawable) null);
            this.displayOption.showImageOnFail((Drawable) null);
            this.displayOption.showImageOnLoading((Drawable) null);

            imagePannel = (SelectableRoundedImageView) findViewById(R.id.activity_fullscreen_da_image_pannel);
            imagePannel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no landing URL the screen closes. With one, the landing page opens only
                    // after exposure. A successful landing chains a "click" feedback after the
                    // session-id lookup, and the screen finishes without waiting for those calls.
                    if (ad == null || TextUtils.isEmpty(ad.getLandingUrl())) {
                        activity.finish();
                    } else if (sentExposed.get()) {
                        CPCHelper.launchCpcLanding(activity, ad.getLandingUrl(), new CPCHelper.LandingCallback() {
                            @Override
                            public void onSuccessLanding() {
                                then(radioService.getRadioSessionId(), new CompleteCallback<String>() {
                                    @Override
                                    protected void onSuccess(String radioSessionId) {
                                        then(radioService.feedbackAd(radioSessionId, ad.getId(), "click"), new CompleteCallback<Boolean>() {
                                            @Override
                                            protected void onSuccess(Boolean success) {
                                            }
                                        });
                                    }
                                });
                                activity.finish();
                            }
                        });
                    }
                }
            });

            welcomeDACloseBtn = findViewById(R.id.activity_fullscreen_da_header_welcome_type_close);

            RelativeLayout.LayoutParams imagePannelLayoutParams = 
                    (RelativeLayout.LayoutParams) this.imagePannel.getLayoutParams();
            
            View container = this.findViewById(R.id.activity_fullscreen_da_container);
            // In WELCOME mode taps outside the image and the close button only close the screen
            // after exposure. The close button stays invisible until the image loads, and the
            // image gets inset margins from the dimension resources.
            if (AD_TYPE.WELCOME.equals(type)) {
                this.imagePannel.setScaleType(ImageView.ScaleType.FIT_CENTER);
                container.setBackgroundResource(android.R.color.transparent);
                container.setOnClickListener(new View.OnClickListener() {

                    @Override public void onClick(View v) {
                        if (sentExposed.get()) {
                            FullScreenDaActivity.this.finish();
                        }

                    }
                });

                this.findViewById(R.id.activity_fullscreen_da_header_exit_type_container).setVisibility(View.GONE);
                this.welcomeDACloseBtn.setVisibility(View.INVISIBLE);
                this.welcomeDACloseBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (sentExposed.get()) {
                            FullScreenDaActivity.this.finish();
                        }
                    }
                });

                imagePannelLayoutParams.setMargins(welcomeDASideMargin, welcomeDATopMargin,
                        welcomeDASideMargin, welcomeDABottomMargin);

                this.displayOption.showImageOnLoading(R.drawable.img_android_welcome_splash);
                this.displayOption.showImageOnFail(R.drawable.img_android_welcome_splash);
                this.displayOption.showImageForEmptyUri(R.drawable.img_android_welcome_splash);
                
            } else if (AD_TYPE.END.equals(type)) {
                // END shows a black background and the exit header, whose close button finishes
                // immediately. Outside taps are disabled and the image fills the container with
                // zero margins.
                this.imagePannel.setScaleType(ImageView.ScaleType.FIT_CENTER);
                container.setBackgroundResource(R.color.beat_black);
                container.setOnClickListener(null);

                this.findViewById(R.id.activity_fullscreen_da_header_exit_type_container).setVisibility(View.VISIBLE);
                this.findViewById(R.id.activity_fullscreen_da_header_welcome_type_close).setVisibility(View.GONE);
                this.findViewById(R.id.activity_fullscreen_da_header_exit_type_close).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.finish();
                    }
                });

                imagePannelLayoutParams.setMargins(0, 0, 0, 0);
            }

            // Margins changed on the params object only take effect once the params are set back
            // on the view.
            this.imagePannel.setLayoutParams(imagePannelLayoutParams);
            ImageLoader.getInstance().displayImage(
                    ad.getImageUrl(),
                    this.imagePannel,
                    this.displayOption.build(),
                    new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                            // This guard makes the exposure handling run at most once per
                            // instance.
                            if (ad == null || sentExposed.get()) {
                                return;
                            }
                                
                            sentExposed.set(true);
                            if (AD_TYPE.WELCOME.equals(type)) {
                                EventBus.getDefault().post(
                                        new Events.InstreamDaWidgetVisibilityChangeEvent(View.INVISIBLE, 0));
                                welcomeDACloseBtn.setVisibility(View.VISIBLE);

                                // Align the close button with the right edge of the scaled image
                                int width = (int) ((float) imagePannel.getHeight()
                                        / imagePannel.getDrawable().getIntrinsicHeight()
                                        * imagePannel.getDrawable().getIntrinsicWidth());
                                // The drawn width is the panel height × intrinsic width ÷
                                // intrinsic height, and the gap on each side is half of the width
                                // left over. For example, a 1080×1200 panel showing a 600×900
                                // image gives 1200 / 900 × 600 = 800, so the right margin is (1080
                                // − 800) / 2 = 140.
                                int rightMargin = (imagePannel.getWidth() - width) / 2;

                                RelativeLayout.LayoutParams layoutParams =
                                        (RelativeLayout.LayoutParams) welcomeDACloseBtn.getLayoutParams();
                                layoutParams.setMargins(0, 0, rightMargin, 0);
                                welcomeDACloseBtn.setLayoutParams(layoutParams);
                            }
                            
                            // The "expose" feedback needs the radio session id, so the two calls
                            // are chained; the feedback result is ignored.
                            then(radioService.getRadioSessionId(), new CompleteCallback<String>() {
                                @Override
                                protected void onSuccess(String radioSessionId) {
                                    then(radioService.feedbackAd(radioSessionId, ad.getId(), "expose"), new
                                            CompleteCallback<Boolean>() {
                                                @Override
                                                protected void onSuccess(Boolean success) {
                                                }
                                            });
                                }
                            });
                        }
                    });

            // Back is ignored until one second has passed
            isSecondPassed.set(false);
            // The delay is posted on the image view, so the flag flips on the UI thread one second
            // later.
            this.imagePannel.postDelayed(new Runnable() {
                @Override
                public void run() {
                    isSecondPassed.set(true);
                }
            }, 1000L);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each return to the foreground records this as the most recently shown screen and posts
        // PlayHeadHideEvent(true).
        ScreenObserver.setRecentShownActivity(this);
        EventBus.getDefault().post(new Events.PlayHeadHideEvent(true));
    }

    @Override 
    protected void onPause() {
        super.onPause();
        // An END ad does not outlive leaving the foreground; it closes itself on pause.
        if (AD_TYPE.END.equals(type)) {
            FullScreenDaActivity.this.finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back is swallowed for the first second. After that, normal back handling runs, and an
        // END ad then also posts an immediate background event and broadcasts the ACTION_EXIT
        // action.
        if (isSecondPassed.get()) {
            super.onBackPressed();

            if (AD_TYPE.END.equals(type)) {
                EventBus.getDefault().post(new Events.BeatBeginBackgroundEvent(getClass()).immediate());
                sendBroadcast(new Intent("com.valrelor.beat.ACTION_EXIT"));
            }
        }
    }

    @Override
    public void finish() {
        // This runs on every close path, including the early finish in onCreate, so the flag is
        // cleared and the widget event is posted even when no ad was shown.
        super.finish();
        isWelcomeDAVisible = false;
        EventBus.getDefault().post(new Events.InstreamDaWidgetVisibilityChangeEvent(View.VISIBLE, 2000));
    }

}
