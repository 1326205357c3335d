package com.valrelor.beat.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.valrelor.beat.TestApp;
import com.valrelor.beat.net.SignedIn;
import com.valrelor.beat.provider.contents.AlbumContent;
import com.valrelor.beat.provider.contents.ArtistContent;
import com.valrelor.beat.provider.contents.TrackContent;
import com.valrelor.beat.provider.resolvers.AlbumResolver;
import com.valrelor.beat.provider.resolvers.ArtistResolver;
import com.valrelor.beat.provider.resolvers.TrackResolver;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Tracks, stars, albums and artists through their resolvers and providers. */
@RunWith(RobolectricTestRunner.class)
public class CatalogueProviderTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestApp.useStandInServer();
    }

    @Test
    public void tracksAlbumsArtistsAndStars() throws Exception {
        SignedIn.as("tae@example.com", "secret4");
        Context context = RuntimeEnvironment.getApplication();
        TrackResolver tracks = TrackResolver.i(context);

        Await track = new Await();
        tracks.getTrackByTrackId("000000000000000000000000005001", track);
        assertEquals("Evening Ferry", track.<TrackContent>get().getName());

        Await album = new Await();
        AlbumResolver.i(context).getAlbumByAlbumId("4001", album);
        AlbumContent a = album.get();
        assertEquals("4001", a.getAlbumId());
        assertEquals("3001", a.getArtistId());

        Await artist = new Await();
        ArtistResolver.i(context).getArtistByArtistId("3001", artist);
        assertEquals("Han River Lights", artist.<ArtistContent>get().getName());

        Await albumTracks = new Await();
        tracks.getAlbumTracks("4001", albumTracks);
        List<TrackContent> list = albumTracks.get();
        assertFalse(list.isEmpty());
        for (TrackContent t : list) {
            assertEquals("4001", t.getAlbumId());
        }

        Await star = new Await();
        tracks.toggleStarTrack("000000000000000000000000005002", star);
        assertTrue(star.<TrackContent>get().isStarred());
        Await starred = new Await();
        tracks.getStarredTracks(0, 20, starred);
        assertTrue(ids(starred.<List<TrackContent>>get()).contains("000000000000000000000000005002"));
        Await unstar = new Await();
        tracks.toggleStarTrack("000000000000000000000000005002", unstar);
        assertFalse(unstar.<TrackContent>get().isStarred());

        Await missing = new Await();
        tracks.getTrackByTrackId("no-such-track", missing);
        missing.failure();
        assertTrue("a missing track came back as found", missing.error != null || missing.result == null);
    }

    static List<String> ids(List<TrackContent> tracks) {
        List<String> ids = new java.util.ArrayList<>();
        for (TrackContent t : tracks) {
            ids.add(t.getId());
        }
        return ids;
    }
}
