/*
 * Custom layout with two states: a compact row with a small cover, title, artist and star button,
 * and a larger track view whose album art slides in above it. Tapping the row hides it and slides
 * the art up. Tapping the track view slides the art down and brings back the row only once that
 * slide ends. setData resets the row state, then fills both states from an asynchronous track
 * lookup. The package's animator listeners read and change these package-visible views directly.
 */
package com.valrelor.beat.home.beatv.buttons;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.R;
import com.valrelor.beat.api.model.BeatVButton;
import com.valrelor.beat.helpers.ImageHelper;
import com.valrelor.beat.helpers.ViewSizeHelper;
import com.valrelor.beat.home.beatv.TrackStreamView;
import com.valrelor.beat.provider.contents.TrackContent;
import com.valrelor.beat.provider.resolvers.BaseResolver;
import com.valrelor.beat.provider.resolvers.TrackResolver;
import com.valrelor.beat.utils.AnimUtil;
import com.valrelor.beat.utils.ScreenUtil;
import com.valrelor.beat.widgets.MarqueeTextView;
import com.valrelor.beat.widgets.StarButton;
import com.nostra13.universalimageloader.core.ImageLoader;

public class BeatVTrackLandingButton extends LinearLayout {
    /**
     * Stays -1 until init reads the bottom-margin dimension; the int cast drops any fractional
     * pixel.
     */
    public int defaultItemBottomMargin = -1;
    /**
     * Package-private so the fade-out listener can clear the text and artwork when the button
     * disappears.
     */
    MarqueeTextView titleTextView;
    TextView artistTextView;
    ImageView trackImageView;
    View trackPageViewContainer;
    private View trackPageViewAlbumArtContainer;
    public TrackStreamView trackPageView;
    public View trackLandingButtonContainer;
    private MarqueeTextView trackPagerViewTitle;
    private TextView trackPagerViewArtist;
    private StarButton starButton;

    public BeatVTrackLandingButton(Context context) {
        super(context);
        init(context);
    }

