package com.valrelor.beat.tabs;

import static com.valrelor.beat.social.Signed.app;
import static com.valrelor.beat.social.Signed.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.telephony.TelephonyManager;

import com.valrelor.beat.R;
import com.valrelor.beat.TestApp;
import com.valrelor.beat.activities.LandingActivity;
import com.valrelor.beat.activities.NewsActivity;
import com.valrelor.beat.activities.musicinfo.MixInfoActivity;
import com.valrelor.beat.api.model.Album;
import com.valrelor.beat.api.model.BeatV;
import com.valrelor.beat.api.model.News;
import com.valrelor.beat.api.model.StoreHome;
import com.valrelor.beat.api.model.StoreSection;
import com.valrelor.beat.api.model.Track;
import com.valrelor.beat.api.services.BeatVService;
import com.valrelor.beat.api.services.MusicService;
import com.valrelor.beat.api.services.NewsService;
import com.valrelor.beat.api.services.StoreService;
import com.valrelor.beat.home.HomeActivity;
import com.valrelor.beat.home.NewsFragment;
import com.valrelor.beat.provider.contents.MixContent;
import com.valrelor.beat.provider.resolvers.MixResolver;
import com.valrelor.beat.home.beatv.BeatVVideoActivity;
import com.valrelor.beat.services.IBeatPlayable;
import com.valrelor.beat.services.IBeatPlayerService;
import com.valrelor.beat.services.PlayerBinding;
import com.valrelor.beat.social.Signed;
import com.valrelor.beat.widgets.StoreListItemRecyclerAdapter;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** BeatV feed and its tab, store home and its tab, news filtered by the carrier, a news row opening what it announces. */
@RunWith(RobolectricTestRunner.class)
public class TabsTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestApp.useStandInServer();
    }

    @Test
    public void beatVFeedAndUnreadCount() throws Exception {
        Signed.mina();
        BeatVService beatV = new BeatVService(app());
        List<BeatV> videos = await(beatV.getBeatVs(false));
        assertFalse(videos.isEmpty());
        assertNotNull(videos.get(0).getVideoUrl());
        assertTrue(await(beatV.getUnreadBeatVCounts()) > 0);
        await(beatV.setReadBeatVCounts());
        assertEquals(Integer.valueOf(0), await(beatV.getUnreadBeatVCounts()));

        // the BeatV tab shows a card per clip; a tap plays the clip
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, HomeActivity.getIntent(app(), HomeActivity.MODE_BEATV, 0)).setup().get();
        final RecyclerView cards = (RecyclerView) home.findViewById(R.id.fragment_beatv_recycler_view);
        assertTrue("no clip cards", TestApp.waitFor(() -> cards.getChildCount() > 0 && cards.getChildAt(0).getHeight() > 0, 15000));
        cards.getChildAt(0).performClick();
        assertEquals(BeatVVideoActivity.class.getName(), TestApp.nextActivity(home, 5000).getComponent().getClassName());
    }

    /** The store tab shows the store home's sections as cards, the chart as a ranked list. */
    @Test
    public void storeHomeHasSections() throws Exception {
        Signed.mina();
        StoreHome store = await(new StoreService(app()).getStoreHome());
        assertFalse(store.getSections().isEmpty());

        // the store tab shows the sections as cards, each titled
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, HomeActivity.getIntent(app())).setup().get();
        home.findViewById(R.id.menu_search).performClick();
        final RecyclerView cards = TestApp.waitFor(() -> (RecyclerView) home.findViewById(R.id.store_section_recycler_view), 5000);
        assertTrue("no section cards", TestApp.waitFor(() -> cards.getChildCount() > 0, 15000));
        TextView title = (TextView) cards.getChildAt(0).findViewById(R.id.txt_store_toolbar);
        assertTrue(title.getText().length() > 0 && title.getHeight() > 0);

        // the chart card ranks the chart's tracks: each row its number, title, star and menu
        StoreSection chart = null;
        for (StoreSection section : store.getSections()) {
            chart = StoreSection.VIEW_TYPE_CHART.equals(section.getViewType()) ? section : chart;
        }
        assertNotNull("no chart section", chart);
        View first = TestApp.waitFor(() -> TestApp.find(cards, v -> v.getId() == R.id.txt_entity_order && v.isShown()), 15000);
        assertNotNull("no ranked list on the store home", first);
        ViewGroup rows = (ViewGroup) first.getParent().getParent();
        for (int i = 0; i < rows.getChildCount() && rows.getChildAt(i).findViewById(R.id.txt_entity_order).isShown(); i++) {
            View row = rows.getChildAt(i);
            assertEquals(String.valueOf(i + 1), ((TextView) row.findViewById(R.id.txt_entity_order)).getText().toString());
            assertEquals(((Track) chart.getEntities().get(i)).getName(),
                    ((TextView) row.findViewById(R.id.store_section_item_txt_entity_title)).getText().toString());
            assertTrue(row.findViewById(R.id.store_section_list_track_btn_star).isShown() && row.findViewById(R.id.store_list_item_btn_option_menu).isShown());
        }
    }

    /** "Radio" on the store's newest album (Block Party) plays its title track on the radio. */
    @Test
    public void storeAlbumRadioButtonPlaysItOnTheRadio() throws Exception {
        PlayerBinding.bind();
        TestApp.signIn("mina@example.com", "secret1");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, HomeActivity.getIntent(app())).setup().get();
        home.findViewById(R.id.menu_search).performClick();
        View radio = TestApp.waitFor(() -> TestApp.find(home.getWindow().getDecorView(), v -> v.getId() == R.id.btn_play_radio && v.isShown()), 15000);
        assertNotNull("no \"Radio\" on the store's albums", radio);
        PlayerBinding.hold = true; // the first track stays the playing one while it is read, however slow the machine
        radio.performClick();
        IBeatPlayerService player = PlayerBinding.player();
        IBeatPlayable playing = TestApp.waitFor(() -> player.isPlaying() ? player.getCurrentPlayable() : null, 15000);
        assertNotNull("nothing plays on the radio", playing);
        assertEquals("000000000000000000000000005016", playing.getTrackId());
        player.clearPlayContext(); // the radio ends with the test, not in a later test's app
    }

    /** The menu button on an album row of a store list (the store's new albums, listed) is tapped: the app goes on. */
    @Test
    public void storeListAlbumRowMenuTapDoesNotCrash() throws Exception {
        Signed.mina();
        StoreSection albums = null;
        for (StoreSection section : await(new StoreService(app()).getStoreHome()).getSections()) {
            albums = section.getEntities().get(0) instanceof Album ? section : albums;
        }
        assertNotNull("no albums on the store home", albums);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, HomeActivity.getIntent(app())).setup().get();
        StoreListItemRecyclerAdapter adapter = new StoreListItemRecyclerAdapter(albums, home, null);
        RecyclerView list = new RecyclerView(home);
        list.setLayoutManager(new LinearLayoutManager(home));
        RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(0));
        adapter.bindViewHolder(row, 0);
        assertEquals(((Album) albums.getEntities().get(0)).getName(),
                ((TextView) row.itemView.findViewById(R.id.store_section_item_txt_entity_title)).getText().toString());
        row.itemView.findViewById(R.id.store_list_item_btn_option_menu).performClick();
    }

    @Test
    public void newsListKeepsOnlyThisCarriersNewsAndClearsTheUnreadCount() throws Exception {
        Signed.mina();
        shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperatorName("Carrier");
        shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperator("45005");
        NewsService news = new NewsService(app());
        assertTrue(await(news.getUnreadNewsCount()) > 0);

        FragmentActivity activity = Robolectric.buildActivity(NewsActivity.class).setup().get();
        NewsFragment fragment = (NewsFragment) activity.getSupportFragmentManager().getFragments().get(0);
        java.lang.reflect.Field shown = NewsFragment.class.getDeclaredField("newsList");
        shown.setAccessible(true);
        @SuppressWarnings("unchecked") List<News> list = (List<News>) shown.get(fragment);
        assertTrue(TestApp.waitFor(() -> !list.isEmpty(), 15000));
        List<String> ids = new ArrayList<>();
        for (News n : list) {
            ids.add(n.getId());
        }
        assertTrue(ids.toString(), ids.contains("9003") && ids.contains("9002"));
        assertFalse(ids.toString(), ids.contains("9004"));
        assertEquals(Integer.valueOf(0), await(news.getUnreadNewsCount()));

        // a tap on "New channel" opens the landing screen, which plays the channel it announces
        ListView rows = (ListView) activity.findViewById(R.id.news_list);
        rows.getAdapter().getView(ids.indexOf("9002"), null, rows).performClick();
        Intent landing = TestApp.nextActivity(activity, 5000);
        assertEquals(LandingActivity.class.getName(), landing.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(LandingActivity.class, landing).setup().get();
        Intent play = TestApp.nextActivity(screen, 5000);
        assertEquals(HomeActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("3", play.getStringExtra("channel_id"));

        // two new followers make one row that names the last and counts the other
        for (String[] follower : new String[][] {{"tae@example.com", "secret4", "1004"}, {"sora@example.com", "secret3", "1003"}}) {
            Signed.in(follower[0], follower[1]);
            await(new com.valrelor.beat.api.services.UserService(app()).follow(follower[2], "1006"));
        }
        Signed.in("lena@example.com", "secret6");
        FragmentActivity lenas = Robolectric.buildActivity(NewsActivity.class).setup().get();
        ListView lenasRows = (ListView) lenas.findViewById(R.id.news_list);
        @SuppressWarnings("unchecked") List<News> lenasNews = (List<News>) shown.get(lenas.getSupportFragmentManager().getFragments().get(0));
        assertTrue(TestApp.waitFor(() -> !lenasNews.isEmpty(), 15000));
        TextView followed = (TextView) lenasRows.getAdapter().getView(0, null, lenasRows).findViewById(R.id.news_content);
        assertEquals("Sora and 1 more started following you", followed.getText().toString());
        // asked without associations, the follower news comes without its user
        assertNotNull(await(news.getNews(true, 1)).get(0).getUser());
        assertNull(await(news.getNews(false, 1)).get(0).getUser());
    }

    /** A news row that showed a received track and is reused for a mix favorite opens the mix from its cover. */
    @Test
    public void reusedNewsRowOpensTheFavoritedMixFromItsCover() throws Exception {
        Signed.in("sora@example.com", "secret3");
        MixContent draft = new MixContent(new ContentValues());
        draft.setName("Reused row");
        MixContent mix = Signed.result(h -> MixResolver.i(app()).createMix(draft, h));
        Signed.in("tae@example.com", "secret4");
        assertTrue(await(new MusicService(app()).sendTrack("000000000000000000000000005002", Collections.singletonList("1003"), "For you", 0)));
        Signed.result(h -> MixResolver.i(app()).toggleFavorite(mix.getId(), h));

        Signed.in("sora@example.com", "secret3");
        FragmentActivity activity = Robolectric.buildActivity(NewsActivity.class).setup().get();
        java.lang.reflect.Field shown = NewsFragment.class.getDeclaredField("newsList");
        shown.setAccessible(true);
        @SuppressWarnings("unchecked") List<News> list = (List<News>) shown.get(activity.getSupportFragmentManager().getFragments().get(0));
        assertTrue(TestApp.waitFor(() -> !list.isEmpty(), 15000));
        int received = -1, favorite = -1;
        for (int i = 0; i < list.size(); i++) {
            received = received < 0 && "track_received_news".equals(list.get(i).getSort()) ? i : received;
            favorite = favorite < 0 && "mix_favorite_news".equals(list.get(i).getSort()) ? i : favorite;
        }
        assertTrue(received >= 0 && favorite >= 0);

        // the row first shows the received track; its cover then opens the track
        ListView rows = (ListView) activity.findViewById(R.id.news_list);
        View row = rows.getAdapter().getView(received, null, rows);
        View cover = row.findViewById(R.id.img_cover_art);
        View.OnClickListener first = shadowOf(cover).getOnClickListener();
        assertTrue("the received track is not looked up", TestApp.waitFor(() -> shadowOf(cover).getOnClickListener() != first, 15000));
        // scrolled, the same row shows the favorite: its cover opens the mix
        assertTrue(row == rows.getAdapter().getView(favorite, row, rows));
        cover.performClick();
        Intent opened = TestApp.nextActivity(activity, 5000);
        assertEquals(MixInfoActivity.class.getName(), opened.getComponent().getClassName());
    }
}
