/*
 * Wraps review and comment provider calls: each method starts a ResolverTask and turns the result
 * Bundle into a content object, a boolean, or a Pair of a cursor or count with a list for the
 * caller's handler. Likes, unlikes, both deletes and comment writes also post EventBus events
 * after the handler runs. getReviewsFromUserId keeps a static LRU cache of user review pages. It
 * delivers a cached page at once and the fresh page only if its list differs, so the handler can
 * be called twice for one request. The comment methods, deleteReview and writeReview forward
 * failures to the handler through onError.
 */
package com.valrelor.beat.provider.resolvers;

import com.valrelor.beat.utils.CollectionUtil;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.util.LruCache;
import android.util.Pair;

import com.valrelor.beat.Events;
import com.valrelor.beat.provider.contents.CommentContent;
import com.valrelor.beat.provider.contents.ReviewContent;

import de.greenrobot.event.EventBus;

import java.util.List;

public final class ReviewResolver extends BaseResolver {
    /**
     * Each call returns a new resolver bound to the context; the review cache below is static and
     * so shared by all of them.
     */
    public static ReviewResolver i(Context context) {
        ReviewResolver resolver = new ReviewResolver();
        resolver.setContext(context);
        return resolver;
    }

    /**
     * Same as i.
     */
    public static ReviewResolver forContext(Context context) {
        return i(context);
    }

    protected ReviewResolver() {

    }

    public final ResolverTask likeReview(String reviewId, final LikeResultHandler handler) {
        ResolverTask task = new ResolverTask(getContext(), "review.like_review", handler, new BundleResultHandler() {
            public final void onSuccess(Object o) {
                Bundle resultBundle = (Bundle) o;
                // getInt yields 0 for a missing key; the values are boxed into Integer.
                final Integer remain = resultBundle.getInt("remain_hearts");
                final Integer total = resultBundle.getInt("total_hearts");
                final Integer given = resultBundle.getInt("heart_given");
                // getParcelable yields null when the review key is absent; the handler and the
                // event then get null.
                final ReviewContent reviewContent = resultBundle.getParcelable("review");

                if (handler != null) {
                    // heart counts are read but only the review is passed on
                    given.intValue();
                    remain.intValue();
                    total.intValue();
                    handler.onSuccess(reviewContent);
                }
                // Posted after the handler, and even when no handler was given; true marks a like.
                EventBus.getDefault().post(new Events.ReviewLikeStatusChangedEvent(true, reviewContent));
            }
        });
        task.execute("review_id", reviewId);
        return task;
    }

    public final ResolverTask unlikeReview(String reviewId, final AlbumListWithTotalCountResultHandler handler) {
        ResolverTask task = new ResolverTask(getContext(), "review.unlike_review", handler, new BundleResultHandler() {
            public final void onSuccess(Object o) {
                Bundle resultBundle = (Bundle) o;
                ReviewContent reviewContent = resultBundle.getParcelable("review");
                if (handler != null) handler.onSuccess(reviewContent);
                // false marks an unlike; posted whether or not a handler was given.
                EventBus.getDefault().post(new Events.ReviewLikeStatusChangedEvent(false, reviewContent));
            }
        });
        task.execute("review_id", reviewId);
        return task;
    }

    /**
     * Page size sent by getReviewsFromUserId and part of its cache key, used there in place of the
     * limit argument.
     */
    private static final int REVIEW_LIMIT = 20;

    /**
     * Holds at most 8 entries, as LruCache counts each entry as 1 by default; each maps a key to
     * the next cursor and the review list.
     */
    private static LruCache<String, Pair<String, List<ReviewContent>>> cachedReviews = new LruCache<String, Pair<String, List<ReviewContent>>>(8);

    public final ResolverTask getReviewsFromUserId(final String userId, final String after, final int limit, final AlbumListWithTotalCountResultHandler handler) {
        // Plain concatenation: for example, user "u1", after null and limit 20 give "u1null20".
        final String cacheKey = userId + after + REVIEW_LIMIT;
        final Pair<String, List<ReviewContent>> cachedValue = cachedReviews.get(cacheKey);
        // The cached page goes to the handler synchronously, before the request starts.
        if (cachedValue != null) {
            handler.onSuccess(cachedValue);
        }
        ResolverTask task = new ResolverTask(getContext(), "review.get_reviews_from_user_id", handler, new BundleResultHandler() {
            public final void onSuccess(Object o) {
                Bundle resultBundle = (Bundle) o;
                // The reply's next cursor; it shadows the after parameter.
                final String after = resultBundle.getString("after");
                List<ReviewContent> reviewContents = resultBundle.getParcelableArrayList("reviews");
                // With no cached page, or a list that differs by CollectionUtil.equals, the page
                // is cached and delivered; an unchanged list is not delivered again.
                if (cachedValue == null || !CollectionUtil.equals(cachedValue.second, reviewContents)) {
                    final Pair<String, List<ReviewContent>> value = new Pair<String, List<ReviewContent>>(after, reviewContents);
                    cachedReviews.put(cacheKey, value);
                    // The handler gets the same Pair object that was just cached, so later cache
                    // hits deliver that object again.
                    handler.onSuccess(value);
                }
            }
        });
        task.execute("user_id", userId, "after", after, "limit", REVIEW_LIMIT);
        return task;
    }

    public final ResolverTask getReviewById(String reviewId, final AlbumListWithTotalCountResultHandler handler) {
        ResolverTask task = new ResolverTask(getContext(), "review.get_review_by_id", handler, new BundleResultHandler() {
            public final void onSuccess(Object o) {
                Bundle resultBundle = (Bundle) o;
                ReviewContent reviewContent = resultBundle.getParcelable("review");
                if (handler != null) handler.onSuccess(reviewContent);
            }
        });
        task.execute("review_id", reviewId);
        return task;
    }

