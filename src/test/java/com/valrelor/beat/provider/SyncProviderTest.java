package com.valrelor.beat.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.TestApp;
import com.valrelor.beat.net.SignedIn;
import com.valrelor.beat.provider.contents.MixContent;
import com.valrelor.beat.provider.db.BeatDatabase;
import com.valrelor.beat.provider.resolvers.MixResolver;
import com.valrelor.beat.provider.resolvers.SyncResolver;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** A full sync drops the local tables and imports/matches local music (none on this device). */
@RunWith(RobolectricTestRunner.class)
public class SyncProviderTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestApp.useStandInServer();
    }

    @Test
    public void fullSyncWithoutLocalMusicEndsFailedButComplete() throws Exception {
        SignedIn.as("tae@example.com", "secret4");
        Context context = RuntimeEnvironment.getApplication();
        MixContent draft = new MixContent(new ContentValues());
        draft.setName("Synced set");
        Await created = new Await();
        MixResolver.i(context).createMix(draft, created);
        String mixId = created.<MixContent>get().getId();

        // the device's media store holds no tracks here: the import stage fails, the rest is skipped,
        // the progress still ends complete and the caller still hears back
        final int[] progress = new int[2];
        SQLiteDatabase before = BeatDatabase.getInstance().getWritableDatabase();
        Await synced = new Await();
        SyncResolver.create(context).syncAll(0, new SyncResolver.SyncProgressHandler() {
            @Override public void progress(int current, int total) {
                progress[0] = current;
                progress[1] = total;
            }
        }, synced);
        synced.get();
        assertFalse(BeatApp.getInstance().getSharedPreferences("sync", Context.MODE_MULTI_PROCESS).getBoolean("last_sync_success", true));
        assertEquals(10, progress[1]);
        assertEquals(progress[1], progress[0]);
        assertFalse("the dropped database is still open", before.isOpen());

        // the local tables were dropped; the mix list then comes from the server
        Await mine = new Await();
        MixResolver.i(context).getMyMixes(false, false, mine);
        boolean found = false;
        for (MixContent m : mine.<List<MixContent>>get()) {
            found |= mixId.equals(m.getId());
        }
        assertTrue(found);

        Await periodic = new Await();
        SyncResolver.create(context).syncPeriodic(0, periodic);
        assertTrue("the periodic sync passed without local music", periodic.failure() != null);
    }
}
