/*
 * Displays one feed card pairing a review with its track: the review body, sticker, like count, a
 * row of liker avatars and comment count, plus the track's cover, name, artist and play button.
 * Callers bind it through setReview and setTrack. The click handlers read the review and track
 * fields when clicked, so both setters should have run first. While attached to a window it
 * listens on the default EventBus, updating likes in place, refetching the review after comment
 * events and refetching the track when a review is added or removed for it.
 */
package com.valrelor.beat.friend;

import de.greenrobot.event.EventBus;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrelor.beat.Events;
import com.valrelor.beat.R;
import com.valrelor.beat.activities.BeatActivity;
import com.valrelor.beat.activities.UserListActivity;
import com.valrelor.beat.activities.musicinfo.TrackInfoActivity;
import com.valrelor.beat.dialogs.ReviewCommentsDialogFragment;
import com.valrelor.beat.dialogs.action.ShareActionSheet;
import com.valrelor.beat.helpers.ImageHelper;
import com.valrelor.beat.helpers.RadioHelper;
import com.valrelor.beat.preference.BeatPreference;
import com.valrelor.beat.provider.contents.ReviewContent;
import com.valrelor.beat.provider.contents.TrackContent;
import com.valrelor.beat.provider.contents.UserContent;
import com.valrelor.beat.provider.resolvers.BaseResolver;
import com.valrelor.beat.provider.resolvers.ReviewResolver;
import com.valrelor.beat.provider.resolvers.TrackResolver;
import com.valrelor.beat.provider.resolvers.UserResolver;
import com.valrelor.beat.services.impl.RemotePlayableTrack;
import com.valrelor.beat.services.impl.context.RemoteTrackPlayContext;
import com.valrelor.beat.utils.ScreenObserver;
import com.valrelor.beat.utils.ScreenUtil;
import com.valrelor.beat.widgets.BeatProgressDialog;
import com.valrelor.beat.widgets.BeatToastDialog;
import com.valrelor.beat.widgets.PlayPauseButton;
import com.valrelor.beat.widgets.ProfileImageView;
import com.valrelor.beat.widgets.ReviewLikeButton;
import com.valrelor.beat.widgets.SquareImageView;
import com.valrelor.beat.widgets.StickerView;

import java.util.ArrayList;
import java.util.List;

public class FeedTrackView extends LinearLayout {
	private LinearLayout likeCountContainer;
	private StickerView stickerView;
	private TextView txtReviewContent;
	private ReviewLikeButton btnLike;
	private TextView txtLikeCount;
	private TextView txtCommentsCount;
	private TextView txtShareComment;
	private LinearLayout likeContainer;
	private SquareImageView imgCoverArt;
	private PlayPauseButton btnPlay;
	private LinearLayout trackInfoContainer;
	private TextView txtTrack;
	private TextView txtArtist;

	/**
	 * User id read once in the constructor; it picks the share icon and keeps the viewer's own
	 * avatar out of the liker row.
	 */
	private String currentUser;
	private Context context;
	private TrackContent track;
	private ReviewContent review;
	/**
	 * Pixel budget for the liker avatar row, recomputed on every setReview from the current
	 * display width.
	 */
	private int availableWidth;
	
	public FeedTrackView(Context context) {
		this(context, null);
	}

