package com.valrelor.beat.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.R;
import com.valrelor.beat.TestApp;
import com.valrelor.beat.activities.musicinfo.AlbumInfoActivity;
import com.valrelor.beat.provider.contents.TrackContent;
import com.valrelor.beat.provider.resolvers.BaseResolver;
import com.valrelor.beat.provider.resolvers.TrackResolver;
import com.valrelor.beat.rights.SignedUser;
import com.valrelor.beat.services.IBeatPlayerService;
import com.valrelor.beat.services.ImportAndMatchTrackService;
import com.valrelor.beat.services.impl.context.LocalAlbumPlayContext;
import com.valrelor.beat.widgets.tracks.TrackItemView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.Callable;

/** Device tracks play from a local album page, and are imported and matched to the catalogue. */
@RunWith(RobolectricTestRunner.class)
public class LocalMusicTest {

    @BeforeClass
    public static void server() throws Exception {
        TestApp.useStandInServer();
    }

    @Before
    public void deviceHasTracks() throws Exception {
        Robolectric.setupContentProvider(DeviceMediaStore.class, "media");
        File audio = File.createTempFile("local", ".mp3");
        try (InputStream in = new URL("http://" + System.getProperty("beat.api.host") + "/media/stream/local.mp3").openStream()) {
            Files.copy(in, audio.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        ContentValues album = new ContentValues();
        album.put("_id", 77);
        album.put("album", "Home Tapes");
        album.put("artist", "Han River Lights");
        album.put("numsongs", 2);
        BeatApp.getInstance().getContentResolver().insert(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, album);
        String[] titles = {"Evening Ferry", "Garage Demo"};
        for (int i = 0; i < titles.length; i++) {
            ContentValues t = new ContentValues();
            t.put("_id", 901 + i);
            t.put("title", titles[i]);
            t.put("album", "Home Tapes");
            t.put("album_id", 77);
            t.put("artist", "Han River Lights");
            t.put("artist_id", 55);
            t.put("_data", audio.getAbsolutePath());
            t.put("track", i + 1);
            t.put("duration", 2000);
            t.put("date_added", 1500000000 + i);
            t.put("mime_type", "audio/mpeg");
            BeatApp.getInstance().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, t);
        }
        SignedUser.mina();
    }

    @Test
    public void localAlbumPageListsDeviceTracksAndPlaysThem() throws Exception {
        Intent intent = new Intent(BeatApp.getInstance(), AlbumInfoActivity.class)
                .putExtra("album_id", "77").putExtra("is_local_album", true);
        final AlbumInfoActivity page = Robolectric.buildActivity(AlbumInfoActivity.class, intent).setup().get();
        TestApp.waitFor(new Callable<Boolean>() {
            @Override public Boolean call() { return page.getTracks().size() == 2; }
        }, 15000);
        assertEquals("Home Tapes", page.getAlbum().getName());
        assertEquals(2, page.getTracks().size());
        assertEquals("Garage Demo", page.getTracks().get(1).getName());

        page.getAdapter().playTrack(false, page.getTracks().get(1), 1);
        final IBeatPlayerService[] player = new IBeatPlayerService[1];
        BeatApp.getInstance().getPlayerService(new BeatApp.PlayerServiceListener() {
            @Override public void onConnected(IBeatPlayerService s) { player[0] = s; }
        });
        Object playing = TestApp.waitFor(new Callable<Object>() {
            @Override public Object call() throws Exception {
                return player[0] != null && player[0].getPlayContext() instanceof LocalAlbumPlayContext
                        && player[0].getCurrentPlayable() != null ? player[0].getCurrentPlayable().getPlayableId() : null;
            }
        }, 15000);
        assertEquals(902L, playing);
        player[0].clearPlayContext(); // the album ends with the test: its queue end would start autoplay radio in the next test
    }

    @Test
    public void unmatchedDeviceTrackRowsHideTheOptionButton() throws Exception {
        final AlbumInfoActivity page = Robolectric.buildActivity(AlbumInfoActivity.class, new Intent(BeatApp.getInstance(),
                AlbumInfoActivity.class).putExtra("album_id", "77").putExtra("is_local_album", true)).setup().get();
        View row = TestApp.waitFor(new Callable<View>() {
            @Override public View call() {
                return TestApp.find(page.getWindow().getDecorView(), v -> v instanceof TrackItemView && ((TrackItemView) v).track != null);
            }
        }, 15000);
        assertEquals(View.INVISIBLE, row.findViewById(R.id.circle_button).getVisibility());
    }

    @Test
    public void importAndMatchFindsCatalogueTrackByTitle() throws Exception {
        Robolectric.buildService(ImportAndMatchTrackService.class,
                new Intent(ImportAndMatchTrackService.ACTION_IMPORT_AND_MATCH)).create().startCommand(0, 1);
        final Object[] matched = new Object[1];
        List<TrackContent> tracks = TestApp.waitFor(new Callable<List<TrackContent>>() {
            @Override public List<TrackContent> call() {
                if (matched[0] instanceof List && !((List) matched[0]).isEmpty()) {
                    return (List<TrackContent>) matched[0];
                }
                TrackResolver.i(BeatApp.getInstance()).getMatchedTracks(0, 20, new BaseResolver.AlbumListWithTotalCountResultHandler() {
                    @Override public void onSuccess(Object result) { matched[0] = result; }
                    @Override public void onError(Throwable e) { matched[0] = e; }
                });
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    return null;
                }
                return null;
            }
        }, 20000);
        assertNotNull("no local track was matched: " + matched[0], tracks);
        assertEquals(1, tracks.size());
        assertEquals("000000000000000000000000005001", tracks.get(0).getId());
        assertEquals("901", tracks.get(0).getMediaId());
    }
}
