package com.valrelor.beat.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.R;
import com.valrelor.beat.TestApp;
import com.valrelor.beat.activities.NowPlayingActivity;
import com.valrelor.beat.booth.NewBoothFragment;
import com.valrelor.beat.home.radio.RadioFragment;
import com.valrelor.beat.services.IBeatPlayerService;
import com.valrelor.beat.services.PlayerBinding;
import com.valrelor.beat.services.impl.context.RadioPlayContext;
import com.valrelor.beat.widgets.RadioChannelList;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The home screen picks its tab from the intent, switches tabs, and follows bpc:// links.
 * Not resumed: onResume's AppEventsLogger.activateApp needs bolts.AppLinks, which the build lacks.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestApp.useStandInServer();
    }

    private static Fragment current(HomeActivity home) {
        Fragment shown = null;
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f.isAdded() && !f.isHidden() && f.getId() == R.id.fragment_container) {
                shown = f;
            }
        }
        return shown;
    }

    @Test
    public void tabsFollowModeExtrasMenusAndDeepLinks() throws Exception {
        BeatApp app = BeatApp.getInstance();
        PlayerBinding.bind();
        TestApp.signIn("mina@example.com", "secret1");
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class,
                HomeActivity.getIntent(app, HomeActivity.MODE_PROFILE, 0)).create().start();
        final HomeActivity home = controller.get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(current(home) instanceof NewBoothFragment);
        assertNotNull(home.findViewById(R.id.now_playing_bar));

        assertTrue(home.onMenuSelected(HomeActivity.MODE_NEWS));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(current(home) instanceof SocialFragment);
        assertFalse("the same tab switches nothing", home.onMenuSelected(HomeActivity.MODE_NEWS));

        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("bpc://home/mode_beatv")));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(current(home) instanceof BeatVFragment);

        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("bpc://home/nothing")));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(current(home) instanceof RadioFragment);

        // a chatting request goes to the radio tab (the chat screen opens once the user is found)
        home.onMenuSelected(HomeActivity.MODE_SEARCH);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(current(home) instanceof StoreFragment);
        controller.newIntent(HomeActivity.getChattingIntent(home, "e1002"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(current(home) instanceof RadioFragment);
    }

    /**
     * The radio tab shows the user's channels as cards under the tab bar; a tap plays that channel in
     * now playing; the now-playing bar then lies along the bottom, slides off with a scroll and opens now playing.
     */
    @Test
    public void radioTabListsChannelsAndATapPlaysOne() throws Exception {
        PlayerBinding.bind();
        TestApp.signIn("rin@example.com", "secret5");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, HomeActivity.getIntent(BeatApp.getInstance())).setup().get();
        final RecyclerView cards = TestApp.waitFor(() -> (RecyclerView) home.findViewById(R.id.view_radio_my_channel_item_list), 15000);
        assertNotNull("no channel cards", cards);
        TestApp.waitFor(() -> cards.getChildCount() > 0 && cards.getChildAt(0).isShown(), 5000);
        TextView title = (TextView) cards.getChildAt(0).findViewById(R.id.view_radio_card_item_title_main_text);
        assertTrue("a card shows its channel's name", title.getText().length() > 0 && title.getHeight() > 0);
        // the tab bar lies over the pages, whose tops keep room for it, and a touch on it switches the tab
        View bar = home.findViewById(R.id.main_tab_toolbar), store = home.findViewById(R.id.menu_search);
        int[] barAt = new int[2], pagesAt = new int[2], storeAt = new int[2];
        bar.getLocationInWindow(barAt);
        home.findViewById(R.id.fragment_container).getLocationInWindow(pagesAt);
        assertEquals("the pages do not start under the tab bar", barAt[1], pagesAt[1]);
        assertEquals("the tab bar is not as tall as the room the pages keep for it",
                home.getResources().getDimensionPixelSize(R.dimen.main_tab_toolbar_height), bar.getHeight());
        store.getLocationInWindow(storeAt);
        float x = storeAt[0] + store.getWidth() / 2f, y = storeAt[1] + store.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        home.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        home.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        assertTrue("a touch on the tab bar switches nothing", TestApp.waitFor(() -> current(home) instanceof StoreFragment, 5000));
        home.onMenuSelected(HomeActivity.MODE_RADIO);
        shadowOf(android.os.Looper.getMainLooper()).idle();

        cards.getChildAt(0).performClick();
        Intent next = TestApp.nextActivity(home, 10000);
        assertEquals(NowPlayingActivity.class.getName(), next.getComponent().getClassName());
        Robolectric.buildActivity(NowPlayingActivity.class, next).setup();
        final IBeatPlayerService player = PlayerBinding.player();
        RadioPlayContext playing = TestApp.waitFor(() -> player.getPlayContext() instanceof RadioPlayContext
                ? (RadioPlayContext) player.getPlayContext() : null, 15000);
        assertNotNull("the player was not asked to play the channel", playing);
        assertEquals(title.getText().toString(), playing.getRadioChannel().getName());

        // the now-playing bar lies along the bottom over the pages; a scroll of the list slides it off and back; a tap opens now playing
        View nowBar = home.findViewById(R.id.now_playing_bar), pages = home.findViewById(R.id.fragment_container);
        assertTrue("the now-playing bar is not shown", TestApp.waitFor(nowBar::isShown, 5000));
        nowBar.getLocationInWindow(barAt);
        pages.getLocationInWindow(pagesAt);
        assertEquals("the now-playing bar is not at the pages' bottom", pagesAt[1] + pages.getHeight(), barAt[1] + nowBar.getHeight());
        RecyclerView list = ((RadioChannelList) home.findViewById(R.id.fragment_radio_channel_list)).channelRecyclerView;
        list.scrollBy(0, 300);
        assertTrue("a scroll does not slide the bar off", nowBar.getTranslationY() > nowBar.getHeight() / 2);
        list.scrollBy(0, -300);
        assertEquals("a scroll back does not bring the bar back", 0f, nowBar.getTranslationY(), 0f);
        PlayerBinding.hold = true; // a track that stands still, so the bar opens now playing rather than restarting the channel
        assertTrue(TestApp.waitFor(player::isPlaying, 10000));
        while (shadowOf(BeatApp.getInstance()).getNextStartedActivity() != null) { }
        x = barAt[0] + nowBar.getWidth() / 2f;
        y = barAt[1] + nowBar.getHeight() / 2f;
        now = SystemClock.uptimeMillis();
        home.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        home.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        Intent opened = TestApp.waitFor(() -> shadowOf(BeatApp.getInstance()).getNextStartedActivity(), 5000);
        assertNotNull("a tap on the now-playing bar opens nothing", opened);
        assertEquals(NowPlayingActivity.class.getName(), opened.getComponent().getClassName());
        player.clearPlayContext(); // the held channel ends with the test, not when the next test's bind lets it go on
    }
}
