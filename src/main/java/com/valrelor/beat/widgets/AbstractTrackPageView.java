/*
 * Shows one track as a page: it inflates the cover art, the star and review counters and the play
 * controls, and keeps every control hidden until showControlButtons, setPlaying or setActive shows
 * them. While attached to a window, the view is subscribed to the default EventBus. A review being
 * added or removed for the shown track starts a resolver lookup, and the lookup's result replaces
 * the shared track field and refreshes the counters. The seek arrows only post events; other code
 * moves playback. Subclasses supply checkActive and update.
 */
package com.valrelor.beat.widgets;


import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrelor.beat.Events;
import com.valrelor.beat.R;
import com.valrelor.beat.preference.BeatPreference;
import com.valrelor.beat.provider.contents.TrackContent;
import com.valrelor.beat.provider.resolvers.BaseResolver;
import com.valrelor.beat.provider.resolvers.TrackResolver;
import com.valrelor.beat.utils.TextUtil;
import com.valrelor.beat.widgets.radio.RadioAlbumImageView;

import de.greenrobot.event.EventBus;

public abstract class AbstractTrackPageView extends FrameLayout {
    public TextView btnMenu;
    public LinearLayout trackControlContainer;
    public PlayPauseButton btnPlay;
    public StarButton btnStar;
    public ImageView btnReview;
    public ImageView btnAddToMix;
    public TrackContent track;
    public LinearLayout btnReviewWrapper;
    public View btnDislikeTrack;
    public View trackMarkParentalAdvisory;
    public LinearLayout btnStarWrapper;
    public RadioAlbumImageView imgCoverArt;
    public View gradient;
    public ImageView captionCover;
    public View seekFoward;
    public View seekBackward;

    /**
     * Written only by setPlaying and read by isPlaying; showControlButtons and setActive change
     * what is visible but leave this flag alone.
     */
    public boolean playing = false;
    private TextView txtStarCount;
    private TextView txtReviewCount;

    public AbstractTrackPageView(Context context) {
        this(context, null);
    }

    public AbstractTrackPageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AbstractTrackPageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        LayoutInflater inflater = LayoutInflater.from(getContext());
        // With attachToRoot true, the layout is added to this frame and the returned view is this
        // frame, so the lookups below search the page's own children.
        View view = inflater.inflate(R.layout.abstract_track_page_item, this, true);

        imgCoverArt = (RadioAlbumImageView) view.findViewById(R.id.img_cover_art);
        captionCover = (ImageView) view.findViewById(R.id.abstract_track_page_voice_caption_image);
        gradient = view.findViewById(R.id.gradient);
        trackControlContainer = (LinearLayout) view.findViewById(R.id.track_control_container);
        btnStarWrapper = (LinearLayout) view.findViewById(R.id.btn_star_wrapper);
        btnStar = (StarButton) view.findViewById(R.id.btn_star);
        txtStarCount = (TextView) view.findViewById(R.id.txt_star_count);
        btnReview = (ImageView) view.findViewById(R.id.btn_review);
        btnReviewWrapper = (LinearLayout) view.findViewById(R.id.btn_review_wrapper);
        txtReviewCount = (TextView) view.findViewById(R.id.txt_review_count);
        btnAddToMix = (ImageView) view.findViewById(R.id.btn_add_to_mix);
        btnDislikeTrack = view.findViewById(R.id.btn_dislike_this_song_wrapper);
        btnMenu = (TextView) view.findViewById(R.id.btn_menu);
        btnPlay = (PlayPauseButton) view.findViewById(R.id.btn_play);
        trackMarkParentalAdvisory = view.findViewById(R.id.track_mark_parental_advisory);
        seekFoward = view.findViewById(R.id.abstract_track_view_forward);
        seekBackward = view.findViewById(R.id.abstract_track_view_backward);

        // Everything starts hidden so that a page that is not yet active shows only its cover.
        captionCover.setVisibility(View.GONE);
        trackControlContainer.setVisibility(View.GONE);
        btnPlay.setVisibility(View.GONE);
        btnMenu.setVisibility(View.GONE);

        // This is the only place the add-to-mix button is hidden, and nothing in this class shows
        // it again.
        if (BeatPreference.isGlobalVersion()) {
            btnAddToMix.setVisibility(View.GONE);
        }