    public BeatVTrackLandingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BeatVTrackLandingButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * All three constructors call this. It must inflate the layout first, because every
     * findViewById below looks in the inflated children.
     */
    private void init(Context context) {
        inflate(context, R.layout.view_beatv_landing_button_track, this);


        trackLandingButtonContainer = findViewById(R.id.view_beatv_track_landing_button_container);

        trackImageView = (ImageView)findViewById(R.id.view_beatv_track_landing_button_image);
        titleTextView = (MarqueeTextView)findViewById(R.id.view_beatv_track_landing_button_title);
        artistTextView = (TextView)findViewById(R.id.view_beatv_track_landing_button_artist);
        starButton = (StarButton)findViewById(R.id.view_beatv_track_landing_button_star);


        trackPageViewContainer = findViewById(R.id.view_beatv_track_landing_button_track_stream_container);
        trackPageViewAlbumArtContainer = findViewById(R.id.view_beatv_track_landing_button_track_stream_view_album_art_container);
        trackPageView = (TrackStreamView)findViewById(R.id.view_beatv_track_landing_button_track_stream_view);


        // The track view is a square two thirds of the display width, computed once and cached
        if(!ViewSizeHelper.getInstance().hasValue("BEATV_TRACK_VIEW_SIZE")) {
            // x * 2 is integer math before the float division; a 1080-pixel-wide display gives
            // 2160 / 3.0 = 720.
            float viewSize = ScreenUtil.getDisplaySize().x * 2 / 3.0F;
            ViewSizeHelper.getInstance().putValue("BEATV_TRACK_VIEW_SIZE", viewSize);
        }
        ViewGroup.LayoutParams trackPagerLayoutParam = trackPageView.getLayoutParams();
        trackPagerLayoutParam.height = ViewSizeHelper.getInstance().getValue("BEATV_TRACK_VIEW_SIZE");
        trackPagerLayoutParam.width = ViewSizeHelper.getInstance().getValue("BEATV_TRACK_VIEW_SIZE");
        trackPageView.setLayoutParams(trackPagerLayoutParam);

        trackPagerViewArtist = (TextView)findViewById(R.id.view_beatv_track_landing_button_track_stream_artist);
        trackPagerViewTitle = (MarqueeTextView)findViewById(R.id.view_beatv_track_landing_button_track_stream_title);
        // Only the track-view title gets marquee here; the row title is set to marquee in setData,
        // after its text arrives.
        trackPagerViewTitle.setMarquee(true);


        defaultItemBottomMargin = (int)context.getResources().getDimension(R.dimen.view_video_beatv_button_bottom_margin);

        trackLandingButtonContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // INVISIBLE rather than GONE keeps the row's space, so the layout does not jump
                // while the track view takes its place.
                trackLandingButtonContainer.setVisibility(View.INVISIBLE);
                trackPageViewContainer.setVisibility(View.VISIBLE);
                trackPageView.setVisibility(View.VISIBLE);

                Animation slideUp = AnimationUtils.loadAnimation(getContext(), R.anim.slide_up);
                slideUp.setDuration(500);
                slideUp.setAnimationListener(new AnimUtil.SimpleAnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        // The art container may be GONE after an earlier close, so it is made
                        // visible when the slide starts.
                        trackPageViewAlbumArtContainer.setVisibility(VISIBLE);
                    }
                });
                trackPageViewAlbumArtContainer.startAnimation(slideUp);
            }
        });



        trackPageViewContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                Animation slideDown = AnimationUtils.loadAnimation(getContext(),
                        R.anim.slide_down_2);
                slideDown.setDuration(500);
                slideDown.setAnimationListener(new AnimUtil.SimpleAnimationListener(){
                    @Override
                    public void onAnimationEnd(Animation animation) {

                        // These run only when the slide-down ends; hiding the art any earlier
                        // would cut the animation short.
                        trackLandingButtonContainer.setVisibility(View.VISIBLE);
                        trackPageViewContainer.setVisibility(View.INVISIBLE);
                        trackPageViewAlbumArtContainer.setVisibility(View.GONE);
                    }
                });
                trackPageViewAlbumArtContainer.startAnimation(slideDown);
            }
        });
    }

    /**
     * Returns the button to its compact state at once. The content, and whether the button shows
     * at all, depend on the lookup's callback.
     */
    public void setData(BeatVButton beatVButton) {
        trackPageViewContainer.setVisibility(View.INVISIBLE);
        trackLandingButtonContainer.setVisibility(View.VISIBLE);
        final BeatVTrackLandingButton landingButton = this;
        TrackResolver.create(getContext()).getTrackByTrackId(beatVButton.getTrackId(), new BaseResolver.AlbumListWithTotalCountResultHandler() {

            @Override
            public void onSuccess(Object model) {
                TrackContent track = (TrackContent)model;
                try {
                    // The button is shown only after a track loads; onError hides it with GONE so
                    // it takes no space.
                    landingButton.setVisibility(VISIBLE);

                    // Cancelling first stops an earlier load for this same ImageView from
                    // finishing late and replacing the new cover.
                    ImageLoader.getInstance().cancelDisplayTask(trackImageView);
                    // The cover is requested at 60 dp square in pixels, with the app's default
                    // album-art options.
                    ImageLoader.getInstance().displayImage(
                            ImageHelper.getAlbumCoverUrlBySize(track.getAlbumArtUrl(), ScreenUtil.toPx(60.0F), ScreenUtil.toPx(60.0F)),
                            trackImageView,
                            BeatApp.getInstance().getDefaultAlbumArtImageOptions().build());

                    trackPageView.setTrack(track);
                    trackPagerViewTitle.setText(track.getName());
                    trackPagerViewArtist.setText(track.getArtistName());
                    titleTextView.setText(track.getName());
                    titleTextView.setMarquee(true);
                    artistTextView.setText(track.getArtistName());
                    starButton.setTrackContentAndCallback(track, null);
                }catch(NullPointerException e) {
                    Log.e("BEATV_TRACK_BTN", TextUtils.join("", e.getStackTrace()));
                }
            }

            @Override
            public void onError(Throwable throwable) {
                landingButton.setVisibility(GONE);
            }
        });
    }


}
