package com.valrelor.beat.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.Events;
import com.valrelor.beat.TestApp;
import com.valrelor.beat.api.model.ContinuousLog;
import com.valrelor.beat.api.services.LogCentreService;
import com.valrelor.beat.api.services.LogService;
import com.valrelor.beat.helpers.ContinuousLogHelper;
import com.valrelor.beat.provider.contents.ContinuousLogContent;
import com.valrelor.beat.provider.db.tables.ContinuousLogTable;
import com.valrelor.beat.provider.resolvers.PeriodicalUpdateResolver;
import com.valrelor.beat.provider.resolvers.UserResolver;

import de.greenrobot.event.EventBus;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** Event and play logs reach the API and the log centre; failed play logs are kept and resent. */
@RunWith(RobolectricTestRunner.class)
public class ServerLoggingTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestApp.useStandInServer();
    }

    private static int storedPlayLogs() {
        Cursor c = ContinuousLogTable.i().getDB(false).rawQuery("SELECT * FROM continuous_log", null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void logsAreSentAndStoredPlayLogsResent() throws Exception {
        SignedIn.as("mina@example.com", "secret1");
        BeatApp app = BeatApp.getInstance();
        // the app listens for play starts and ends to send its discrete play logs
        assertTrue(EventBus.getDefault().hasSubscriberForEvent(Events.OnContinuousLoggingEvent.class));

        Map<String, Object> params = new HashMap<>();
        params.put("channel_id", 7);
        assertTrue(new LogService(app).logEvent("alarm", "ring", params).get(10, TimeUnit.SECONDS));
        assertTrue(new LogService(app).logCTAFeedback("cta-3", "click-ok").get(10, TimeUnit.SECONDS));

        Map<String, Object> sent = new LogCentreService(app).sendDiscretePlayLog(
                UserResolver.i(app).getCurrentUser(), System.currentTimeMillis(), "SONG").get(10, TimeUnit.SECONDS);
        assertTrue(ContinuousLogHelper.isRequestSuccess(sent));
        assertFalse(ContinuousLogHelper.isRequestSuccess(Collections.<String, Object>singletonMap("code", 503)));
        assertFalse(ContinuousLogHelper.isRequestSuccess(null));

        // a play log that failed earlier is stored as the helper stores it, then resent and dropped
        ContinuousLog failed = new ContinuousLog();
        failed.setRetryCount(1);
        failed.setCreatedAt(System.currentTimeMillis() - 60000);
        failed.setLogContext("AD");
        android.content.ContentValues row = new ContinuousLogContent(failed).getContentValues();
        row.remove("cont_log_id");
        ContinuousLogTable.i().getDB(true).insert("continuous_log", null, row);
        assertEquals(1, storedPlayLogs());
        new PeriodicalUpdateResolver.ContinuousLogReSenderUpdater().runOnce();
        assertTrue("the stored play log was not resent", TestApp.waitFor(new Callable<Boolean>() {
            @Override public Boolean call() { return storedPlayLogs() == 0; }
        }, 10000));
    }
}
