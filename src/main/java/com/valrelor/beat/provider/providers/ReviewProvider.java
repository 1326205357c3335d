/*
 * Handles review and comment requests passed in as Bundles: it calls the remote review and music
 * services, then copies each successful result into the local review and comment tables. Most
 * operations have two layers. A Bundle wrapper reads the input keys, calls a typed method of the
 * same name and writes the outcome under a boolean "result" key plus a payload key. The typed
 * method waits on a ReviewService or MusicService future and returns null when the wait is
 * interrupted, the call fails or the response is empty. Writing or deleting a review also asks
 * TrackProvider for the affected track and posts a TrackReviewAddedEvent or
 * TrackReviewRemovedEvent on the default EventBus.
 */
package com.valrelor.beat.provider.providers;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;

import com.valrelor.beat.Events;
import com.valrelor.beat.api.model.Comment;
import com.valrelor.beat.api.model.Review;
import com.valrelor.beat.api.responses.BeatResponseMeta;
import com.valrelor.beat.api.services.MusicService;
import com.valrelor.beat.api.services.ReviewService;
import com.valrelor.beat.provider.contents.CommentContent;
import com.valrelor.beat.provider.contents.ReviewContent;
import com.valrelor.beat.provider.contents.UserContent;
import com.valrelor.beat.provider.db.tables.CommentTable;
import com.valrelor.beat.provider.db.tables.ReviewTable;
import com.valrelor.beat.provider.db.tables.UserTable;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReviewProvider extends BaseProvider {
    private static final String TAG = "ReviewProvider";

    /**
     * Returns a new provider on every call rather than a shared instance.
     */
    public static ReviewProvider i(Context context) {
        return new ReviewProvider(context);
    }

    public ReviewProvider(Context context) {
        setContext(context);
    }

    /**
     * likeReview
     *
     * @param in Bundle
     * ┌────────────────────┬────────┬────────────┐
     * │ String "review_id"          │
     * └────────────────────┴────────┴────────────┘
     * @return Bundle
     * ┌────────────────────┬────────┬────────────┐
     * │ int     "total_hearts"      │
     * │ int     "remain_hearts"     │
     * │ int     "heart_given"       │
     * │ ReviewContent "review"            │
     * └────────────────────┴────────┴────────────┘
     */
    public Bundle likeReview(Bundle in) {
        // Bundle#getString gives null when the key is absent, and that null id is passed to the
        // service as is.
        final String reviewId = in.getString("review_id");

        Bundle out = new Bundle();
        Pair<BeatResponseMeta, ReviewContent> responses = likeReview(reviewId);
        // A null pair means either that the call failed or that the response had no review, so
        // both cases produce only "result" false.
        if (responses == null) {
            out.putBoolean("result", false);
        } else {
            out.putBoolean("result", true);
            // The heart counters come from the response meta, not from the review, and are
            // renamed: "count_free_heart_gifts" becomes "remain_hearts" and
            // "count_total_free_heart_gifts" becomes "total_hearts".
            out.putInt("remain_hearts", responses.first.getInt("count_free_heart_gifts"));
            out.putInt("total_hearts", responses.first.getInt("count_total_free_heart_gifts"));
            out.putInt("heart_given", responses.first.getInt("heart_gift_status"));
            out.putParcelable("review", responses.second);
        }
        return out;
    }

    public Pair<BeatResponseMeta, ReviewContent> likeReview(final String reviewId) {
        Pair<BeatResponseMeta, Review> res = null;
        try {
            ReviewService rs = new ReviewService(context);
            // get() blocks the calling thread until the like request finishes; both checked
            // exceptions are only logged and leave res null.
            res = rs.likeReview(reviewId).get();
        } catch (InterruptedException e) {
            Log.e(TAG, "Error on ReviewService#likeReview()", e);
        } catch (ExecutionException e) {
            Log.e(TAG, "Error on ReviewService#likeReview()", e);
        }

        if (res == null || res.second == null) {
            return null;
        } else {
            // The review is stored or refreshed through updateOrCreate, and that stored copy is
            // returned with the unchanged response meta, so callers see the local row.
            return new Pair<BeatResponseMeta, ReviewContent>(res.first, ReviewTable.i().updateOrCreate(new ReviewContent(res.second)));
        }
    }

    /**
     * unlikeReview
     *
     * @param in Bundle
     * ┌────────────────────┬────────┬────────────┐
     * │ String "review_id"          │
     * └────────────────────┴────────┴────────────┘
     * @return Bundle
     * ┌────────────────────┬────────┬────────────┐
     * │ ReviewContent "review"            │
     * └────────────────────┴────────┴────────────┘
     */
    public Bundle unlikeReview(Bundle in) {
        final String reviewId = in.getString("review_id");

        Bundle data = new Bundle();
        ReviewContent res = unlikeReview(reviewId);
        if (res == null) {
            data.putBoolean("result", false);
        } else {
            data.putBoolean("result", true);
            data.putParcelable("review", res);
        }
        return data;
    }

    public ReviewContent unlikeReview(final String reviewId) {
        Review res = null;
        try {
            ReviewService rs = new ReviewService(context);
            // Unlike likeReview, the unlike call yields a bare Review with no meta, so there are
            // no heart counters to report.
            res = rs.unlikeReview(reviewId).get();
        } catch (InterruptedException e) {
            Log.e(TAG, "Error on ReviewService#unlikeReview()", e);
        } catch (ExecutionException e) {
            Log.e(TAG, "Error on ReviewService#unlikeReview()", e);
        }

        // A null Review from the service and a caught exception both end here as null, which the
        // Bundle wrapper turns into "result" false.
        return res == null ? null : ReviewTable.i().updateOrCreate(new ReviewContent(res));
    }

    /**
     * getReviewsFromUserId
     *
     * @param in Bundle
     * ┌────────────────────┬────────┬────────────┐
     * │ String "user_id"            │
     * │ int    "limit"              │
     * │ String "after"              │
     * └────────────────────┴────────┴────────────┘
     * @return Bundle
     * ┌────────────────────┬────────┬────────────┐
     * │ List<ReviewContent>         "reviews"            │
     * │ String                 "after"              │
     * └────────────────────┴────────┴────────────┘
     */
    public Bundle getReviewsFromUserId(Bundle in) {
        final String userId = in.getString("user_id");
        final String after = in.getString("after");
        // Bundle#getInt gives 0 when "limit" is missing, and 0 is passed to the service unchanged.
        final int limit = in.getInt("limit");

        Bundle out = new Bundle();
        Pair<String, List<ReviewContent>> result = getReviewsFromUserId(userId, after, limit);

        if (result == null) {
            out.putBoolean("result", false);
        } else {
            out.putBoolean("result", true);
            out.putString("after", result.first);
            // The cast works because the typed method always builds the list as an ArrayList.
            out.putParcelableArrayList("reviews", (ArrayList<ReviewContent>) result.second);
        }
        return out;
    }

    /**
     * "after" is a paging cursor: the service returns the cursor for the next page as
     * result.first, and the caller sends it back as "after" to continue.
     */
    public Pair<String, List<ReviewContent>> getReviewsFromUserId(final String userId, final String after, final int limit) {
        List<ReviewContent> reviews = new ArrayList<ReviewContent>();
        Pair<String, List<Review>> result = null;
        try {
            MusicService ms = new MusicService(context);
            result = ms.getReviewsFromUserId(userId, after, limit).get();

            for (Review r : result.second) {
                ReviewContent newReview = new ReviewContent(r);
                // Each review is saved with updateOrCreate, but the list keeps the freshly built
                // ReviewContent rather than the value updateOrCreate returns.
                ReviewTable.i().updateOrCreate(newReview);
                reviews.add(newReview);
            }
        } catch (InterruptedException e) {
            Log.e(TAG, "Error on MusicService#getReviewsFromUserId()", e);
        } catch (ExecutionException e) {
            Log.e(TAG, "Error on MusicService#getReviewsFromUserId()", e);
        }

        // On an exception result stays null and the whole call returns null, even if some reviews
        // were already saved before the failure.
        return result == null ? null : new Pair<String, List<ReviewContent>>(result.first, reviews);
    }

    /**
     * getReviewsByTrack
     *
     * @param in Bundle
     * ┌────────────────────┬────────┬────────────┐
     * │ String "track_id"           │
     * │ int    "offset"             │
     * │ int    "limit"              │
     * └────────────────────┴────────┴────────────┘
     * @return Bundle
     * ┌────────────────────┬────────┬────────────┐
     * │ List<ReviewContent>         "reviews"            │
     * │ int                    "count"             │
     * └────────────────────┴────────┴────────────┘
     */
    public Bundle getReviewsByTrack(Bundle in) {
        final String trackId = in.getString("track_id");
        // This call pages by numeric offset and limit, while getReviewsFromUserId pages by an
        // "after" cursor; a missing key reads as 0.
        final int offset = in.getInt("offset");
        final int limit = in.getInt("limit");

        Bundle out = new Bundle();
        try {
            MusicService ms = new MusicService(context);
            final Pair<Integer, List<Review>> result = ms.getReviewsByTrack(trackId, offset, limit).get();
            List<ReviewContent> reviews = new ArrayList<ReviewContent>(result.second.size());
            for (Review r : result.second) {
                // updateOrAddReview merges each server review into any local row with the same id,
                // so fields kept only locally survive the refresh.
                reviews.add(updateOrAddReview(r));
            }

            out.putBoolean("result", true);
            // result.first is the count reported by the service and is passed through as is, so it
            // need not equal the size of this page.
            out.putInt("count", result.first);
            out.putParcelableArrayList("reviews", (ArrayList<ReviewContent>) reviews);
        } catch (InterruptedException e) {
            Log.e(TAG, "Error on MusicService#getReviewsByTrack()", e);
            // No typed method sits behind this wrapper, so failures set "result" false here
            // directly.
            out.putBoolean("result", false);
        } catch (ExecutionException e) {
            Log.e(TAG, "Error on MusicService#getReviewsByTrack()", e);
            out.putBoolean("result", false);
        }

        return out;
    }

    /**
     * getReviewById
     *
     * @param in Bundle
     * ┌────────────────────┬────────┬────────────┐
     * │ String "review_id"          │
     * └────────────────────┴────────┴────────────┘
     * @return Bundle
     * ┌────────────────────┬────────┬────────────┐
     * │ ReviewContent "review"            │
     * └────────────────────┴────────┴────────────┘
     */
    public Bundle getReviewById(Bundle in) {
        final String reviewId = in.getString("review_id");

        Bundle data = new Bundle();
        ReviewContent res = getReviewById(reviewId);
        if (res == null) {
            data.putBoolean("result", false);
        } else {
            data.putBoolean("result", true);
            data.putParcelable("review", res);
        }
        return data;
    }

    public ReviewContent getReviewById(String reviewId) {
        Review r = null;
        try {
            MusicService ms = new MusicService(context);
            r = ms.getReviewByReviewId(reviewId).get();

            // A null review without an exception is logged on its own line, so the log shows an
            // empty response apart from a failed call.
            if (r == null) {
                Log.e(TAG, "MusicService#getReviewByReviewId return null");
            }
        } catch (InterruptedException e) {
            Log.e(TAG, "MusicService#getReviewByReviewId", e);
        } catch (ExecutionException e) {
            Log.e(TAG, "MusicService#getReviewByReviewId", e);
        }

        // The fetched review is saved before it is returned, so the local table follows each
        // detail lookup.
        return r == null ? null : ReviewTable.i().updateOrCreate(new ReviewContent(r));
    }

    /**
     * writeReview
     *
     * @param in Bundle
     * ┌────────────────────┬────────┬────────────┐
     * │ String     "track_id"       │
     * │ String     "body"           │
     * │ ArrayList<String> "with_sns"       │
     * │ int    "sticker_id"         │
     * └────────────────────┴────────┴────────────┘
     * @return Bundle
     * ┌────────────────────┬────────┬────────────┐
     * │ ReviewContent  "review"         │
     * └────────────────────┴────────┴────────────┘
     */
    public Bundle writeReview(Bundle in) {
        final String trackId = in.getString("track_id");
        final String body = in.getString("body");
        // "with_sns" is a string list passed straight to addReviewToTrack; a missing key gives
        // null.
        final List<String> withSns = in.getStringArrayList("with_sns");
        final int stickerId = in.getInt("sticker_id");

        Bundle data = new Bundle();

        ReviewContent res = writeReview(trackId, body, withSns, stickerId);

        if (res == null) {
            data.putBoolean("result", false);
        } else {
            data.putBoolean("result", true);
            data.putParcelable("review", res);
        }

        return data;
    }

    public ReviewContent writeReview(final String trackId, final String body, final List<String> withSns, final int stickerId) {
        ReviewContent rc = null;
        Review r = null;

        // Mentions are rewritten before sending, so the server receives "[%name:userId%]" tokens
        // for followed users instead of the raw "@name" text.
        String realBody = processMentionBody(body);
        try {
            MusicService ms = new MusicService(context);
            r = ms.addReviewToTrack(trackId, realBody, withSns, stickerId).get();
            // The track is requested again through TrackProvider straight after the review is
            // added; the returned track is not used here.
            TrackProvider.i(context).getTrackByTrackId(trackId, false, true);

        } catch (InterruptedException e) {
            Log.e(TAG, "Error on MusicService#addReviewToTrack()", e);
            // On a failed call no event is posted and nothing is stored; rc is still null.
            return rc;
        } catch (ExecutionException e) {
            Log.e(TAG, "Error on MusicService#addReviewToTrack()", e);
            return rc;
        }

        if (r == null) {
            Log.e(TAG, "Error on MusicService#addReviewToTrack(): return null");
        } else {
            rc = updateOrAddReview(r);
            // The event carries the stored copy of the review, posted only after it has been saved
            // locally.
            EventBus.getDefault().post(new Events.TrackReviewAddedEvent(rc));
        }

        return rc;
    }

    /**
     * deleteReview
     *
     * @param in Bundle
     * ┌────────────────────┬────────┬────────────┐
     * │ String     "review_id"      │
     * │ String     "track_id"       │
     * └────────────────────┴────────┴────────────┘
     * @return Bundle
     * ┌────────────────────┬────────┬────────────┐
     * │ boolean "result"            │
     * └────────────────────┴────────┴────────────┘
     */
    public Bundle deleteReview(Bundle in) {
        final String reviewId = in.getString("review_id");
        final String trackId = in.getString("track_id");

        Bundle data = new Bundle();

        // The typed method returns Boolean so it can report three outcomes: null for a failed
        // call, false when the server declined, true when it deleted.
        Boolean res = deleteReview(reviewId, trackId);
        if (res == null) {
            data.putBoolean("result", false);
        } else {
            if (res) {
                // The local row in "reviews" is removed only after the server reports true, so a
                // failed delete leaves the cached review in place.
                ReviewTable.i().getDB(true).delete("reviews", "id = ?", new String[]{reviewId});
            }
            data.putBoolean("result", res);
        }

        return data;
    }

    private Boolean deleteReview(String reviewId, String trackId) {
        Boolean res = null;
        try {
            final ReviewService rs = new ReviewService(context);
            res = rs.deleteReview(reviewId).get();
            // This track request runs whenever get() returns without throwing, so it also runs
            // when the server answered false or null.
            TrackProvider.i(context).getTrackByTrackId(trackId, false, true);
        } catch (InterruptedException e) {
            Log.e(TAG, "Error on MusicService#deleteReview()", e);
            return null;
        } catch (ExecutionException e) {
            Log.e(TAG, "Error on MusicService#deleteReview()", e);
            return null;
        }

        if (res == null) {
            Log.e(TAG, "Error on MusicService#deleteReview() : return null");
        } else if (res) {
            // The removal event is posted only on an explicit true; it carries the track and
            // review ids, because the review object is no longer kept.
            EventBus.getDefault().post(new Events.TrackReviewRemovedEvent(trackId, reviewId));
        }

        return res;
    }

    /**
     * getReviewComments
     *
     * @param in Bundle
     * ┌────────────────────┬────────┬────────────┐
     * │ String     "review_id"      │
     * │ String     "after"          │
     * │ int        "limit"          │
     * └────────────────────┴────────┴────────────┘
     * @return Bundle
     * ┌────────────────────┬────────┬────────────┐
     * │ String            "after"          │
     * │ List<CommentContent> "comments"       │
     * └────────────────────┴────────┴────────────┘
     */
    public Bundle getReviewComments(Bundle in) {
        final String reviewId = in.getString("review_id");
        final String after = in.getString("after");
        final int limit = in.getInt("limit");

        Bundle data = new Bundle();
        Pair<String, List<CommentContent>> res = getReviewComments(reviewId, after, limit);
        if (res == null) {
            data.putBoolean("result", false);
        } else {
            data.putBoolean("result", true);
            data.putString("after", res.first);
            data.putParcelableArrayList("comments", (ArrayList<CommentContent>) res.second);
        }

        return data;
    }

    /**
     * lastId is the paging cursor sent by the wrapper as "after", and res.first is the cursor for
     * the next page.
     */
    public Pair<String, List<CommentContent>> getReviewComments(String reviewId, String lastId, int limit) {
        Pair<String, List<Comment>> res = null;
        try {
            final ReviewService rs = new ReviewService(context);
            res = rs.getReviewComments(reviewId, lastId, limit).get();
        } catch (InterruptedException e) {
            Log.e(TAG, "Error on ReviewService#getReviewComments()", e);
            return null;
        } catch (ExecutionException e) {
            Log.e(TAG, "Error on ReviewService#getReviewComments()", e);
            return null;
        }

        if (res == null) {
            Log.e(TAG, "Error on ReviewService#getReviewComments(): return null");
            return null;
        }

        List<CommentContent> list = new ArrayList<CommentContent>();
        for (Comment comment : res.second) {
            // Each comment is merged into the comment table, and the stored copy is what goes into
            // the returned list.
            list.add(updateOrAddComment(comment));
        }

        return new Pair<String, List<CommentContent>>(res.first, list);
    }

    /**
     * writeReviewComment
     *
     * @param in Bundle
     * ┌────────────────────┬────────┬────────────┐
     * │ String     "review_id"          │
     * │ String     "track_id"           │
     * │ String     "body"               │
     * └────────────────────┴────────┴────────────┘
     * @return Bundle
     * ┌────────────────────┬────────┬────────────┐
     * │ CommentContent  "comment"       │
     * └────────────────────┴────────┴────────────┘
     */
    public Bundle writeReviewComment(Bundle in) {
        final String reviewId = in.getString("review_id");
        final String trackId = in.getString("track_id");
        final String body = in.getString("body");

        Bundle data = new Bundle();

        CommentContent res = writeReviewComment(reviewId, trackId, body);
        if (res == null) {
            data.putBoolean("result", false);
        } else {
            data.putBoolean("result", true);
            data.putParcelable("comment", res);
        }

        return data;
    }

    public CommentContent writeReviewComment(String reviewId, String trackId, String body) {
        Comment res;
        try {
            final ReviewService rs = new ReviewService(context);
            // trackId is sent along with the review id; the comment is not linked to the track
            // locally.
            res = rs.writeReviewComment(reviewId, trackId, body).get();
        } catch (InterruptedException e) {
            Log.e(TAG, "Error on ReviewService#writeReviewComment()", e);
            return null;
        } catch (ExecutionException e) {
            Log.e(TAG, "Error on ReviewService#writeReviewComment()", e);
            return null;
        }

        CommentContent comment = null;
        if (res == null) {
            Log.e(TAG, "Error on ReviewService#writeReviewComment(): return null");
        } else {
            // A new comment is stored through the same merge path as fetched comments, so a
            // comment that came back earlier from getReviewComments is updated rather than
            // inserted again.
            comment = updateOrAddComment(res);
        }

        return comment;
    }

    /**
     * deleteReviewComment
     *
     * @param in Bundle
     * ┌────────────────────┬────────┬────────────┐
     * │ String     "review_id"      │
     * │ String     "comment_id"     │
     * └────────────────────┴────────┴────────────┘
     * @return Bundle
     * ┌────────────────────┬────────┬────────────┐
     * │ boolean "result"            │
     * └────────────────────┴────────┴────────────┘
     */
    public Bundle deleteReviewComment(Bundle in) {
        final String reviewId = in.getString("review_id");
        final String commentId = in.getString("comment_id");

        Bundle data = new Bundle();

        Boolean res = deleteReviewComment(reviewId, commentId);

        if (res == null) {
            data.putBoolean("result", false);
        } else {
            // Only the comment id selects the row in "comments"; reviewId is used only for the
            // remote call.
            if (res)
                CommentTable.i().getDB(true).delete("comments",
                        "comment_id = ?",
                        new String[]{commentId});
            data.putBoolean("result", res);
        }

        return data;
    }

    public Boolean deleteReviewComment(String reviewId, String commentId) {
        Boolean res = null;
        try {
            final ReviewService rs = new ReviewService(context);
            // Like deleteReview, this returns null on failure and otherwise the server's true or
            // false, but it posts no event.
            res = rs.deleteReviewComment(reviewId, commentId).get();
        } catch (InterruptedException e) {
            Log.e(TAG, "Error on ReviewService#deleteReviewComment()", e);
            return null;
        } catch (ExecutionException e) {
            Log.e(TAG, "Error on ReviewService#deleteReviewComment()", e);
            return null;
        }

        if (res == null) {
            Log.e(TAG, "Error on ReviewService#deleteReviewComment(): return null");
        }
        return res;
    }

    private static final String RE_MENTION = "@(\\S+)";

    public String processMentionBody(String originalBody) {
        Pattern mentionPattern = Pattern.compile(RE_MENTION);
        StringBuffer sb = new StringBuffer();
        Matcher m = mentionPattern.matcher(originalBody);
        while (m.find()) {
            final String name = m.group(1);
            final UserContent userContent = UserTable.i().findFollowingByName(name);
            if (userContent != null) {
                // quoteReplacement stops "$" or "\" in a user name from being read as group
                // references by appendReplacement.
                m.appendReplacement(sb, Matcher.quoteReplacement("[%" + name + ":" + userContent.getUserId() + "%]"));
            } else {
                m.appendReplacement(sb, Matcher.quoteReplacement(m.group()));
            }
        }
        // appendTail copies the text after the last mention; without it everything after the final
        // match would be lost.
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * Looks up the local review by server id and, if one exists, merges the new server data into
     * it with update. Otherwise it wraps the server review in a new ReviewContent. In both cases
     * it returns whatever ReviewTable#update gives back.
     */
    public ReviewContent updateOrAddReview(final Review review) {
        ReviewTable localReviewTable = ReviewTable.i();
        ReviewContent localReview = localReviewTable.findById(review.getId());
        if (localReview == null) {
            localReview = new ReviewContent(review);
        } else {
            localReview.update(new ReviewContent(review));
        }
        return ReviewTable.i().update(localReview);
    }

    public CommentContent updateOrAddComment(final Comment comment) {
        // The first lookup uses the server comment id; when a row exists, the server data is
        // merged into it.
        CommentContent commentContent = CommentTable.i().findByCommentId(comment.getId());
        if (commentContent == null) {
            commentContent = new CommentContent(comment);
        } else {
            commentContent.update(new CommentContent(comment));
        }
        CommentTable localCommentTable = CommentTable.i();
        // The second lookup uses the id of the merged object and decides between update, which
        // merges once more into the row found, and create, which inserts a new row.
        final CommentContent localComment = localCommentTable.findByCommentId(commentContent.getId());
        if (localComment != null) {
            localComment.update(commentContent);
            commentContent = localCommentTable.update(localComment);
        } else {
            commentContent = localCommentTable.create(commentContent);
        }
        return commentContent;
    }

}
