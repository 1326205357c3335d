package com.valrelor.beat.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.Events;
import com.valrelor.beat.R;
import com.valrelor.beat.TestApp;
import com.valrelor.beat.activities.NowPlayingActivity;
import com.valrelor.beat.api.model.RadioChannel;
import com.valrelor.beat.api.model.RadioChannelComment;
import com.valrelor.beat.api.model.StarTrack;
import com.valrelor.beat.api.services.MusicService;
import com.valrelor.beat.api.services.RadioService;
import com.valrelor.beat.dialogs.BeatStartStarGuideDialog;
import com.valrelor.beat.dialogs.ChannelArtistsFragment;
import com.valrelor.beat.dialogs.ChannelManageDialogFragment;
import com.valrelor.beat.dialogs.ContinuePodCastDialogFragment;
import com.valrelor.beat.dialogs.EpisodesDialogFragment;
import com.valrelor.beat.dialogs.SlotListDialog;
import com.valrelor.beat.dialogs.TrackDislikeDialog;
import com.valrelor.beat.dialogs.TrackDislikeResultDialog;
import com.valrelor.beat.fragments.ChannelCommentsFragment;
import com.valrelor.beat.helpers.RadioHelper;
import com.valrelor.beat.helpers.beans.RadioChannelPlayParameters;
import com.valrelor.beat.home.HomeActivity;
import com.valrelor.beat.home.radio.RemainedHeartDialog;
import com.valrelor.beat.services.IBeatPlayerService;
import com.valrelor.beat.services.PlayerBinding;
import com.valrelor.beat.widgets.RadioChannelList;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.TimeUnit;

