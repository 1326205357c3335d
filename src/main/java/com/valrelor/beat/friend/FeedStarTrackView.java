/*
 * Shows one track as a feed card: cover art, title, artist, star and review counts, and buttons
 * for lyrics, reviews, track info, saving to a mix and playback. setTrack fills the views from a
 * TrackContent and stores it in the track field. The click handlers and event callbacks then read
 * that field, so the guarded buttons do nothing before the first non-null setTrack. Starring flips
 * the icon at once, asks TrackResolver to change it, and restores the icon on error. While
 * attached, the view listens on the default EventBus for star and review changes to the same
 * track.
 */
package com.valrelor.beat.friend;

import de.greenrobot.event.EventBus;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrelor.beat.Events;
import com.valrelor.beat.R;
import com.valrelor.beat.activities.musicinfo.LyricsActivity;
import com.valrelor.beat.activities.musicinfo.TrackInfoActivity;
import com.valrelor.beat.activities.paging.ReviewPagingActivity;
import com.valrelor.beat.helpers.ImageHelper;
import com.valrelor.beat.helpers.RadioHelper;
import com.valrelor.beat.mix.SaveToMixDialogFragment;
import com.valrelor.beat.preference.BeatPreference;
import com.valrelor.beat.provider.contents.TrackContent;
import com.valrelor.beat.provider.resolvers.BaseResolver;
import com.valrelor.beat.provider.resolvers.TrackResolver;
import com.valrelor.beat.services.impl.RemotePlayableTrack;
import com.valrelor.beat.services.impl.context.RemoteTrackPlayContext;
import com.valrelor.beat.utils.TextUtil;
import com.valrelor.beat.widgets.BeatToastDialog;
import com.valrelor.beat.widgets.PlayPauseButton;
import com.valrelor.beat.widgets.SquareImageView;

public class FeedStarTrackView extends LinearLayout {
    private Context context;
    /**
     * Holds the last non-null track given to setTrack, or the one a star event or refresh put in
     * its place; it stays null until then.
     */
    private TrackContent track;

    private SquareImageView imgCoverArt;
    private TextView btnMore;
    private ImageView btnStar;
    private TextView txtStarCount;
    private ImageView btnReview;
    private TextView txtReviewCount;
    private ImageView btnAddToMix;
    private PlayPauseButton btnPlay;
    private LinearLayout trackInfoContainer;
    private TextView txtTrack;
    private TextView txtArtist;

    public FeedStarTrackView(Context context) {
        this(context, null);
    }

    public FeedStarTrackView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FeedStarTrackView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;

        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View view = layoutInflater.inflate(R.layout.widget_feed_star_track_view, this, true);
        imgCoverArt = (SquareImageView) view.findViewById(R.id.img_cover_art);
        btnMore = (TextView) view.findViewById(R.id.more_btn);
        btnStar = (ImageView) view.findViewById(R.id.btn_star);
        txtStarCount = (TextView) view.findViewById(R.id.txt_star_count);
        btnReview = (ImageView) view.findViewById(R.id.btn_review);
        txtReviewCount = (TextView) view.findViewById(R.id.txt_review_count);
        btnAddToMix = (ImageView) view.findViewById(R.id.btn_add_to_mix);
        btnPlay = (PlayPauseButton) view.findViewById(R.id.btn_play);
        trackInfoContainer = (LinearLayout) view.findViewById(R.id.track_info_container);
        txtTrack = (TextView) view.findViewById(R.id.txt_track);
        txtArtist = (TextView) view.findViewById(R.id.txt_artist);

