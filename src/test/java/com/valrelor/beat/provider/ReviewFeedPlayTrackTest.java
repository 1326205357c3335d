package com.valrelor.beat.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Pair;

import com.valrelor.beat.TestApp;
import com.valrelor.beat.net.SignedIn;
import com.valrelor.beat.provider.contents.FeedContent;
import com.valrelor.beat.provider.contents.PlayTrackContent;
import com.valrelor.beat.provider.contents.ReviewContent;
import com.valrelor.beat.provider.resolvers.FeedResolver;
import com.valrelor.beat.provider.resolvers.PlayTrackResolver;
import com.valrelor.beat.provider.resolvers.ReviewResolver;
import com.valrelor.beat.provider.resolvers.UserResolver;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** A review and plays of one user reach a follower's feed, track reviews and friends' latest play. */
@RunWith(RobolectricTestRunner.class)
public class ReviewFeedPlayTrackTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestApp.useStandInServer();
    }

    @Test
    public void reviewsFeedsAndLatestPlays() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SignedIn.as("sora@example.com", "secret3");
        Await written = new Await();
        ReviewResolver.i(context).writeReview("000000000000000000000000005004", "Lovely strings", Collections.<String>emptyList(), 0, written);
        ReviewContent review = written.get();
        assertEquals("Lovely strings", review.getBody());
        assertEquals("000000000000000000000000005004", review.getTrackId());
        for (String track : new String[] {"000000000000000000000000005005", "000000000000000000000000005006"}) {
            Await played = new Await();
            PlayTrackResolver.i(context).playTrack(track, -1, null, 0, played);
            assertEquals(Boolean.TRUE, played.get());
        }

        SignedIn.as("tae@example.com", "secret4");
        Await follow = new Await();
        UserResolver.i(context).followAll(Arrays.asList("1003"), follow);
        follow.get();
        Await feeds = new Await();
        FeedResolver.i(context).getFeeds(null, 20, feeds);
        List<String> reviewIds = new ArrayList<>();
        for (Object f : feeds.<Pair<String, ArrayList>>get().second) {
            if (f instanceof FeedContent && "comment".equals(((FeedContent) f).getType())) {
                reviewIds.add(((FeedContent) f).getReviewId());
            }
        }
        assertTrue(reviewIds.contains(review.getId()));

        Await latest = new Await();
        PlayTrackResolver.i(context).getLatestPlay("1003", latest);
        PlayTrackContent play = latest.get();
        assertEquals("000000000000000000000000005006", play.getTrackId());
        assertEquals("1003", play.getUserId());

        assertTrue(reviewIdsOfTrack(context, "000000000000000000000000005004").contains(review.getId()));
        SignedIn.as("sora@example.com", "secret3");
        Await deleted = new Await();
        ReviewResolver.i(context).deleteReview(review.getId(), "000000000000000000000000005004", deleted);
        assertEquals(Boolean.TRUE, deleted.get());
        assertFalse(reviewIdsOfTrack(context, "000000000000000000000000005004").contains(review.getId()));
    }

    private static List<String> reviewIdsOfTrack(Context context, String trackId) throws Exception {
        Await reviews = new Await();
        ReviewResolver.i(context).getReviewsByTrack(trackId, 0, 50, reviews);
        List<String> ids = new ArrayList<>();
        for (ReviewContent r : reviews.<Pair<Integer, List<ReviewContent>>>get().second) {
            ids.add(r.getId());
        }
        return ids;
    }
}