/** The radio tab's tiles tell channels apart; the radio's dialogs open as the player and the channel list open them, and show their content. */
@RunWith(RobolectricTestRunner.class)
public class RadioScreensTest {
    private HomeActivity home;
    private RadioService radio;
    private String session;
    private final java.util.List<ActivityController<?>> opened = new java.util.ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        TestApp.useStandInServer();
    }

    @Before
    public void signIn() throws Exception {
        PlayerBinding.bind();
        TestApp.signIn("rin@example.com", "secret5");
        home = open(Robolectric.buildActivity(HomeActivity.class, HomeActivity.getIntent(BeatApp.getInstance())));
        radio = new RadioService(home);
        session = radio.getRadioSessionId().get(10, TimeUnit.SECONDS);
    }

    private RadioChannel channel(int id) throws Exception {
        return radio.getChannel(session, null, id, true, null).get(10, TimeUnit.SECONDS);
    }

    /** The shown dialog of the given kind, looked up in the activity and its fragments. */
    private static Dialog shown(FragmentActivity activity, final Class<?> kind) throws Exception {
        return TestApp.waitFor(() -> find(activity.getSupportFragmentManager().getFragments(), kind), 10000);
    }

    private static Dialog find(java.util.List<Fragment> fragments, Class<?> kind) {
        for (Fragment f : fragments) {
            if (kind.isInstance(f) && ((DialogFragment) f).getDialog() != null && ((DialogFragment) f).getDialog().isShowing()) {
                return ((DialogFragment) f).getDialog();
            }
            Dialog inner = f.isAdded() ? find(f.getChildFragmentManager().getFragments(), kind) : null;
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    /** Opens the player as a tap on the second channel card does. */
    private NowPlayingActivity openPlayer() throws Exception {
        final RecyclerView cards = TestApp.waitFor(() -> (RecyclerView) home.findViewById(R.id.view_radio_my_channel_item_list), 15000);
        TestApp.waitFor(() -> cards.getChildCount() > 1, 5000);
        cards.getChildAt(1).performClick();
        return open(Robolectric.buildActivity(NowPlayingActivity.class, TestApp.nextActivity(home, 10000)));
    }

    private <T extends android.app.Activity> T open(ActivityController<T> screen) {
        opened.add(screen);
        return screen.setup().get();
    }

    /** The user leaves the screens: the player's pager lets go of the shared radio pager adapter on stop; what played ends with the test. */
    @After
    public void leave() throws Exception {
        for (int i = opened.size() - 1; i >= 0; i--) {
            opened.get(i).pause().stop().destroy();
        }
        PlayerBinding.player().clearPlayContext();
    }

    private static View shownView(View view, int id) {
        return TestApp.find(view, v -> v.getId() == id && v.isShown());
    }

    /** "Manage channels" on the radio tab opens the manager, a page of its own that lists the channels under headings that read. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void manageChannelsListsThemOnAPageOfItsOwn() throws Exception {
        View manage = TestApp.waitFor(() -> shownView(home.getWindow().getDecorView(), R.id.view_radio_setting_channel), 15000);
        assertNotNull("no \"Manage channels\" on the radio tab", manage);
        manage.performClick();
        Dialog dialog = shown(home, ChannelManageDialogFragment.class);
        final RecyclerView rows = (RecyclerView) dialog.findViewById(R.id.channels_list);
        // the two headings are rows of their own, listed before the channels come
        assertTrue("no channels listed", TestApp.waitFor(() -> rows.getAdapter().getItemCount() > 2, 10000));
        Drawable page = ((View) rows.getParent()).getBackground();
        assertTrue("the radio tab shows through the manager", page != null && page.getOpacity() == PixelFormat.OPAQUE);
        TextView heading = (TextView) TestApp.find(rows, v -> v instanceof TextView && "My channels".contentEquals(((TextView) v).getText()));
        View root = dialog.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        int[] at = new int[2];
        heading.getLocationInWindow(at);
        assertTrue("the heading is drawn in the colour of the page under it", heading.getCurrentTextColor() != screen.getPixel(at[0] + 1, at[1] + 1));
    }

    /** The player's hearts button shows the hearts left (Rin has 5). */
    @Test
    public void playerHeartsButtonShowsTheHeartsLeft() throws Exception {
        final NowPlayingActivity player = openPlayer();
        // The button answers once the channel's credit policy has come.
        Dialog hearts = TestApp.waitFor(() -> {
            player.findViewById(R.id.wrapper_remained_heart).performClick();
            return find(player.getSupportFragmentManager().getFragments(), RemainedHeartDialog.class);
        }, 15000);
        assertNotNull("no hearts dialog", hearts);
        assertEquals("5", ((TextView) hearts.findViewById(R.id.txt_reamined_hearts)).getText().toString());
    }

    /** The playing track's dislike button asks why, and the answer is acknowledged. */
    @Test
    public void dislikeIsAskedAndAcknowledged() throws Exception {
        final NowPlayingActivity player = openPlayer();
        View dislike = TestApp.waitFor(() -> shownView(player.getWindow().getDecorView(), R.id.btn_dislike_this_song_wrapper), 15000);
        assertNotNull("no dislike button on the playing track", dislike);
        dislike.performClick();
        shown(player, TrackDislikeDialog.class).findViewById(R.id.dialog_track_dislike_not_match).performClick();
        Dialog result = shown(player, TrackDislikeResultDialog.class);
        assertNotNull("no answer to the dislike", result);
        assertEquals(player.getString(R.string.track_dislike_result_not_matched),
                ((TextView) result.findViewById(R.id.dialog_track_dislike_result_desc)).getText().toString());
    }

    /** One star on the Beat Start channel brings no "You starred 20 songs today". */
    @Test
    public void oneStarOnBeatStartBringsNoTwentyStarsDialog() throws Exception {
        HomeActivity start = open(Robolectric.buildActivity(HomeActivity.class,
                HomeActivity.getIntentWithPlayRadio(BeatApp.getInstance(), "150", -1, null)));
        NowPlayingActivity player = open(Robolectric.buildActivity(NowPlayingActivity.class, TestApp.nextActivity(start, 10000)));
        MusicService music = new MusicService(player);
        View star = TestApp.waitFor(() -> TestApp.find(player.getWindow().getDecorView(),
                v -> v.getId() == R.id.btn_star && v.isShown() && v.hasOnClickListeners()), 30000);
        assertNotNull("no star on the playing track", star);
        star.performClick();
        java.util.List<StarTrack> starred = TestApp.waitFor(() -> {
            java.util.List<StarTrack> got = music.getStarredTracks("1005", 1, false).get(10, TimeUnit.SECONDS).result;
            return got.isEmpty() ? null : got;
        }, 15000);
        assertNotNull("the star does not take", starred);
        assertNull("one star brings the 20 stars dialog", shown(player, BeatStartStarGuideDialog.class));
        music.unstarTrack(starred.get(0).getTrackId()).get(10, TimeUnit.SECONDS); // Rin keeps no stars, as seeded
    }

    /** A slotted channel's slots and a podcast's episodes are listed in their dialogs. */
    @Test
    public void slotsAndEpisodesAreListed() throws Exception {
        SlotListDialog.createDialog(home.getSupportFragmentManager(), "slot", channel(6), session, null, null);
        final ListView slots = (ListView) shown(home, SlotListDialog.class).findViewById(R.id.slot_list);
        assertTrue("no slots listed", TestApp.waitFor(() -> slots.getCount() > 0, 10000));

        EpisodesDialogFragment.showDialog(home, session, "4", "1001", "episodes", 1, null, null);
        final ListView episodes = (ListView) shown(home, EpisodesDialogFragment.class).findViewById(R.id.episodes_list_view);
        assertTrue("no episodes listed", TestApp.waitFor(() -> episodes.getCount() == 2, 10000));
        View first = episodes.getAdapter().getView(0, null, episodes);
        assertEquals(home.getString(R.string.episode, 1), ((TextView) first.findViewById(R.id.txt_no)).getText().toString());
        // each episode shows the day it came out, the later episode the later day
        assertEquals("2017. 3. 6.", ((TextView) first.findViewById(R.id.txt_curated_at)).getText().toString());
        assertEquals("2017. 3. 13.",
                ((TextView) episodes.getAdapter().getView(1, null, episodes).findViewById(R.id.txt_curated_at)).getText().toString());
    }

    /** The first cell of the channel list's "Podcasts" section, as the list shows it. */
    private View podcastCell() throws Exception {
        return TestApp.waitFor(() -> {
            RecyclerView sections = ((RadioChannelList) home.findViewById(R.id.fragment_radio_channel_list)).channelRecyclerView;
            sections.scrollToPosition(sections.getAdapter() == null ? 0 : sections.getAdapter().getItemCount() - 1);
            for (int i = 0; i < sections.getChildCount(); i++) {
                TextView title = (TextView) sections.getChildAt(i).findViewById(R.id.view_radio_section_main_title);
                RecyclerView cells = (RecyclerView) sections.getChildAt(i).findViewById(R.id.view_radio_section_item_list);
                if (title != null && "Podcasts".contentEquals(title.getText()) && cells.getChildCount() > 0) {
                    return cells.getChildAt(0);
                }
            }
            return null;
        }, 15000);
    }

    /** A podcast episode, started as the player starts the next one, is stopped in its second part; tapped in the channel list, the podcast offers to continue there. */
    @Test
    public void podcastOffersToContinueWhereItStopped() throws Exception {
        final IBeatPlayerService player = PlayerBinding.player();
        RadioHelper.playRadioWithoutUi(new RadioChannelPlayParameters(9, null, 1, null, true, null, false, false), true, null);
        assertTrue("the episode's second part does not play", TestApp.waitFor(() -> player.isPlaying()
                && "000000000000000000000000005009".equals(player.getCurrentPlayable().getTrackId()), 20000));
        EventBus.getDefault().post(new Events.PlayerControlEvent(1));
        assertTrue(TestApp.waitFor(() -> !player.isPlaying(), 5000));

        podcastCell().performClick();
        Dialog resume = shown(home, ContinuePodCastDialogFragment.class);
        assertEquals("no continue offered", View.VISIBLE, resume.findViewById(R.id.container_buttons).getVisibility());
        assertEquals("Night Talk 2: Spring", ((TextView) resume.findViewById(R.id.txt_episode_title)).getText().toString());
    }

    /** A podcast played with no episode chosen plays its newest episode, the one it lists first. */
    @Test
    public void podcastWithNoEpisodeChosenPlaysItsNewest() throws Exception {
        final IBeatPlayerService player = PlayerBinding.player();
        PlayerBinding.hold = true; // the first track stands still till it is read, however slow the machine
        RadioHelper.playRadioWithoutUi(new RadioChannelPlayParameters(9, null, -1, null, true, null, false, false), true, null);
        assertTrue("nothing plays", TestApp.waitFor(() -> player.isPlaying() && player.getCurrentPlayable() != null, 20000));
        assertEquals("000000000000000000000000005008", player.getCurrentPlayable().getTrackId()); // Night Talk 2's first
        EventBus.getDefault().post(new Events.PlayerControlEvent(1)); // stopped, as the user leaves it
        assertTrue(TestApp.waitFor(() -> !player.isPlaying(), 5000));
    }

    /** A podcast stopped in its episode, started again from a link that names no episode, offers to continue there. */
    @Test
    public void podcastStartedWithNoEpisodeOffersToContinue() throws Exception {
        final IBeatPlayerService player = PlayerBinding.player();
        RadioHelper.playRadioWithoutUi(new RadioChannelPlayParameters(9, null, 1, null, true, null, false, false), true, null);
        assertTrue("the episode's second part does not play", TestApp.waitFor(() -> player.isPlaying()
                && "000000000000000000000000005009".equals(player.getCurrentPlayable().getTrackId()), 20000));
        EventBus.getDefault().post(new Events.PlayerControlEvent(1));
        assertTrue(TestApp.waitFor(() -> !player.isPlaying(), 5000));

        HomeActivity start = open(Robolectric.buildActivity(HomeActivity.class,
                HomeActivity.getIntentWithPlayRadio(BeatApp.getInstance(), "9", -1, null)));
        Dialog resume = shown(start, ContinuePodCastDialogFragment.class);
        assertNotNull("no continue offered", resume);
        assertEquals("Night Talk 2: Spring", ((TextView) resume.findViewById(R.id.txt_episode_title)).getText().toString());
    }

    /** The radio tab's channel tiles show each its own cover, so channels are told apart (drawn to target/radio-tab.png). */
    @Test
    @Config(qualifiers = "w360dp-h640dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void radioTabTilesShowCoversThatDiffer() throws Exception {
        final RecyclerView sections = ((RadioChannelList) home.findViewById(R.id.fragment_radio_channel_list)).channelRecyclerView;
        final java.util.Set<Integer> colours = new java.util.HashSet<>();
        assertTrue("the tiles' covers do not differ", TestApp.waitFor(() -> {
            colours.clear();
            coverColours(sections, colours);
            return colours.size() > 1;
        }, 15000));
        View root = home.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        try (java.io.FileOutputStream out = new java.io.FileOutputStream("target/radio-tab.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The centre colour of each loaded tile cover, as drawn. */
    private static void coverColours(View view, java.util.Set<Integer> colours) {
        if (view.getId() == R.id.view_radio_item_section_item_image && ((ImageView) view).getDrawable() != null && view.getWidth() > 0) {
            Bitmap tile = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(tile));
            colours.add(tile.getPixel(view.getWidth() / 2, view.getHeight() / 2));
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            coverColours(((ViewGroup) view).getChildAt(i), colours);
        }
    }

    /** A comment written in the comments screen reaches the channel. */
    @Test
    public void commentIsWrittenFromTheCommentsScreen() throws Exception {
        ChannelCommentsFragment.showDialog(home, channel(2), false, null);
        Dialog comments = shown(home, ChannelCommentsFragment.class);
        ((EditText) comments.findViewById(R.id.input_comment)).setText("warm ballads");
        comments.findViewById(R.id.btn_send).performClick();
        assertTrue("the comment did not reach the channel", TestApp.waitFor(() -> {
            for (RadioChannelComment c : radio.getChannelComments(2, null, 20).get(10, TimeUnit.SECONDS).second) {
                if ("warm ballads".equals(c.getBody())) {
                    return true;
                }
            }
            return false;
        }, 10000));
    }

    /** The channel-artists dialog lists the channel's artists. */
    @Test
    public void channelArtistsAreListed() throws Exception {
        ChannelArtistsFragment.showDialog(home, session, channel(3));
        final se.emilsjolander.stickylistheaders.StickyListHeadersListView artists =
                (se.emilsjolander.stickylistheaders.StickyListHeadersListView) shown(home, ChannelArtistsFragment.class).findViewById(R.id.lv_artists);
        assertTrue("no artists listed", TestApp.waitFor(() -> artists.getAdapter() != null && artists.getAdapter().getCount() > 0, 10000));
    }

    /** An artist added before a search still waits on save once close leaves the search. */
    @Test
    public void anAddedArtistStillAsksForSaveAfterASearch() throws Exception {
        ChannelArtistsFragment.showDialog(home, session, channel(3));
        final Dialog dialog = shown(home, ChannelArtistsFragment.class);
        final se.emilsjolander.stickylistheaders.StickyListHeadersListView artists =
                (se.emilsjolander.stickylistheaders.StickyListHeadersListView) dialog.findViewById(R.id.lv_artists);
        // the last row is a suggested artist once the suggestions have come
        assertTrue("no suggested artists", TestApp.waitFor(() -> artists.getAdapter() != null && artists.getAdapter().getCount() > 0
                && artists.getAdapter().getHeaderId(artists.getAdapter().getCount() - 1) == 1, 10000));
        int last = artists.getAdapter().getCount() - 1;
        artists.getAdapter().getView(last, null, artists.getWrappedList()).findViewById(R.id.btn_add_artist).performClick();
        final View save = dialog.findViewById(R.id.btn_save);
        assertTrue("adding an artist offers no save", TestApp.waitFor(() -> save.getVisibility() == View.VISIBLE, 10000));
        EditText search = (EditText) dialog.findViewById(R.id.et_search);
        search.setText("a");
        search.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        dialog.findViewById(R.id.btn_close).performClick();
        assertEquals("leaving the search hides save", View.VISIBLE, save.getVisibility());
    }

    /** On the artist channel the toolbar shows Back, the title and "My artists" side by side; the button opens the artists. */
    @Test
    public void artistChannelToolbarOpensItsArtists() throws Exception {
        for (String artist : new String[] {"3001", "3002", "3003", "3004", "3005"}) {
            radio.addChannelArtist(session, 7, artist).get(10, TimeUnit.SECONDS); // playable from five on
        }
        HomeActivity start = open(Robolectric.buildActivity(HomeActivity.class,
                HomeActivity.getIntentWithPlayRadio(BeatApp.getInstance(), "7", -1, null)));
        NowPlayingActivity player = open(Robolectric.buildActivity(NowPlayingActivity.class, TestApp.nextActivity(start, 10000)));
        View edit = TestApp.waitFor(() -> shownView(player.getWindow().getDecorView(), R.id.btn_edit_my_artist), 15000);
        assertNotNull("no \"My artists\" button on the artist channel", edit);
        View back = player.findViewById(R.id.now_playing_toolbar_back);
        TextView title = (TextView) player.findViewById(R.id.txt_title_big);
        assertEquals("My Artists", title.getText().toString());
        assertTrue("the title has no room between Back and \"My artists\"",
                back.getRight() <= title.getLeft() && title.getWidth() > 0 && title.getRight() <= edit.getLeft());
        edit.performClick();
        assertNotNull("\"My artists\" opens nothing", shown(player, ChannelArtistsFragment.class));
    }
}
