/*
 * Wraps the server's review endpoints as futures: liking and unliking a review, paging through and
 * writing its comments, and deleting a comment or the review itself. Each method builds a URL with
 * getServiceUrl from the review id and a sub-path, starts a request through the shared session,
 * and wraps that future in a FutureChain. The chain's ChainFunction receives the raw response and
 * casts it into the typed value the caller gets. This class keeps no state of its own between
 * calls.
 */
package com.valrelor.beat.api.services;

import android.content.Context;
import android.util.Pair;

import com.valrelor.beat.api.model.Comment;
import com.valrelor.beat.api.model.Review;
import com.valrelor.beat.api.responses.BeatCollectionResponse;
import com.valrelor.beat.api.responses.BeatResponseMeta;
import com.valrelor.beat.api.responses.BeatSingleResponse;
import com.valrelor.beat.concurrent.ChainFunction;
import com.valrelor.beat.concurrent.FutureChain;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class ReviewService extends AbstractService {
    @Override
    protected final String getServiceCategory() {
        return "reviews";
    }
    public ReviewService(Context context) {
        super(context);
    }
    /**
     * POSTs to the review's likes sub-path and yields the response meta paired with the review
     * from the result, so callers can read both. A null response yields null instead of a pair.
     */
    public final Future<Pair<BeatResponseMeta, Review>> likeReview(String reviewId) {
        return new FutureChain(getSession().postBeatAsSingle(getServiceUrl(reviewId, "likes")), new ChainFunction() {
            @Override
            public final Object call(Object o)
                        throws ExecutionException {
                BeatSingleResponse response = (BeatSingleResponse) o;
                return response == null ? null : new Pair<>(response.getMeta(), (Review) response.getResult());
            }
        });
    }
    /**
     * Sends a DELETE to the same likes path that likeReview uses. Only the review from the result
     * is kept and the meta is dropped; a null response gives null.
     */
    public final Future<Review> unlikeReview(String reviewId) {
        return new FutureChain(getSession().deleteBeatAsSingle(getServiceUrl(reviewId, "likes")), new ChainFunction() {
            @Override
            public final Object call(Object o)
                    throws ExecutionException {
                BeatSingleResponse response = (BeatSingleResponse) o;
                return response != null ? (Review) response.getResult() : null;
            }
        });
    }
    public final Future<Pair<String, List<Comment>>> getReviewComments(String reviewId, String after, int limit) {
        // after is the paging cursor: it is left out for the first page and set to the value this
        // method returned for the previous page, while limit is always sent. For example,
        // after=null and limit=20 ask for the first 20 comments, and the "after" string from that
        // response's meta becomes the pair's first element for the next call.
        Map<String, Object> params = new HashMap();
        if (after != null) {
            params.put("after", after);
        }
        params.put("limit", Integer.valueOf(limit));
        return new FutureChain(getSession().getBeat(getServiceUrl(reviewId, params, "comments")), new ChainFunction() {
            @Override
            public final Object call(Object o)
                        throws ExecutionException {
                BeatCollectionResponse response = (BeatCollectionResponse) o;
                String after = response.getMeta().getString("after");
                return new Pair<String, List<Comment>>(after, response.getResult());
            }
        });
    }
    /**
     * track_id is only sent when it is non-null, but body is put into the params unconditionally.
     */
    public final Future<Comment> writeReviewComment(String reviewId, String trackId, String body) {
        Map<String, Object> params = new HashMap();
        if (trackId != null) {
            params.put("track_id", trackId);
        }
        params.put("body", body);
        return new FutureChain(getSession().postBeatAsSingle(getServiceUrl(reviewId, "comments"), params), new ChainFunction() {
            @Override
            public final Object call(Object o)
                    throws ExecutionException {
                BeatSingleResponse response = (BeatSingleResponse) o;
                return (Comment) response.getResult();
            }
        });
    }
    /**
     * Deletes one comment under the review. The Boolean comes from the "result" flag in the
     * response meta, not from the result body.
     */
    public final Future<Boolean> deleteReviewComment(String reviewId, String commentId) {
        return new FutureChain(getSession().deleteBeatAsSingle(getServiceUrl(reviewId, "comments", commentId)), new ChainFunction() {
            @Override
            public final Object call(Object o)
                    throws ExecutionException {
                BeatSingleResponse response = (BeatSingleResponse) o;
                return response.getMeta().getBoolean("result");
            }
        });
    }
    /**
     * Deletes the review itself, with no sub-path after its id, and reads success from meta
     * "result" the same way deleteReviewComment does.
     */
    public final Future<Boolean> deleteReview(String reviewId) {
        return new FutureChain(getSession().deleteBeatAsSingle(getServiceUrl(reviewId)), new ChainFunction() {
            @Override
            public final Object call(Object o)
                    throws ExecutionException {
                BeatSingleResponse response = (BeatSingleResponse) o;
                return response.getMeta().getBoolean("result");
            }
        });
    }
}
