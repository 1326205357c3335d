/*
 * A like button for a review. Its state comes from whether the current user's id is in the
 * review's likes, and a tap sends a like or unlike request. setReview binds the review, computes
 * the initial state and installs the click handler. The button is in a waiting state while each
 * request runs. A successful like is followed by a toast naming the review's author, and
 * ReviewLikeStatusChangedEvent events for the same review id update the state from elsewhere.
 */
package com.valrelor.beat.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.valrelor.beat.Events;
import com.valrelor.beat.R;
import com.valrelor.beat.provider.contents.ReviewContent;
import com.valrelor.beat.provider.contents.UserContent;
import com.valrelor.beat.provider.resolvers.BaseResolver;
import com.valrelor.beat.provider.resolvers.ReviewResolver;
import com.valrelor.beat.provider.resolvers.UserResolver;

public class ReviewLikeButton extends BeatLikeButton {
    private ReviewContent review;
    private UserContent currentUser;

    public ReviewLikeButton(Context context) {
        this(context, null);
    }

    public ReviewLikeButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ReviewLikeButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }

    public void setReview(final ReviewContent review) {
        // Starts unliked, so the button stays unliked when there is no current user.
        this.review = review;
        setLiked(false);

        currentUser = UserResolver.i(getContext()).getCurrentUser();
        if (currentUser != null) {
            // For example, if the likes are [u1, u7] and the current user is u7, the button is
            // liked; if the current user is u3, it is not.
            setLiked(this.review.getLikes().contains(currentUser.getUserId()));
        }

        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // Shared end-of-request handling: it always clears the waiting state, and on error
                // it reapplies the current value of the inherited liked flag.
                final BaseResolver.AlbumListWithTotalCountResultHandler<ReviewContent> handler =
                        new BaseResolver.AlbumListWithTotalCountResultHandler<ReviewContent>() {
                            @Override
                            public void onSuccess(ReviewContent review) {
                                setWaiting(false);
                            }

                            @Override
                            public void onError(Throwable e) {
                                setWaiting(false);
                                setLiked(liked);
                            }
                        };

                // The inherited liked flag at tap time picks the request: liked sends an unlike,
                // anything else sends a like.
                if (liked) {
                    setWaiting(true);
                    final ReviewResolver reviewResolver = ReviewResolver.i(getContext());
                    reviewResolver.unlikeReview(review.getId(), handler);
                } else {
                    setWaiting(true);
                    final ReviewResolver reviewResolver = ReviewResolver.i(getContext());
                    // The like path wraps the shared handler so that success also shows the author
                    // toast and failure also shows an error toast.
                    reviewResolver.likeReview(ReviewLikeButton.this.review.getId(), new BaseResolver.LikeResultHandler() {
                        @Override
                        public void onSuccess(final ReviewContent review) {
                            handler.onSuccess(review);
                            // A second request for the review's author. If it fails, no toast
                            // appears and the button state is not touched.
                            UserResolver.i(getContext()).getUser(review.getUserId(), new BaseResolver.AlbumListWithTotalCountResultHandler<UserContent>() {
                                @Override
                                public void onSuccess(UserContent result) {
                                    BeatToastDialog.showToast(getContext().getString(R.string.success_like_review, result.getName()));
                                }

                                @Override
                                public void onError(Throwable e) {
                                }
                            });
                        }

                        @Override
                        public void onError(Throwable throwable) {
                            handler.onError(throwable);
                            BeatToastDialog.showError(R.string.order_voucher_failure);
                        }
                    });
                }
            }
        });
    }

    /**
     * Ignored when no review is bound or the event carries no review. Otherwise it applies only
     * when the ids match, so each button reacts only to its own review.
     */
    public void onEventMainThread(Events.ReviewLikeStatusChangedEvent e) {
        if (review == null || e.review == null) {
            return;
        }

        ReviewContent currentReview = e.review;
        if (currentReview.getId().equals(review.getId())) {
            setLiked(e.liked);
        }
    }
}