        // Backward posts false and forward posts true; the page itself never seeks.
        seekBackward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new Events.TempForwardBackwardMusicEvent(false));
            }
        });

        seekFoward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new Events.TempForwardBackwardMusicEvent(true));
            }
        });
    }

    /**
     * The event is ignored unless a track with an id is shown and the review belongs to it; the
     * track is fetched again, not counted locally, so the counts come from the resolver.
     */
    public void onEventMainThread(Events.TrackReviewAddedEvent e) {
        if(track == null || track.getId() == null || e.getReviewContent() == null)
            return;

        if(track.getId().equals(e.getReviewContent().getTrackId())) {
            refreshTrack(track.getId());
        }
    }

    public void onEventMainThread(Events.TrackReviewRemovedEvent e) {
        if(track == null || track.getId() == null || e.getTrackId() == null)
            return;

        if(track.getId().equals(e.getTrackId())) {
            refreshTrack(track.getId());
        }
    }

    /**
     * adPlay keeps the track control row hidden while the play button, menu and gradient still
     * follow playing.
     */
    public void setPlaying(boolean playing, boolean adPlay) {
        this.playing = playing;
        showControlButtons(playing, adPlay);
    }

    public void setPlaying(boolean playing) {
        setPlaying(playing, false);
    }

    public abstract void checkActive();

    public abstract void update();

    public final boolean isPlaying() {
        return playing;
    }

    /**
     * For example, show=true with adPlay=true makes the gradient, play and menu VISIBLE and the
     * control container GONE; show=false makes all four GONE.
     */
    public void showControlButtons(boolean show, boolean adPlay) {
        int visibility = (show) ? View.VISIBLE:View.GONE;
        gradient.setVisibility(visibility);
        btnPlay.setVisibility(visibility);
        btnMenu.setVisibility(visibility);
        trackControlContainer.setVisibility(adPlay ? View.GONE : visibility);
    }

    public final void showControlButtons(boolean show) {
        showControlButtons(show, false);
    }

    public void setActive(boolean active) {
        showControlButtons(active, false);
    }

    /**
     * A score of 2 gives btn_playing_star; any other score, including 0, gives
     * btn_playing_starred.
     */
    public final void updateStar(int score) {
    	int resId = score == 2 ? R.drawable.btn_playing_star : R.drawable.btn_playing_starred ;
        btnStar.setImageResource(resId);
    }

    /**
     * track must be non-null here, because isStarred is called before updateCount can return
     * early.
     */
    public final void updateStar() {
        int resId = track.isStarred() ?
                    R.drawable.btn_playing_starred : R.drawable.btn_playing_star;
        btnStar.setImageResource(resId);
        updateCount(track);
    }

    /**
     * The lookup is asynchronous; on success the result is cast to TrackContent and becomes the
     * shown track, and on error the old counts stay as they were.
     */
    private void refreshTrack(String trackId) {
        TrackResolver trackResolver = TrackResolver.create(getContext());
        trackResolver.getTrackByTrackId(trackId, new BaseResolver.AlbumListWithTotalCountResultHandler() {
            @Override
            public void onSuccess(Object result) {
                track = (TrackContent) result;
                updateCount(track);
            }

            @Override
            public void onError(Throwable e) {

            }
        });
    }

    /**
     * A null argument keeps the current track, and if both are null nothing changes. A zero count
     * is made INVISIBLE, not GONE, so the row keeps its width; the text is still set.
     */
    public final void updateCount(TrackContent receivedTrackContent) {
        if(receivedTrackContent != null)
            this.track = receivedTrackContent;

        if(this.track == null)
            return;

        if(txtStarCount != null) {

            if(this.track.getStarCount() == 0)
                txtStarCount.setVisibility(INVISIBLE);
            else
                txtStarCount.setVisibility(VISIBLE);

            txtStarCount.setText(TextUtil.abbrNumStr(this.track.getStarCount()));
        }
        if(txtReviewCount != null) {
            if(this.track.getReviewCount() == 0)
                txtReviewCount.setVisibility(INVISIBLE);
            else
                txtReviewCount.setVisibility(VISIBLE);
            txtReviewCount.setText(TextUtil.abbrNumStr(this.track.getReviewCount()));
        }
    }

                /*==================================================================
                 * Event Registration Code
                 *=================================================================*/
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // registerSticky also delivers, at once, the latest sticky event of each type this view
        // handles; unregistering on detach stops delivery to a page that is off screen and lets
        // the bus drop its reference.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getDefault().unregister(this);
    }
}