	public FeedTrackView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public FeedTrackView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		currentUser = UserResolver.create(context).getCurrentUser().getUserId();
		View view = LayoutInflater.from(this.context).inflate(R.layout.widget_feed_track_view, this, true);
		likeCountContainer = (LinearLayout) view.findViewById(R.id.like_count_container);
		stickerView = (StickerView) view.findViewById(R.id.sticker_view);
		txtReviewContent = (TextView) view.findViewById(R.id.txt_body);
		btnLike = (ReviewLikeButton) view.findViewById(R.id.like_button);
		txtLikeCount = (TextView) view.findViewById(R.id.like_count);
		txtCommentsCount = (TextView) view.findViewById(R.id.txt_comments_count);
		txtShareComment = (TextView) view.findViewById(R.id.txt_share_comment);
		likeContainer = (LinearLayout) view.findViewById(R.id.like_container);
		stickerView.setAllowLarge(true);
		imgCoverArt = (SquareImageView) view.findViewById(R.id.img_cover_art);
		btnPlay = (PlayPauseButton) view.findViewById(R.id.btn_play);
		trackInfoContainer = (LinearLayout) view.findViewById(R.id.track_info_container);
		txtTrack = (TextView) view.findViewById(R.id.txt_track);
		txtArtist = (TextView) view.findViewById(R.id.txt_artist);
		// Binds the click handlers once here; setReview calls initEvent again, and each
		// setOnClickListener call replaces the earlier listener rather than adding one.
		initEvent();
	}

	/**
	 * A null review hides the whole card and leaves the earlier review field in place; otherwise
	 * every review-dependent view is rebound, so the view can be reused for another review.
	 */
	public void setReview(ReviewContent review) {
		if (review == null) {
			this.setVisibility(GONE);
			return;
		}
		this.review = review;
		this.setVisibility(VISIBLE);

		btnLike.setReview(review);
		List<String> reviewFavorites = review.getLikes();
		int reviewFavoritesSize = reviewFavorites.size();
		// An empty like list hides both the count container and the count text.
		int visibility = reviewFavoritesSize == 0 ? GONE : VISIBLE;
		boolean isMine = currentUser.equals(review.getUserId());
		// The author of the review sees a three-dot icon and others see a share icon, but both
		// open the same share sheet below.
		int resId = isMine ? R.drawable.icon_three_dot_g : R.drawable.icon_track_share_g;
		txtShareComment.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
		likeCountContainer.setVisibility(visibility);
		txtLikeCount.setVisibility(visibility);
		txtLikeCount.setText(Integer.toString(reviewFavoritesSize));
		Integer commentsCount = review.getCommentsCount();
		// A missing or zero comment count falls back to the string without a number.
		if (commentsCount != null && commentsCount > 0) {
			txtCommentsCount.setText(Html.fromHtml(context.getString(R.string.comment_with_count, commentsCount)));
		} else {
			txtCommentsCount.setText(Html.fromHtml(context.getString(R.string.comment_without_count)));
		}
		txtReviewContent.setText(Html.fromHtml(review.getFormattedBody()));
		int stickerId = review.getStickerId();
		stickerView.setStickerId(stickerId);
        // Sticker id 0 means the review has no sticker.
        stickerView.setVisibility(stickerId == 0 ? GONE : VISIBLE);
		// Avatars from a previous bind are removed before the row is rebuilt.
		likeContainer.removeAllViewsInLayout();
		// rebind user images to like_container
		txtLikeCount.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		btnLike.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		// Budget is display width minus 30 and 24 units converted by ScreenUtil.toPx, minus the
		// measured like count width. Example: if toPx gives 3 px per unit, a 1080 px display and a
		// 60 px count leave 1080 - 90 - 72 - 60 = 858 px.
		availableWidth = ScreenUtil.getDisplaySize().x;
		availableWidth -= ScreenUtil.toPx(30);
		availableWidth -= ScreenUtil.toPx(24);
		availableWidth -= txtLikeCount.getMeasuredWidth();
		List<String> likes = new ArrayList<String>();
		likes.addAll(review.getLikes());
		LinearLayout.LayoutParams imgLayoutParams = new LinearLayout.LayoutParams(ScreenUtil.toPx(27), ScreenUtil.toPx(27));
		imgLayoutParams.setMargins(0, 0, ScreenUtil.toPx(6), 0);
		ProfileImageView imgProfile;
		// One avatar slot is the 27-unit image plus its 6-unit right margin; at 3 px per unit that
		// is 99 px, so the 858 px budget above fits 8 avatars, leaving 66 px.
		int imgSize = imgLayoutParams.width + imgLayoutParams.leftMargin + imgLayoutParams.rightMargin;
		int availableSpace = availableWidth;
		// Stops when the likes run out or the remaining space is smaller than one slot. The
		// viewer's own id is skipped and uses no space. All avatars share one LayoutParams object.
		for (int i = 0; i < likes.size() && availableSpace >= imgSize; i++) {
			if (!likes.get(i).equals(currentUser)) {
				imgProfile = new ProfileImageView(context);
				imgProfile.setLayoutParams(imgLayoutParams);
				imgProfile.setUserId(likes.get(i));
				likeContainer.addView(imgProfile);
				availableSpace -= imgSize;
			}
		}
		initEvent();
	}

	/**
	 * Track must not be null because it is dereferenced at once. The parental advisory badge and
	 * the queue-based play context apply only outside the global version.
	 */
	public void setTrack(TrackContent track) {
		this.track = track;

		ImageHelper.displayAlbumCover(track, imgCoverArt);
        if (!BeatPreference.isGlobalVersion()) {
            txtTrack.setCompoundDrawablesWithIntrinsicBounds((track.isParentalAdvisory()) ? R.drawable.icon_19_36 : 0, 0, 0, 0);
        }
        txtTrack.setText(track.getName());

		txtArtist.setText(track.getCoverArtistNamesString());

        if (BeatPreference.isGlobalVersion()) {
            // In the global version the play button's listener is replaced. An unavailable track
            // shows an error toast, and an available one is handed to RadioHelper with the track
            // id and the "124" argument.
            btnPlay.overWriteListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!track.isAvailable()) {
                        BeatToastDialog.showError(R.string.playback_error_service_not_available);
                    } else {
                        RadioHelper.playSongOnRadio(context, track.getId(), "124");
                    }
                }
            });
        } else {
            RemotePlayableTrack remotePlayableTrack = new RemotePlayableTrack(track);
            // The play context is keyed by both the track id and the playable id derived from the
            // track.
            RemoteTrackPlayContext playContext = new RemoteTrackPlayContext(track.getId(), remotePlayableTrack.getPlayableId());
            btnPlay.setUpdateByTrack(track.getId(), true);
            btnPlay.setPlayContext(playContext, true, track.isParentalAdvisory());
        }
	}

	private void initEvent() {
		txtLikeCount.setOnClickListener(new OnClickListener() {
            public void onClick(final View v) {
				// Progress dialog is cancelable; both callbacks dismiss it only if it is still
				// showing, so a cancelled dialog is not dismissed twice.
				final BeatProgressDialog bpd = new BeatProgressDialog(v.getContext());
				bpd.setCancelable(true);
				bpd.show();
				UserResolver.create(v.getContext()).getUsers(review.getLikes(), new BaseResolver.AlbumListWithTotalCountResultHandler() {
					@Override
					public void onSuccess(Object o) {
						List<UserContent> result = (List<UserContent>) o;
						if (bpd.isShowing()) bpd.dismiss();
						UserContent me = UserResolver.create(v.getContext()).getCurrentUser();
						// Casts the view's context to Activity, so the card must be hosted
						// directly in an Activity for this to work.
						UserListActivity.start((Activity) v.getContext(), R.string.users_favorite, me, result);
                    }

					@Override
					public void onError(Throwable err) {
						if (bpd.isShowing()) bpd.dismiss();
					}
				});
			}
		});

		txtCommentsCount.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showComments();
			}
		});

		txtShareComment.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Casts the stored context to BeatActivity and passes the current track and raw
				// review body to the share sheet.
				ShareActionSheet.Companion.show(((BeatActivity) context), track, review.getBody(), true);
			}
		});

		trackInfoContainer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				TrackInfoActivity.Companion.start(v.getContext(), track.getId());
			}
		});
	}

	/**
	 * Replaces only the track field with the fetched track; the cover, name and play views keep
	 * their earlier binding, and errors leave the old track in place.
	 */
	private void refreshTrack(final String trackId) {
		TrackResolver.create(context).getTrackByTrackId(trackId, new BaseResolver.AlbumListWithTotalCountResultHandler() {
			@Override
			public void onSuccess(Object o) {
				TrackContent myNewTrack = (TrackContent) o;
				track = myNewTrack;
			}

			@Override
			public void onError(Throwable err) {
			}
		});
	}

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // registerSticky also delivers the latest sticky event of each subscribed type at once, so
        // a change posted while detached still reaches the card. Unregistering on detach stops a
        // reused or removed card from getting events.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getDefault().unregister(this);
    }

    public void onEventMainThread(Events.TrackReviewAddedEvent e) {
		// Only reacts when the added review belongs to the track currently shown, compared by
		// track id.
		if (track != null && track.getId() != null && e.getReviewContent() != null &&
				track.getId().equals(e.getReviewContent().getTrackId())) {
			refreshTrack(track.getId());
		}
	}

    public void onEventMainThread(Events.TrackReviewRemovedEvent e) {
		if (track != null && track.getId() != null && e.getTrackId() != null &&
				track.getId().equals(e.getTrackId())) {
			refreshTrack(track.getId());
		}
	}

	public void onEventMainThread(Events.ReviewLikeStatusChangedEvent e) {
		// Matches by review id, copies the new like list into the held review and refreshes the
		// count. The avatar row is not rebuilt until the next setReview.
		if (review != null && e.review != null && e.review.getId().equals(review.getId())) {
			List<String> reviewFavorites = e.review.getLikes();
			int reviewFavoritesSize = reviewFavorites.size();
			review.setLikes(reviewFavorites);

			int visibility = reviewFavoritesSize == 0 ? GONE : VISIBLE;
			likeCountContainer.setVisibility(visibility);
			txtLikeCount.setVisibility(visibility);
			txtLikeCount.setText(Integer.toString(reviewFavoritesSize));
		}
	}

	// reload on writing/remove a comment
    public void onEventMainThread(Events.CommentWriteEvent e) {
        // Any comment write or delete reloads this card, whichever review the comment belongs to.
        reload();
    }

	public void onEventMainThread(Events.CommentDeleteEvent e) {
        reload();
    }

    private void reload() {
        // Fetches the review again by id and rebinds it through setReview, which rebuilds the
        // avatars and reattaches listeners. A null result hides the card, and errors leave it
        // unchanged.
        if (review != null) {
            ReviewResolver.forContext(context).getReviewById(review.getId(), new BaseResolver.AlbumListWithTotalCountResultHandler() {
                @Override
                public void onSuccess(Object o) {
                    ReviewContent result = (ReviewContent) o;
                    setReview(result);
                }

                @Override
                public void onError(Throwable err) {

                }
            });
        }
    }

    /**
     * Clears the visible text and images only; the review and track fields stay set, so click
     * handlers and events still use the last bound data.
     */
    public final void clear() {
        stickerView.setImageBitmap(null);
        txtReviewContent.setText("");
        txtLikeCount.setText("");
        likeContainer.removeAllViews();
        imgCoverArt.setImageBitmap(null);
        txtTrack.setText("");
        txtArtist.setText("");
    }

    public final void showComments() {
		// Shows the dialog on the most recently shown activity from ScreenObserver, not on this
		// view's own context, and does nothing when that activity is null.
		BeatActivity recentActivity = ScreenObserver.getRecentShownActivity();
		if (recentActivity != null) {
			ReviewCommentsDialogFragment.showDialog(recentActivity, review, "review_comments");
		}
	}
}