    /**
     * Unlike getReviewsFromUserId, this pages by offset and is not cached.
     */
    public final ResolverTask getReviewsByTrack(String trackId, int offset, int limit, final AlbumListWithTotalCountResultHandler handler) {
        ResolverTask task = new ResolverTask(getContext(), "review.get_reviews_by_track", handler, new BundleResultHandler() {
            public final void onSuccess(Object o) {
                Bundle resultBundle = (Bundle) o;
                // The Pair holds the total count and this page; the count is 0 when the key is
                // absent.
                final Integer count = resultBundle.getInt("count");
                List<ReviewContent> reviewContents = resultBundle.getParcelableArrayList("reviews");
                if (handler != null) {
                    handler.onSuccess(new Pair<Integer, List<ReviewContent>>(count, reviewContents));
                }
            }
        });
        task.execute("track_id", trackId, "offset", offset, "limit", limit);
        return task;
    }

    public final ResolverTask deleteReview(final String reviewId, String trackId,
                                           final AlbumListWithTotalCountResultHandler handler) {
        ResolverTask task = new ResolverTask(getContext(), "review.delete_review", handler, new BundleResultHandler() {
            public final void onSuccess(Object o) {
                Bundle resultBundle = (Bundle) o;
                Boolean result = resultBundle.getBoolean("result");
                if (handler != null) handler.onSuccess(result);
                // Posted after the handler, even when result is false.
                EventBus.getDefault().post(new Events.ReviewDeleteEvent(reviewId));
            }

            @Override
            public void onError(Throwable e) {
                if (handler != null) {
                    handler.onError(e);
                }
            }
        });
        // Both review and track ids are sent; only reviewId is kept for the event.
        task.execute("review_id", reviewId, "track_id", trackId);
        return task;
    }

    /**
     * Sends the body, sharing targets and sticker id with the track id; the handler gets the
     * review from the reply.
     */
    public final ResolverTask writeReview(String trackId, String body, List<String> withSns,
                                          final int stickerId, final AlbumListWithTotalCountResultHandler handler) {
        ResolverTask task = new ResolverTask(context, "review.write_review", handler, new BundleResultHandler() {
            public final void onSuccess(Object o) {
                Bundle resultBundle = (Bundle) o;
                ReviewContent review = resultBundle.getParcelable("review");
                if (handler != null) {
                    handler.onSuccess(review);
                }

            }

            @Override
            public void onError(Throwable e) {
                if (handler != null) {
                    handler.onError(e);
                }
            }
        });
        task.execute("track_id", trackId, "body", body, "with_sns", withSns, "sticker_id", stickerId);
        return task;
    }

    /**
     * Pages comments by an after cursor; the handler gets the reply's next cursor with the list.
     */
    public final ResolverTask getReviewComments(String reviewId, String after, int limit,
                                                final AlbumListWithTotalCountResultHandler handler) {
        ResolverTask task = new ResolverTask(getContext(), "review.get_review_comments", handler, new BundleResultHandler() {
            public final void onSuccess(Object o) {
                Bundle resultBundle = (Bundle) o;
                // The next cursor from the reply, shadowing the after parameter; it is paired with
                // the comments.
                final String after = resultBundle.getString("after");
                List<CommentContent> comments = resultBundle.getParcelableArrayList("comments");
                if (handler != null) {
                    handler.onSuccess(new Pair<String, List<CommentContent>>(after, comments));
                }

            }

            @Override
            public void onError(Throwable e) {
                if (handler != null) {
                    handler.onError(e);
                }
            }
        });

        task.execute("review_id", reviewId, "after", after, "limit", limit);
        return task;
    }

    public final ResolverTask writeReviewComment(String reviewId, String trackId, String body,
                                                 final AlbumListWithTotalCountResultHandler handler) {
        ResolverTask task = new ResolverTask(getContext(), "review.write_review_comment", handler, new BundleResultHandler() {
            public final void onSuccess(Object o) {
                Bundle resultBundle = (Bundle) o;
                CommentContent comment = resultBundle.getParcelable("comment");
                if (handler != null) {
                    handler.onSuccess(comment);
                }

                // The event carries no data, so listeners learn only that a comment was written.
                EventBus.getDefault().post(new Events.CommentWriteEvent());
            }

            @Override
            public void onError(Throwable e) {
                if (handler != null) {
                    handler.onError(e);
                }
            }
        });
        task.execute("review_id", reviewId, "track_id", trackId, "body", body);
        return task;
    }

    /**
     * Both ids are sent; the handler receives the boolean result from the reply.
     */
    public final ResolverTask deleteReviewComment(String reviewId, String commentId,
                                                  final AlbumListWithTotalCountResultHandler handler) {
        ResolverTask task = new ResolverTask(getContext(), "review.delete_review_comment", handler, new BundleResultHandler() {
            public final void onSuccess(Object o) {
                Bundle resultBundle = (Bundle) o;
                Boolean result = resultBundle.getBoolean("result");
                if (handler != null) {
                    handler.onSuccess(result);
                }

                // Posted after the handler, even when result is false, and carries no data.
                EventBus.getDefault().post(new Events.CommentDeleteEvent());
            }

            @Override
            public void onError(Throwable e) {
                if (handler != null) {
                    handler.onError(e);
                }
            }
        });
        task.execute("review_id", reviewId, "comment_id", commentId);
        return task;
    }
}
