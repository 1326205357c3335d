package com.valrelor.beat.social;

import static com.valrelor.beat.social.Signed.app;
import static com.valrelor.beat.social.Signed.await;
import static com.valrelor.beat.social.Signed.result;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.util.Pair;
import android.widget.ListView;
import android.widget.TextView;

import com.valrelor.beat.R;
import com.valrelor.beat.TestApp;
import com.valrelor.beat.activities.FollowActivity;
import com.valrelor.beat.activities.ReviewViewActivity;
import com.valrelor.beat.api.BeatPager;
import com.valrelor.beat.api.services.UserService;
import com.valrelor.beat.dialogs.FriendSelectDialogFragment;
import com.valrelor.beat.provider.contents.CommentContent;
import com.valrelor.beat.provider.contents.ReviewContent;
import com.valrelor.beat.provider.contents.TrackContent;
import com.valrelor.beat.provider.contents.UserContent;
import com.valrelor.beat.provider.resolvers.ReviewResolver;
import com.valrelor.beat.provider.resolvers.TrackResolver;
import com.valrelor.beat.provider.resolvers.UserResolver;
import com.valrelor.beat.widgets.ReviewDialogFragment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Reviews, review comments, follows and blocks, through the resolvers the screens call and their pages. */
@RunWith(RobolectricTestRunner.class)
public class ReviewsAndFollowsTest {
    static final String TRACK = "000000000000000000000000005002";

    @BeforeClass
    public static void startServer() throws Exception {
        TestApp.useStandInServer();
    }

    static List<String> ids(List<?> contents) {
        List<String> ids = new ArrayList<>();
        for (Object c : contents) {
            ids.add(c instanceof ReviewContent ? ((ReviewContent) c).getId()
                    : c instanceof CommentContent ? ((CommentContent) c).getId() : ((UserContent) c).getUserId());
        }
        return ids;
    }

    @Test
    public void reviewIsWrittenListedLikedAndDeleted() throws Exception {
        Signed.mina();
        ReviewResolver reviews = ReviewResolver.i(app());
        ReviewContent review = result(h -> reviews.writeReview(TRACK, "Lamps on the bridge", Collections.<String>emptyList(), 3, h));
        assertEquals("Lamps on the bridge", review.getBody());
        assertEquals(3, review.getStickerId());
        ReviewViewActivity view = Robolectric.buildActivity(ReviewViewActivity.class,
                new Intent(app(), ReviewViewActivity.class).putExtra("review_id", review.getId())).setup().get();
        assertTrue("the review page does not show it", TestApp.waitFor(
                () -> FeedAndBoothTest.shows(view.findViewById(R.id.list_view), "Lamps on the bridge"), 10000));
        Pair<Integer, List<ReviewContent>> listed = result(h -> reviews.getReviewsByTrack(TRACK, 0, 20, h));
        assertTrue(ids(listed.second).contains(review.getId()));

        final ReviewContent[] liked = new ReviewContent[1];
        reviews.likeReview(review.getId(), new com.valrelor.beat.provider.resolvers.BaseResolver.LikeResultHandler() {
            @Override public void onSuccess(ReviewContent r) { liked[0] = r; }
            @Override public void onError(Throwable e) { throw new AssertionError(e); }
        });
        assertNotNull(TestApp.waitFor(() -> liked[0], 15000));
        assertEquals(1, liked[0].getLikes().size());
        ReviewContent unliked = result(h -> reviews.unlikeReview(review.getId(), h));
        assertEquals(0, unliked.getLikes().size());

        assertEquals(Boolean.TRUE, result(h -> reviews.deleteReview(review.getId(), TRACK, h)));
        Pair<Integer, List<ReviewContent>> after = result(h -> reviews.getReviewsByTrack(TRACK, 0, 20, h));
        assertFalse(ids(after.second).contains(review.getId()));
    }

