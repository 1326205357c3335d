package com.valrelor.beat.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;

import com.valrelor.beat.TestApp;
import com.valrelor.beat.net.SignedIn;
import com.valrelor.beat.provider.contents.MixContent;
import com.valrelor.beat.provider.contents.MixTrackContent;
import com.valrelor.beat.provider.resolvers.MixResolver;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/** A mix is created, filled, favorited, listed and deleted through MixResolver/MixProvider. */
@RunWith(RobolectricTestRunner.class)
public class MixProviderTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestApp.useStandInServer();
    }

    @Test
    public void createFillFavoriteListDelete() throws Exception {
        SignedIn.as("mina@example.com", "secret1");
        Context context = RuntimeEnvironment.getApplication();
        MixResolver mixes = MixResolver.i(context);

        // a new mix as MixSettingActivity builds it: content values without an id
        MixContent draft = new MixContent(new ContentValues());
        draft.setName("Rainy commute");
        Await created = new Await();
        mixes.createMix(draft, created);
        MixContent mix = created.get();
        assertNotNull(mix.getId());
        assertEquals("Rainy commute", mix.getName());

        Await added = new Await();
        mixes.addTracks(mix.getId(), Arrays.asList("000000000000000000000000005001", "000000000000000000000000005002", "000000000000000000000000005003"), added);
        added.get();
        assertEquals(3, added.count);

        Await removed = new Await();
        mixes.removeTracks(mix.getId(), Arrays.asList("000000000000000000000000005002"), removed);
        List<MixTrackContent> left = removed.get();
        assertEquals(1, removed.count);
        assertEquals(2, left.size());

        Await favorite = new Await();
        mixes.toggleFavorite(mix.getId(), favorite);
        assertEquals(Boolean.TRUE, favorite.get());

        Await fresh = new Await();
        mixes.getMix(mix.getId(), true, fresh);
        MixContent reloaded = fresh.get();
        assertEquals(2, reloaded.getTracksCount());

        // the local list holds the new mix; a server refresh here would still be rewriting the rows during the delete
        Await mine = new Await();
        mixes.getMyMixes(false, false, mine);
        assertTrue(idsOf(mine.<List<MixContent>>get()).contains(mix.getId()));

        Await deleted = new Await();
        mixes.deleteMix(mix.getId(), false, deleted);
        deleted.get();
        Await after = new Await();
        mixes.getMyMixes(false, true, after);
        assertFalse(idsOf(after.<List<MixContent>>get()).contains(mix.getId()));
    }

    private static List<String> idsOf(List<MixContent> list) {
        List<String> ids = new java.util.ArrayList<>();
        for (MixContent m : list) {
            ids.add(m.getId());
        }
        return ids;
    }
}
