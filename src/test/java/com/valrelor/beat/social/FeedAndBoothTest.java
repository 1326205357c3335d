package com.valrelor.beat.social;

import static com.valrelor.beat.social.Signed.app;
import static com.valrelor.beat.social.Signed.await;
import static com.valrelor.beat.social.Signed.result;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.R;
import com.valrelor.beat.TestApp;
import com.valrelor.beat.activities.musicinfo.MixInfoActivity;
import com.valrelor.beat.api.model.Mix;
import com.valrelor.beat.api.model.StarTrack;
import com.valrelor.beat.api.model.User;
import com.valrelor.beat.api.services.MixService;
import com.valrelor.beat.api.services.MusicService;
import com.valrelor.beat.api.services.RadioService;
import com.valrelor.beat.api.services.UserService;
import com.valrelor.beat.booth.BoothActivity;
import com.valrelor.beat.friend.FeedStarTrackView;
import com.valrelor.beat.friend.playtrack.PlayTrackItemView;
import com.valrelor.beat.home.HomeActivity;
import com.valrelor.beat.provider.contents.FeedContent;
import com.valrelor.beat.provider.contents.MixContent;
import com.valrelor.beat.provider.contents.PlayTrackContent;
import com.valrelor.beat.provider.contents.ReviewContent;
import com.valrelor.beat.provider.resolvers.FeedResolver;
import com.valrelor.beat.provider.resolvers.ReviewResolver;
import com.valrelor.beat.provider.resolvers.UserResolver;
import com.valrelor.beat.widgets.RecentChannelItem;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A friend's review and star reach the feed and its star card; the friend's booth and the own profile tab (its log) show them. */
@RunWith(RobolectricTestRunner.class)
public class FeedAndBoothTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestApp.useStandInServer();
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void friendsReviewAndStarReachTheFeedAndTheBooth() throws Exception {
        // Tae (1004) reviews and stars a track
        Signed.in("tae@example.com", "secret4");
        ReviewContent review = result(h -> ReviewResolver.i(app()).writeReview("000000000000000000000000005003", "Rainy favourite", Collections.<String>emptyList(), 0, h));
        await(new MusicService(app()).starTrack("000000000000000000000000005003", true));

        // Mina follows Tae and reads her feed
        Signed.mina();
        await(new UserService(app()).follow("1001", "1004"));
        Pair<String, ArrayList> feed = result(h -> FeedResolver.i(app()).getFeeds(null, 20, h));
        List<String> types = new ArrayList<>();
        FeedContent reviewItem = null;
        for (Object o : feed.second) {
            FeedContent item = (FeedContent) o;
            types.add(item.getType());
            if (review.getId().equals(item.getReviewId())) {
                reviewItem = item;
            }
        }
        assertNotNull("the friend's review is not in the feed: " + types, reviewItem);
        assertEquals(Collections.singletonList("1004"), reviewItem.getFriendsIds());
        assertTrue(types.toString(), types.contains("favorite_track"));

        // Tae's booth: the review and star tabs' sources hold them
        Pair<String, List<ReviewContent>> reviews = result(h -> ReviewResolver.i(app()).getReviewsFromUserId("1004", null, 20, h));
        assertEquals(review.getId(), reviews.second.get(0).getId());
        List<StarTrack> stars = await(new MusicService(app()).getStarredTracks("1004", 1, true)).result;
        assertEquals("000000000000000000000000005003", stars.get(0).getTrackId());

        // the feed tab shows Tae's star as a card that fits the screen
        HomeActivity social = Robolectric.buildActivity(HomeActivity.class, HomeActivity.getIntent(app(), HomeActivity.MODE_NEWS, 0)).setup().get();
        FeedStarTrackView card = TestApp.waitFor(() -> first(social.getWindow().getDecorView(), FeedStarTrackView.class), 15000);
        assertNotNull("the feed shows no star card", card);
        int[] at = new int[2];
        card.getLocationInWindow(at);
        assertTrue("the star card runs off the screen", at[0] >= 0 && at[0] + card.getWidth() <= social.getWindow().getDecorView().getWidth());

        // pulled down, the feed reloads its first page in place of the old: each item shows once, as before
        RecyclerView list = social.findViewById(R.id.feed_list);
        int rows = list.getAdapter().getItemCount();
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) list.getParent();
        Field pulled = SwipeRefreshLayout.class.getDeclaredField("mListener"); // a pull calls it when its spinner stops, an end the host never reports
        pulled.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) pulled.get(swipe)).onRefresh();
        assertTrue("the refresh does not end", TestApp.waitFor(() -> !swipe.isRefreshing(), 15000));
        assertEquals("the refreshed feed repeats its items", rows, list.getAdapter().getItemCount());

        // Mina opens Tae's booth on its star tab: the header names Tae, the tab lists the starred track
        BoothActivity booth = Robolectric.buildActivity(BoothActivity.class, BoothActivity.getStartIntent(app(), "1004", 1)).setup().get();
        assertTrue(TestApp.waitFor(() -> shows(booth.findViewById(R.id.booth_header_view), "Tae")
                && shows(booth.findViewById(R.id.star_list), "Umbrella Weather"), 15000));

        // on Tae's album tab the empty list names Tae, not the reader
        BoothActivity albums = Robolectric.buildActivity(BoothActivity.class, BoothActivity.getStartIntent(app(), "1004", 3)).setup().get();
        assertTrue(TestApp.waitFor(() -> shows(albums.findViewById(R.id.album_list), "Tae has no albums yet."), 15000));

        // her own booth is the home screen's profile tab; its log leads with the channel she opened, cover and name
        RadioService radio = new RadioService(app());
        await(radio.getChannel(await(radio.getRadioSessionId()), null, 2, true, null));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, HomeActivity.getIntent(app(), HomeActivity.MODE_PROFILE, 0)).setup().get();
        assertTrue(TestApp.waitFor(() -> shows(home.findViewById(R.id.booth_header_view), "Mina"), 15000));
        RecentChannelItem recent = TestApp.waitFor(() -> first(home.getWindow().getDecorView(), RecentChannelItem.class), 15000);
        assertNotNull("the log lists no recent channel", recent);
        View cover = recent.findViewById(R.id.view_channel_item_cover);
        assertTrue("the recent channel has no cover or name", shows(recent, "Ballad Road") && cover.getWidth() > 1 && cover.getWidth() == cover.getHeight());
    }

    /** The feed's recommended friends name each person once, the featured ones (Mina, Joon) topping them up. */
    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void feedRecommendsEachPersonOnce() throws Exception {
        String email = "reader" + System.nanoTime() + "@example.com";
        TestApp.signOut();
        TestApp.useDevice("356938035643809");
        await(new UserService(app()).signupByEmail(email, "abcdef", BeatApp.getSession(app()).getConfig().getClientId(), "Reader", "", "F", 30, ""));
        Signed.in(email, "abcdef");
        // the reader follows everyone but the featured users, so they alone are left to recommend
        UserService users = new UserService(app());
        String me = UserResolver.i(app()).getCurrentUser().getUserId();
        for (User u : await(users.getRecommendUsers()).second) {
            if (!u.getId().equals("1001") && !u.getId().equals("1002")) {
                await(users.follow(me, u.getId()));
            }
        }
        HomeActivity feed = Robolectric.buildActivity(HomeActivity.class, HomeActivity.getIntent(app(), HomeActivity.MODE_NEWS, 0)).setup().get();
        ViewGroup rows = TestApp.waitFor(() -> (ViewGroup) TestApp.find(feed.getWindow().getDecorView(),
                v -> v.getId() == R.id.recommended_friends_list && ((ViewGroup) v).getChildCount() > 0), 15000);
        assertNotNull("the feed recommends no one", rows);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            names.add(((TextView) rows.getChildAt(i).findViewById(R.id.name)).getText().toString());
        }
        assertEquals(java.util.Arrays.asList("Mina", "Joon"), names);
    }

    /** One person's picture keeps its colour at two sizes, the tab bar's and the own booth's header. */
    @Test
    @Config(qualifiers = "w360dp-h640dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void ownPictureKeepsOneColourOnTheTabBarAndTheBooth() throws Exception {
        Signed.mina();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, HomeActivity.getIntent(app(), HomeActivity.MODE_PROFILE, 0)).setup().get();
        View tab = home.findViewById(R.id.iv_profile);
        assertTrue("the picture differs on the tab bar and the booth", TestApp.waitFor(() -> {
            Integer small = centre(tab);
            return small != null && small.equals(centre(home.findViewById(R.id.booth_header_image_view)));
        }, 15000));
    }

    /** On the own booth's mix tab a mix row's item click opens that mix among the listed ones. */
    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void aMixPickedOnTheBoothOpensAmongTheListed() throws Exception {
        Signed.mina();
        Mix made = Mix.createNewMix(UserResolver.i(app()).getCurrentUser());
        made.setName("Booth pick");
        String mixId = await(new MixService(app()).save(made)).getId();
        org.robolectric.android.controller.ActivityController<BoothActivity> screen = Robolectric.buildActivity(BoothActivity.class, BoothActivity.getStartIntent(app(), "1001", 4)).setup();
        BoothActivity booth = screen.get();
        ListView list = TestApp.waitFor(() -> (ListView) booth.findViewById(R.id.mix_list), 15000);
        Integer row = TestApp.waitFor(() -> {
            for (int i = 0; i < list.getCount(); i++) {
                // type 1: a row of the owner's own mixes
                if (list.getAdapter().getItemViewType(i) == 1 && mixId.equals(((MixContent) list.getItemAtPosition(i)).getId())) {
                    return i;
                }
            }
            return null;
        }, 15000);
        assertNotNull("the mix tab does not show the mix", row);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        Intent open = shadowOf(booth).getNextStartedActivity();
        while (open != null && !MixInfoActivity.class.getName().equals(open.getComponent().getClassName())) {
            open = shadowOf(booth).getNextStartedActivity();
        }
        // Closed, so its mix list reloads on no later test's mix change.
        screen.pause().stop().destroy();
        assertNotNull("the pick opens no mix", open);
        ArrayList<MixContent> mixes = open.getParcelableArrayListExtra("mixes");
        assertNotNull("the mix page gets no mixes", mixes);
        assertEquals(mixId, mixes.get(open.getIntExtra("offset", -1)).getId());
    }

    /** A friend's play row shown empty, then with a play, shows the play alone. */
    /** A booth whose owner cannot be loaded tells so instead of staying empty. */
    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void aBoothWhoseOwnerFailsToLoadTellsSo() throws Exception {
        Signed.mina();
        BoothActivity booth = Robolectric.buildActivity(BoothActivity.class, BoothActivity.getStartIntent(app(), "9999", 0)).setup().get();
        String error = app().getString(R.string.error_on_server);
        assertTrue("the booth tells nothing", TestApp.waitFor(() -> {
            android.support.v4.app.Fragment toast = booth.getSupportFragmentManager().findFragmentByTag("BeatToastDialog");
            return toast != null && shows(toast.getView(), error);
        }, 15000));
    }

    @Test
    public void playRowShownEmptyThenWithAPlayShowsThePlay() throws Exception {
        PlayTrackItemView row = new PlayTrackItemView(app());
        row.setPlayTrack(PlayTrackContent.createEmpty(), null, null);
        Map<String, Object> play = new HashMap<>();
        play.put("user_id", "1004");
        play.put("track_id", "000000000000000000000000005003");
        play.put("duration", "200");
        play.put("playing", true);
        row.setPlayTrack(new PlayTrackContent(play), null, null);
        assertEquals(View.VISIBLE, row.findViewById(R.id.playing_circle).getVisibility());
        row.hideDivider();
        assertNull("the row keeps a shown divider", TestApp.find(row, v -> v.getId() == R.id.divider && v.getVisibility() == View.VISIBLE));
    }

    /** The colour drawn at the middle of a shown image view with a picture, or null. */
    private static Integer centre(View view) {
        if (view == null || !view.isShown() || view.getWidth() == 0 || ((ImageView) view).getDrawable() == null) {
            return null;
        }
        Bitmap drawn = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(drawn));
        return drawn.getPixel(view.getWidth() / 2, view.getHeight() / 2);
    }

    /** The first shown view of the kind under the view. */
    public static <T extends View> T first(View view, Class<T> kind) {
        return kind.cast(TestApp.find(view, v -> kind.isInstance(v) && v.isShown()));
    }

    /** Whether a shown text view under the view, itself shown and laid out, has the text. */
    static boolean shows(View view, String text) {
        if (view == null || !view.isShown() || view.getWidth() == 0) {
            return false;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
