/*
 * Shows one feed row: a FeedHeaderView above either a single-track view, for review and
 * like-comment feeds, or a track list for other types. setFeed clears the row, hands the feed to
 * the header, then fetches the review or the tracks asynchronously. A loaded review drives
 * setReview, which fetches its author for the header and its track for the track view. Authors
 * come from a shared request cache when setCaches has supplied both cache and factory, and
 * straight from UserResolver otherwise. A listener, if set, is told each time a single track
 * finishes loading.
 */
package com.valrelor.beat.friend;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.valrelor.beat.R;
import com.valrelor.beat.api.model.Feed;
import com.valrelor.beat.concurrent.CompleteCallback;
import com.valrelor.beat.concurrent.ConcurrentRequestBarrierCache;
import com.valrelor.beat.concurrent.FutureRequestFactory;
import com.valrelor.beat.provider.contents.FeedContent;
import com.valrelor.beat.provider.contents.ReviewContent;
import com.valrelor.beat.provider.contents.TrackContent;
import com.valrelor.beat.provider.contents.UserContent;
import com.valrelor.beat.provider.resolvers.BaseResolver;
import com.valrelor.beat.provider.resolvers.ReviewResolver;
import com.valrelor.beat.provider.resolvers.TrackResolver;
import com.valrelor.beat.provider.resolvers.UserResolver;

import java.util.List;

public class FeedItemView extends RelativeLayout {

	public FeedTrackView feedTrackView;
    private FeedTrackListView feedTrackListView;
	private FeedHeaderView feedHeaderView;
	private ReviewContent review;
	private FeedContent feed;
    private ConcurrentRequestBarrierCache<String, UserContent> userCache;
    private FutureRequestFactory<String, UserContent> userFactory;

	public FeedItemView(Context context) {
		this(context, null);
	}

	public FeedItemView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public FeedItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		View view = LayoutInflater.from(getContext()).inflate(R.layout.feed_list_item, this, true);
		feedHeaderView = (FeedHeaderView) view.findViewById(R.id.feed_header_view);
		feedTrackView = (FeedTrackView) view.findViewById(R.id.feed_track_view);
        feedTrackListView = (FeedTrackListView) view.findViewById(R.id.feed_track_list_view);
	}

	public void setFeed(FeedContent feed) {
		if (feed == null) return;

        // The previous feed's header text, photo and tracks are wiped first, since rows are reused
        // and the new data arrives later.
        clear();
		this.feed = feed;
		feedHeaderView.setFeed(feed);

		if (feed.getType().equals(Feed.TYPE_REVIEW) || feed.getType().equals(Feed.TYPE_LIKE_COMMENT)) {
            feedTrackView.setVisibility(VISIBLE);
            feedTrackListView.setVisibility(GONE);
			// In review layouts the bottom padding of the single-track view is zeroed, keeping the
			// other three sides.
			feedTrackView.setPadding(feedTrackView.getPaddingLeft(), feedTrackView.getPaddingTop(), feedTrackView.getPaddingRight(), 0);

			ReviewResolver.forContext(getContext()).getReviewById(feed.getReviewId(), new BaseResolver.AlbumListWithTotalCountResultHandler() {
				@Override public final void onSuccess(Object o) {
					// A late answer for an earlier feed of this reused row is dropped.
					if (FeedItemView.this.feed != feed) return;
					setReview((ReviewContent) o);
				}
				@Override
				public final void onError(Throwable t) {}
			});
		} else {
            feedTrackView.setVisibility(GONE);
            feedTrackListView.setVisibility(VISIBLE);
			// Other feed types list their tracks by id instead of loading a review.
			setTrackIds(feed.getTrackIds());
		}
	}

	/**
	 * Same as setReview, but can replace the header's feed time with the review's own creation
	 * time.
	 */
	public void setReview(ReviewContent review, boolean showReviewCreatedAt) {
		setReview(review);
		if (showReviewCreatedAt) {
			feedHeaderView.setCreatedAt(review.getCreatedAt());
		}
	}

	public void setReview(ReviewContent review) {
		// Reference check: passing the same review object again does nothing, so no user or track
		// is fetched again.
		if (review != this.review) {
            feedTrackView.setVisibility(VISIBLE);
            feedTrackListView.setVisibility(GONE);

			this.review = review;
            // The cache is used only when both parts were set through setCaches; otherwise each
            // call asks UserResolver directly.
            if (userCache != null && userFactory != null) {
                userCache.process(userFactory, this.review.getUserId(), new CompleteCallback() {
                    @Override protected final void onSuccess(Object o) {
                        feedHeaderView.setUser((UserContent) o);
                    }
                });
            } else {
                UserResolver.create(getContext()).getUser(this.review.getUserId(), new BaseResolver.AlbumListWithTotalCountResultHandler() {
                    @Override public final void onSuccess(Object o) {
                        feedHeaderView.setUser((UserContent) o);
                    }

                    @Override public final void onError(Throwable t) {}
                });
            }

            // Loads the review's track, then hands the review itself to the track view.
            setTrackId(this.review.getTrackId());
			feedTrackView.setReview(review);
		}
	}

	public interface OnTrackLoadListener {
		void onLoad(TrackContent track);
	}

	private OnTrackLoadListener listener;

	public void setOnTrackLoadListener(OnTrackLoadListener listener) {
		this.listener = listener;
	}

	public void setTrackId(String trackId) {
		// Cleared first so the old track is not shown while the new one loads.
		feedTrackView.clear();
		TrackResolver.create(getContext()).getTrackByTrackId(trackId, new BaseResolver.AlbumListWithTotalCountResultHandler() {
			@Override public final void onSuccess(Object o) {
				TrackContent result = (TrackContent) o;
				feedTrackView.setTrack(result);
				// The listener, if any, hears about each successful load; failures are only
				// logged.
				if (listener != null) {
					listener.onLoad(result);
				}
			}

			@Override
			public final void onError(Throwable t) {
				Log.e("FeedItemView", "Error on TrackResolver#getTrackByTrackId()", t);
			}
		});
	}

    public void setTrackIds(List<String> trackIds) {
        // Removing the adapter empties the list until the new tracks arrive.
        feedTrackListView.setAdapter(null);
        TrackResolver.create(getContext()).getTracks(trackIds, new BaseResolver.AlbumListWithTotalCountResultHandler() {
            @Override public final void onSuccess(Object o) {
                List result = (List) o;
                feedTrackListView.setTracks(result);
            }

            @Override
            public final void onError(Throwable t) {
                Log.e("FeedItemView", "Error on TrackResolver#getTrackByTrackId()", t);
            }
        });
    }

	/**
	 * Must be called before setReview for the cache to be used; a null for either argument keeps
	 * the direct UserResolver path.
	 */
	public void setCaches(ConcurrentRequestBarrierCache<String, UserContent> cache, FutureRequestFactory<String, UserContent> factory) {
        this.userCache = cache;
        this.userFactory = factory;
	}

	/**
	 * Reaches into the header's package-private views directly; the follow button and all
	 * visibility states are left as they are.
	 */
	public final void clear() {
        feedHeaderView.imgProfilePhoto.setImageBitmap(null);
        feedHeaderView.txtFeedOwner.setText("");
        feedHeaderView.txtFeedContent.setText("");
        feedHeaderView.txtFeedCreatedAt.setText("");
		feedTrackView.clear();
        feedTrackListView.setAdapter(null);
	}
}
