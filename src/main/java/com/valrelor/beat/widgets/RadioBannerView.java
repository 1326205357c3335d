/*
 * A layout holding one ImageView that shows app banners and opens a banner's landing URL when
 * tapped. Events on the default EventBus drive the rotation. RadioChannelListShowEvent starts it:
 * a single banner is shown once and rotation stops, while several banners start a Handler runnable
 * that shows a random one every 10 seconds. RadioChannelListHideEvent stops it. The flags playing
 * and running guard against double starts and late ticks. stopRolling clears both flags and drops
 * the handler and runnable. Detaching removes only the pending tick, so attaching again can resume
 * it.
 */
package com.valrelor.beat.widgets;

import de.greenrobot.event.EventBus;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.valrelor.beat.Events;
import com.valrelor.beat.R;
import com.valrelor.beat.api.model.AppBanner;
import com.valrelor.beat.helpers.ImageHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class RadioBannerView extends RelativeLayout {

    private Context context;
    private Runnable loadRunnable;
    Handler loadHandler;
    private ImageView ivBanner;
    private DisplayImageOptions.Builder options;
    private List<AppBanner> banners;
    private String prevBannerId;
    /**
     * Set by the first show event so that repeated show events do not start a second loop. Only
     * stopRolling resets it.
     */
    private boolean playing = false;
    private AppBanner banner;

    /**
     * Read by each tick and by onAttachedToWindow. Cleared by stopRolling.
     */
    final AtomicBoolean running = new AtomicBoolean(false);

    public RadioBannerView(final Context context) {
        this(context, null);
    }

    public RadioBannerView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RadioBannerView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        DisplayImageOptions.Builder builder = ImageHelper.getDisplayImageOptions();
        // Keeps the current banner visible while the next image loads.
        builder.resetViewBeforeLoading(false);
        builder.delayBeforeLoading(0);
        options = builder.displayer(new CrossFadeBitmapDisplayer(300));

        // With attachToRoot true the inflated children join this layout and v is this view, so
        // findViewById searches its own children.
        View v = LayoutInflater.from(this.context).inflate(R.layout.widget_radio_banner_view, this, true);
        ivBanner = (ImageView) v.findViewById(R.id.iv_banner);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        EventBus.getDefault().register(this);
        // Rolling paused by a detach goes on where it was.
        if (running.get() && loadHandler != null && loadRunnable != null) {
            loadHandler.post(loadRunnable);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getDefault().unregister(this);
        // Only the pending tick is removed. running, the handler and the runnable survive, so
        // onAttachedToWindow can post again.
        if (loadHandler != null && loadRunnable != null) {
            loadHandler.removeCallbacks(loadRunnable);
        }
    }

    private void stopRolling() {
        playing = false;
        running.set(false);

        if (loadHandler != null && loadRunnable != null) {
            loadHandler.removeCallbacks(loadRunnable);
            // Dropping both lets the next show event build a fresh handler and runnable.
            loadHandler = null;
            loadRunnable = null;
        }
    }

    final AppBanner getRandomBanner() {

        AppBanner banner = null;

        // Draws a random index, e.g. 0.7 * 3 = 2.1 gives index 2. The loop ends with null for a
        // null list, with null for an empty list (index 0 throws), on a null entry, or on the
        // first id different from prevBannerId.
        do {
            banner = null;

            if (banners == null) break;

            try {
                banner = banners.get((int) (Math.random() * banners.size()));
            } catch (IndexOutOfBoundsException e) {
                // empty list
                break;
            }

            if (banner == null) break;

            // prevBannerId is written only when setBanner receives null, so while a list of
            // non-null banners rotates it keeps its earlier value.
            if (banner.getId().equals(prevBannerId) == false) {
                break;
            }
        } while (true);

        return banner;
    }

    public void setBanners(List<AppBanner> banners) {
        this.banners = banners;
    }

    /**
     * A null banner clears the image and the tap handler. A non-null banner loads its image and
     * installs a tap handler.
     */
    public void setBanner(AppBanner appBanner) {
        final AppBanner previous = this.banner;
        this.banner = appBanner;

        if (this.banner == null) {
            if (previous != null) {
                prevBannerId = previous.getId();
            }
            ivBanner.setImageBitmap(null);
            ivBanner.setOnClickListener(null);
        } else {
            ImageLoader.getInstance().displayImage(banner.getImageUrl(), ivBanner, options.build());

            final RadioBannerView owner = this;
            ivBanner.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The handler reads owner.banner when tapped, so it opens the banner on screen
                    // at that moment.
                    Uri uri = Uri.parse(owner.banner.getLanding());
                    if (uri != null) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        try {
                            context.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            // No installed app handles this landing URL.
                        }

                        // The handler removes itself after one tap. Further taps do nothing until
                        // the next setBanner installs a new one, at the latest on the next
                        // 10-second tick.
                        ivBanner.setOnClickListener(null);
                    }
                }
            });
        }
    }

    public void onEventMainThread(Events.RadioChannelListShowEvent e) {
        if (playing == false) {
            playing = true;
            running.set(true);

            // A null list stops at once. One banner is shown and then stopRolling runs, so the
            // banner stays without rotating and playing is reset. The third branch is reached only
            // by an empty list.
            if (banners == null) {
                stopRolling();
            } else if (banners.size() == 1) {
                setBanner(banners.get(0));
                stopRolling();
            } else if (banners == null || banners.size() <= 0) {
                stopRolling();
            } else {
                // A handler and runnable left over from a paused loop are reused. After
                // stopRolling both are null, so new ones are built.
                if (loadHandler == null && loadRunnable == null) {
                    loadHandler = new Handler();
                    loadRunnable = new Runnable() {
                        @Override
                        public void run() {
                            // Guards against a tick that was posted before stopRolling ran.
                            if (running.get() == false || loadHandler == null) {
                                return;
                            }

                            final AppBanner randomBanner = getRandomBanner();
                            setBanner(randomBanner);
                            // The runnable reposts itself, so banners change every 10 000 ms.
                            loadHandler.postDelayed(this, 10000);
                        }
                    };
                }

                if (loadHandler != null && loadRunnable != null) {
                    // The first banner appears right away instead of after 10 seconds.
                    loadHandler.post(loadRunnable);
                }
            }
        }
    }

    public void onEventMainThread(Events.RadioChannelListHideEvent e) {
        // Stops the rotation and leaves the last banner on screen.
        stopRolling();
    }
}
