/*
 * A list row that shows one review. The constructor inflates review_list_item into itself and
 * hides the header's feed content. setReview binds a review, sets its track view and creation time
 * at once, and starts separate lookups for the track and the author. Each lookup's success
 * callback compares the bound review by identity and drops results for a review that has since
 * been replaced, so a reused row never shows another review's data.
 */
package com.valrelor.beat.booth;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.valrelor.beat.R;
import com.valrelor.beat.friend.FeedHeaderView;
import com.valrelor.beat.friend.FeedTrackView;
import com.valrelor.beat.provider.contents.ReviewContent;
import com.valrelor.beat.provider.contents.TrackContent;
import com.valrelor.beat.provider.contents.UserContent;
import com.valrelor.beat.provider.resolvers.BaseResolver;
import com.valrelor.beat.provider.resolvers.TrackResolver;
import com.valrelor.beat.provider.resolvers.UserResolver;

/**
 * Custom View for review item
 */
public class BoothReviewItemView extends RelativeLayout {
    private FeedHeaderView feedHeaderView;
    private FeedTrackView feedTrackView;
    /**
     * Set only by the track lookup's success callback, and only while that lookup's review is
     * still bound.
     */
    public TrackContent track;
    /**
     * Acts as an identity token: async callbacks compare against it to detect that the row has
     * been rebound.
     */
    private ReviewContent boundReview;

    public BoothReviewItemView(Context context) {
        this(context, null);
    }

    public BoothReviewItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BoothReviewItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // attachToRoot is true, so the inflated layout's views become children of this view and
        // findViewById below can reach them.
        LayoutInflater.from(getContext()).inflate(R.layout.review_list_item, this, true);

        feedHeaderView = (FeedHeaderView) findViewById(R.id.feed_header_view);
        feedTrackView = (FeedTrackView) findViewById(R.id.feed_track_view);
        feedHeaderView.setFeedContentVisibility(View.GONE);
    }

    public void setReview(ReviewContent content) {
        // A null review hides the view. A non-null review sets it visible again.
        boundReview = content;
        if (content == null) {
            setVisibility(View.GONE);
        } else {
            setVisibility(View.VISIBLE);
            // Cleared first so the previous review's track doesn't show while the new lookup is
            // pending.
            feedTrackView.clear();

            final BoothReviewItemView itemView = this;
            final ReviewContent review = content;
            TrackResolver.i(getContext()).getTrackByTrackId(content.getTrackId(), new BaseResolver.AlbumListWithTotalCountResultHandler() {
                @Override
                public void onSuccess(Object resultObj) {
                    // Example: the row is bound to review A, then to B before A's track arrives.
                    // A's callback sees boundReview == B and returns without touching the views.
                    if (boundReview != review) {
                        return;
                    }
                    TrackContent trackContent = (TrackContent) resultObj;
                    itemView.track = trackContent;
                    feedTrackView.setTrack(trackContent);
                }

                @Override
                public void onError(Throwable e) {
                    // Failures are only logged, so the track view stays in its cleared state.
                    Log.e("BoothReviewItemView", "Error on TrackResolver#getTrackByTrackId()", e);
                }
            });
            feedTrackView.setReview(content);

            feedHeaderView.setCreatedAt(content.getCreatedAt());
            // The author lookup uses the same guard, so a late user from an earlier review never
            // reaches the header.
            UserResolver.i(getContext()).getUser(content.getUserId(), new BaseResolver.AlbumListWithTotalCountResultHandler() {
                @Override
                public void onSuccess(Object result) {
                    if (boundReview != review) {
                        return;
                    }
                    UserContent user = (UserContent) result;
                    feedHeaderView.setUser(user);

                }

                @Override
                public void onError(Throwable error) {
                    // TODO: 에러처리?
                }
            });
        }
    }
}