        // In the global version the add-to-mix button is hidden; the same flag makes setTrack
        // choose radio playback over direct playback.
        btnAddToMix.setVisibility(BeatPreference.isGlobalVersion() ? GONE : VISIBLE);
        btnMore.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                if(track != null) {
                    LyricsActivity.Companion.start(v.getContext(), track);
                }
            }
        });

        btnAddToMix.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View view) {
                SaveToMixDialogFragment.createDialog(((FragmentActivity) view.getContext()).getSupportFragmentManager(), track);
            }
        });

        btnReview.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                if(track != null) {
                    ReviewPagingActivity.Companion.start(FeedStarTrackView.this.context, track);
                }
            }
        });

        btnStar.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                if(track != null) {
                    // a starred value of 2 means starred, 1 means not starred
                    updateStar(track.getStarred() != 2);

                    // The track is already starred, so this unstars it; the stored value becomes 1
                    // only after the request succeeds.
                    if (track.getStarred() == 2) {
                        TrackResolver.i(v.getContext()).unstarTrack(track.getId(), new BaseResolver.AlbumListWithTotalCountResultHandler() {
                            @Override public void onSuccess(Object object) {
                                track.setStarred(1);
                            }

                            @Override public void onError(Throwable t) {
                                // On failure the track still holds its old value, so this redraws
                                // the icon as it was before the tap.
                                updateStar(track.getStarred() == 2);
                            }
                        });
                    } else {
                        TrackResolver.i(v.getContext()).starTrack(track.getId(), new BaseResolver.AlbumListWithTotalCountResultHandler() {
                            @Override public void onSuccess(Object object) {
                                track.setStarred(2);
                            }

                            @Override public void onError(Throwable t) {
                                updateStar(track.getStarred() == 2);
                            }
                        });
                    }
                }
            }
        });

        trackInfoContainer.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                if (track != null) {
                    TrackInfoActivity.Companion.start(v.getContext(), track.getId());
                }
            }
        });
    }

    public void setTrack(TrackContent track) {
        // A null track clears the title, artist and cover and returns early, so the stored track,
        // star icon, play button and counts keep their previous values.
        if(track == null) {
            txtTrack.setText("");
            txtArtist.setText("");
            imgCoverArt.setImageBitmap(null);
            return;
        }

        this.track = track;
        ImageHelper.displayAlbumCover(track, imgCoverArt);
        if (!BeatPreference.isGlobalVersion()) {
            // A resource id of 0 clears the icon, so calling setTrack again drops an earlier
            // track's parental-advisory icon.
            txtTrack.setCompoundDrawablesWithIntrinsicBounds(track.isParentalAdvisory() ? R.drawable.icon_19_36 : 0, 0, 0, 0);
        }

        txtTrack.setText(track.getName());
        txtArtist.setText(track.getCoverArtistNamesString());

        boolean isStarred = track.getStarred() == 2;
        btnStar.setImageResource(isStarred ? R.drawable.btn_playing_starred : R.drawable.btn_playing_star);

        if (BeatPreference.isGlobalVersion()) {
            // Replaces the play button's listener: an unavailable track shows an error toast, and
            // any other track starts radio from this track id with the fixed string "124".
            btnPlay.overWriteListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(!track.isAvailable()) {
                        BeatToastDialog.showError(R.string.playback_error_service_not_available);
                    } else {
                        RadioHelper.playSongOnRadio(context, track.getId(), "124");
                    }
                }
            });
        } else {
            // Otherwise the button is bound to this track id and given a play context built from
            // the track id and the playable id, plus the parental-advisory flag.
            RemotePlayableTrack playable = new RemotePlayableTrack(track);
            RemoteTrackPlayContext playContext = new RemoteTrackPlayContext(track.getId(), playable.getPlayableId());
            btnPlay.setUpdateByTrack(track.getId(), true);
            btnPlay.setPlayContext(playContext, true, track.isParentalAdvisory());
        }
        // The lyrics button shows only when the track has non-empty lyrics for the screen it
        // opens.
        btnMore.setVisibility(TextUtils.isEmpty(track.getLyrics()) ? GONE : VISIBLE);

        updateCount();
    }

    /**
     * Each count label is hidden when its count is 0 and otherwise shows the number formatted by
     * TextUtil.abbrNumStr; the text is set even while hidden. The null checks cover layouts
     * without these labels, since findViewById returns null for an absent id.
     */
    private void updateCount() {
        if (track != null) {
            if (txtStarCount != null) {
                if (track.getStarCount() == 0) {
                    txtStarCount.setVisibility(View.GONE);
                } else {
                    txtStarCount.setVisibility(View.VISIBLE);
                }
                txtStarCount.setText(TextUtil.abbrNumStr(track.getStarCount()));
            }

            if (txtReviewCount != null) {
                if (track.getReviewCount() == 0) {
                    txtReviewCount.setVisibility(View.GONE);
                } else {
                    txtReviewCount.setVisibility(View.VISIBLE);
                }
                txtReviewCount.setText(TextUtil.abbrNumStr(track.getReviewCount()));
            }
        }
    }

    /**
     * Reloads the track by id, replaces the stored track and redraws only the counts, not the star
     * icon. An error leaves the old track and counts in place.
     */
    private void refreshTrack(String trackId) {
        TrackResolver.i(context).getTrackByTrackId(trackId, new BaseResolver.AlbumListWithTotalCountResultHandler() {
            @Override public void onSuccess(Object object) {
                track = (TrackContent) object;
                updateCount();
            }

            @Override public void onError(Throwable t) { }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Sticky registration delivers the latest sticky event of each handled type at once, so a
        // change posted while the view was detached still reaches it. Unregistering on detach
        // stops the bus from keeping a reference to the view.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getDefault().unregister(this);
    }

    private void updateStar(boolean isStarred) {
        btnStar.setImageResource(isStarred ? R.drawable.btn_playing_starred : R.drawable.btn_playing_star);
    }

    /**
     * Matches on track id, then takes the event's track, so its star flag and counts replace the
     * local ones. Events for other tracks, or without ids, are ignored.
     */
    public void onEventMainThread(Events.TrackStarStatusEvent event) {
        if (track != null && track.getId() != null &&
                event.track != null && event.track.getId() != null &&
                track.getId().equals(event.track.getId())) {
            track = event.track;
            updateStar(track.isStarred());
            updateCount();
        }
    }

    /**
     * A new review changes the review count, which the event does not carry, so the track is
     * fetched again.
     */
    public void onEventMainThread(Events.TrackReviewAddedEvent e) {
        if (track != null && track.getId() != null && e.getReviewContent() != null &&
                track.getId().equals(e.getReviewContent().getTrackId())) {
            refreshTrack(track.getId());
        }
    }

    /**
     * As with an added review, the matching track is fetched again through TrackResolver to
     * refresh its counts.
     */
    public void onEventMainThread(Events.TrackReviewRemovedEvent e) {
        if (track != null && track.getId() != null && e.getTrackId() != null &&
                track.getId().equals(e.getTrackId())) {
            refreshTrack(track.getId());
        }
    }
}
