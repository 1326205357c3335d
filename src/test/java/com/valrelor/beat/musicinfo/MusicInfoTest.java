package com.valrelor.beat.musicinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.Events;
import com.valrelor.beat.R;
import com.valrelor.beat.TestApp;
import com.valrelor.beat.activities.musicinfo.AlbumInfoActivity;
import com.valrelor.beat.activities.musicinfo.ArtistInfoActivity;
import com.valrelor.beat.activities.musicinfo.ArtistSelectActivity;
import com.valrelor.beat.activities.musicinfo.LyricsActivity;
import com.valrelor.beat.activities.musicinfo.TrackInfoActivity;
import com.valrelor.beat.api.model.Album;
import com.valrelor.beat.api.model.Track;
import com.valrelor.beat.api.services.AlbumLikeService;
import com.valrelor.beat.api.services.MusicService;
import com.valrelor.beat.provider.contents.AlbumContent;
import com.valrelor.beat.provider.contents.ArtistContent;
import com.valrelor.beat.provider.contents.TrackContent;
import com.valrelor.beat.widgets.DetailActionContainer;

import de.greenrobot.event.EventBus;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** The track, album and artist info pages and lyrics, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MusicInfoTest {

    @BeforeClass
    public static void server() throws Exception {
        TestApp.useStandInServer();
    }

    @Before
    public void signIn() throws Exception {
        com.valrelor.beat.rights.SignedUser.mina();
    }

    private static TrackInfoActivity trackInfo(String trackId) throws Exception {
        final TrackInfoActivity page = Robolectric.buildActivity(TrackInfoActivity.class,
                TrackInfoActivity.Companion.createIntent(BeatApp.getInstance(), trackId)).setup().get();
        TestApp.waitFor(new Callable<Boolean>() {
            @Override public Boolean call() { return page.getAlbum() != null && !page.getArtists().isEmpty(); }
        }, 15000);
        return page;
    }

    @Test
    public void trackInfoShowsTrackAlbumAndArtists() throws Exception {
        TrackInfoActivity page = trackInfo("000000000000000000000000005002");
        assertEquals("Bridge Lamps", page.getTrack().getName());
        assertEquals("Evening Ferry", page.getAlbum().getName());
        ArtistContent artist = page.getArtists().get(0);
        assertEquals("Han River Lights", artist.getName());
    }

    /** A track the user starred on another phone shows "Starred" on its page, and a tap unstars it. */
    @Test
    public void trackStarredElsewhereShowsStarredOnItsPage() throws Exception {
        new MusicService(BeatApp.getInstance()).starTrack("000000000000000000000000005006", true).get(10, TimeUnit.SECONDS);
        TrackInfoActivity page = trackInfo("000000000000000000000000005006");
        final TextView label = (TextView) page.findViewById(R.id.txt_star);
        assertEquals(page.getString(R.string.option_label_starred), label.getText().toString());
        page.findViewById(R.id.btn_star).performClick();
        final String star = page.getString(R.string.acc_mark_star);
        assertTrue("a tap does not unstar it", TestApp.waitFor(() -> star.contentEquals(label.getText()), 10000));
    }

    @Test
    public void lyricsOpenFromTrackInfoAndFallBackWhenMissing() throws Exception {
        TrackInfoActivity page = trackInfo("000000000000000000000000005001");
        page.findViewById(R.id.btn_lyrics).performClick();
        Intent next = TestApp.nextActivity(page, 5000);
        assertNotNull("the lyrics button opens nothing", next);
        assertEquals(LyricsActivity.class.getName(), next.getComponent().getClassName());
        LyricsActivity lyrics = Robolectric.buildActivity(LyricsActivity.class, next).setup().get();
        assertEquals("(instrumental placeholder)", ((TextView) lyrics.findViewById(R.id.txt_lyrics)).getText().toString());

        TrackContent noLyrics = page.getTrack();
        noLyrics.setLyrics(null);
        LyricsActivity empty = Robolectric.buildActivity(LyricsActivity.class,
                LyricsActivity.Companion.createIntent(page, noLyrics, false)).setup().get();
        assertEquals(page.getString(R.string.no_lyrics), ((TextView) empty.findViewById(R.id.txt_lyrics)).getText().toString());
    }

    /** The artist of a track with a featured artist opens a picker with one row for each. */
    @Test
    public void artistOfATrackWithAFeaturedArtistOpensThePicker() throws Exception {
        String featuring = null;
        for (Track t : new MusicService(BeatApp.getInstance()).getAlbumTracks("4004").get(10, TimeUnit.SECONDS)) {
            if (t.getFeaturingArtistNames() != null && t.getFeaturingArtistNames().length > 0) {
                featuring = t.getId();
            }
        }
        TrackInfoActivity page = trackInfo(featuring);
        page.findViewById(R.id.txt_artist).performClick();
        Intent next = TestApp.nextActivity(page, 5000);
        assertEquals(ArtistSelectActivity.class.getName(), next.getComponent().getClassName());
        final ArtistSelectActivity picker = Robolectric.buildActivity(ArtistSelectActivity.class, next).setup().get();
        final ViewGroup rows = (ViewGroup) picker.findViewById(R.id.lv_artists);
        assertTrue("the picker does not show both artists' names", TestApp.waitFor(new Callable<Boolean>() {
            @Override public Boolean call() { return rows.getChildCount() == 2 && named(rows.getChildAt(0)) && named(rows.getChildAt(1)); }
        }, 10000));
        assertTrue("the artists are not one under the other", rows.getChildAt(1).getTop() >= rows.getChildAt(0).getBottom());
        picker.findViewById(R.id.btn_close).performClick();
        assertTrue(picker.isFinishing());
    }

    private static boolean named(View row) {
        TextView name = (TextView) row.findViewById(R.id.txt_name);
        return name.isShown() && name.getWidth() > 0 && name.getText().length() > 0;
    }

    /** Whether the page has shown album 4002's like state (it posts one with each answer about it). */
    public static final class LikeShown {
        volatile boolean shown;

        public void onEventMainThread(Events.LikeAlbumStatusEvent e) {
            shown |= "4002".equals(e.getAlbumId());
        }
    }

    @Test
    public void albumInfoLoadsTracksAndTogglesMyAlbum() throws Exception {
        // The first tap waits for the page's own like state: when it comes late, it would undo the tap's.
        final LikeShown likeState = new LikeShown();
        EventBus.getDefault().register(likeState);
        final AlbumInfoActivity page = Robolectric.buildActivity(AlbumInfoActivity.class,
                AlbumInfoActivity.Companion.createIntent(BeatApp.getInstance(), "4002")).setup().get();
        TestApp.waitFor(new Callable<Boolean>() {
            @Override public Boolean call() { return page.getAlbum() != null && page.getTracks().size() == 2 && likeState.shown; }
        }, 15000);
        EventBus.getDefault().unregister(likeState);
        assertEquals("Paper Moons", page.getAlbum().getName());
        assertEquals(2, page.getTracks().size());

        final TextView myAlbum = (TextView) page.findViewById(R.id.txt_my_album);
        final String liked = page.getString(R.string.already_my_album);
        page.findViewById(R.id.btn_my_album).performClick();
        TestApp.waitFor(new Callable<Boolean>() {
            @Override public Boolean call() { return liked.equals(myAlbum.getText().toString()); }
        }, 10000);
        assertEquals(liked, myAlbum.getText().toString());
        assertEquals(Boolean.TRUE, new AlbumLikeService(page).getAlbumLike("4002").get(10, TimeUnit.SECONDS));

        page.findViewById(R.id.btn_my_album).performClick();
        TestApp.waitFor(new Callable<Boolean>() {
            @Override public Boolean call() { return !liked.equals(myAlbum.getText().toString()); }
        }, 10000);
        assertEquals(Boolean.FALSE, new AlbumLikeService(page).getAlbumLike("4002").get(10, TimeUnit.SECONDS));
    }

    @Test
    public void artistInfoLoadsAlbumsAndOffersShuffleRadio() throws Exception {
        final ArtistInfoActivity page = Robolectric.buildActivity(ArtistInfoActivity.class,
                new Intent(BeatApp.getInstance(), ArtistInfoActivity.class).putExtra("artist_id", "3001")).setup().get();
        final View shuffle = page.findViewById(R.id.btn_artist_shuffle);
        TestApp.waitFor(new Callable<Boolean>() {
            @Override public Boolean call() { return page.getRegularAlbums().size() == 2 && shuffle.getVisibility() == View.VISIBLE; }
        }, 15000);
        assertEquals("Han River Lights", page.getArtist().getName());
        assertEquals(2, page.getRegularAlbums().size());
        assertEquals(View.VISIBLE, shuffle.getVisibility());
    }

    /** An album none of whose tracks can be had offers no buy button, though none is stored. */
    @Test
    public void albumWithNoAvailableTrackOffersNoBuy() throws Exception {
        DetailActionContainer actions = new DetailActionContainer(BeatApp.getInstance());
        actions.setActionMode(1);
        TrackContent gone = new TrackContent(); // neither available nor stored
        // as the album's track list leaves them when it arrives
        Field album = DetailActionContainer.class.getDeclaredField("album");
        album.setAccessible(true);
        album.set(actions, new AlbumContent(new Album()));
        Field tracks = DetailActionContainer.class.getDeclaredField("tracks");
        tracks.setAccessible(true);
        tracks.set(actions, Collections.singletonList(gone));
        actions.updateState();
        assertEquals(View.GONE, actions.findViewById(R.id.img_track_buy).getVisibility());
    }
}