    @Test
    public void commentsUnderAReviewAreWrittenAndDeleted() throws Exception {
        Signed.mina();
        ReviewResolver reviews = ReviewResolver.i(app());
        ReviewContent review = result(h -> reviews.writeReview(TRACK, "Needs comments", Collections.<String>emptyList(), 0, h));
        CommentContent comment = result(h -> reviews.writeReviewComment(review.getId(), TRACK, "Agreed", h));
        assertEquals("Agreed", comment.getBody());
        Pair<String, List<CommentContent>> page = result(h -> reviews.getReviewComments(review.getId(), null, 20, h));
        assertEquals(Collections.singletonList(comment.getId()), ids(page.second));
        ReviewContent reread = result(h -> reviews.getReviewById(review.getId(), h));
        assertEquals(Integer.valueOf(1), reread.getCommentsCount());

        assertEquals(Boolean.TRUE, result(h -> reviews.deleteReviewComment(review.getId(), comment.getId(), h)));
        Pair<String, List<CommentContent>> empty = result(h -> reviews.getReviewComments(review.getId(), null, 20, h));
        assertTrue(empty.second == null || empty.second.isEmpty());
    }

    @Test
    public void followUnfollowBlockAndUnblock() throws Exception {
        Signed.mina();
        String me = UserResolver.i(app()).getCurrentUser().getUserId();
        UserService users = new UserService(app());
        UserResolver resolver = UserResolver.i(app());

        await(users.follow(me, "1004"));
        assertTrue(await(users.follows(me, "1004")));
        FollowActivity follows = Robolectric.buildActivity(FollowActivity.class, new Intent(app(), FollowActivity.class)
                .putExtra("owner", (Parcelable) resolver.getCurrentUser()).putExtra("fragment", 0)).setup().get();
        assertTrue("the follow page does not list Tae", TestApp.waitFor(
                () -> FeedAndBoothTest.shows(follows.findViewById(R.id.friends_pager), "Tae"), 10000));
        assertEquals("My friends", ((android.widget.TextView) follows.findViewById(R.id.title_toolbar).findViewById(R.id.txt_title)).getText().toString());
        Pair<Integer, List<UserContent>> followings = result(h -> resolver.getFollowings(me, new BeatPager(0, 50), false, h));
        assertTrue(ids(followings.second).contains("1004"));
        Pair<Integer, List<UserContent>> followers = result(h -> resolver.getFollowers("1004", new BeatPager(0, 50), h));
        assertTrue(ids(followers.second).contains(me));
        await(users.unfollow(me, "1004"));
        assertFalse(await(users.follows(me, "1004")));

        assertEquals(Boolean.TRUE, result(h -> resolver.blockUser("1005", h)));
        assertTrue(ids(Signed.<List<UserContent>>result(h -> resolver.getBlocks(h))).contains("1005"));
        assertEquals(Boolean.TRUE, result(h -> resolver.unBlockUser("1005", h)));
        assertFalse(ids(Signed.<List<UserContent>>result(h -> resolver.getBlocks(h))).contains("1005"));
    }

    /** Sending a track to friends: the friend picker comes back on a turned screen and still hands the pick to the review. */
    @Test
    public void aFriendPickedOnATurnedScreenBecomesTheReceiver() throws Exception {
        Signed.mina();
        String me = UserResolver.i(app()).getCurrentUser().getUserId();
        UserService users = new UserService(app());
        await(users.follow(me, "1004"));
        TrackContent track = result(h -> TrackResolver.i(app()).getTrackByTrackId(TRACK, h));
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        ReviewDialogFragment.createDialog(host.get(), track);
        shadowOf(Looper.getMainLooper()).idle();
        host.get().getSupportFragmentManager().findFragmentByTag("review_pop").getView().findViewById(R.id.cbx_send_to_friends).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        host.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        ReviewDialogFragment review = (ReviewDialogFragment) host.get().getSupportFragmentManager().findFragmentByTag("review_pop");
        FriendSelectDialogFragment picker = (FriendSelectDialogFragment) review.getChildFragmentManager().findFragmentByTag("select");
        ListView friends = (ListView) picker.getView().findViewById(R.id.list_friends);
        assertTrue("the picker lists no friend", TestApp.waitFor(() -> friends.getCount() > 0, 10000));
        friends.performItemClick(friends.getAdapter().getView(0, null, friends), 0, 0);
        picker.getView().findViewById(R.id.btn_done).performClick();
        TextView receiver = (TextView) review.getView().findViewById(R.id.txt_receiver_name);
        assertTrue("the review does not name the picked friend", TestApp.waitFor(() -> "Tae".equals(receiver.getText().toString()), 10000));
        await(users.unfollow(me, "1004"));
    }
}
