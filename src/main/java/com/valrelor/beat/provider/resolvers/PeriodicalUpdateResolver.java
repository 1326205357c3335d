/*
 * Runs background polling loops that fetch counts or resend stored play logs at fixed intervals.
 * Each Updater owns one low-priority thread that calls runOnce, sleeps for getInterval
 * milliseconds and repeats until its last handler unregisters. Registering a handler starts the
 * thread when none is running. notifyUpdate drops null or repeated values and passes each change
 * to every registered handler through the updater's Handler. The singleton creates the news and
 * friends-listening updaters idle, and starts the log resender at once with a no-op handler.
 */
package com.valrelor.beat.provider.resolvers;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.util.Log;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.api.services.LogCentreService;
import com.valrelor.beat.api.services.NewsService;
import com.valrelor.beat.concurrent.CompleteCallable;
import com.valrelor.beat.helpers.ContinuousLogHelper;
import com.valrelor.beat.provider.contents.ContinuousLogContent;
import com.valrelor.beat.provider.contents.UserContent;
import com.valrelor.beat.provider.db.tables.ContinuousLogTable;
import com.valrelor.beat.utils.NetworkUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

public final class PeriodicalUpdateResolver extends BaseResolver {

    /**
     * Polls the unread news count every minute, blocking the loop thread on the service future.
     */
    public static final class NewsUpdater extends Updater {
        public int lastCount;
        private final NewsService service = new NewsService(BeatApp.getInstance());

        @Override
        public final void runOnce() throws InterruptedException  {
            try {
                // An interrupt while waiting here raises InterruptedException, which ends the loop
                // in run.
                Integer count = service.getUnreadNewsCount().get();
                // A null count is dropped, so lastCount keeps the last real value. lastCount is
                // updated before the value is passed to notifyUpdate.
                if (count != null) {
                    lastCount = count;
                    notifyUpdate(count);
                }
            } catch (ExecutionException e) {
                // Network errors are dropped so the next poll just retries; other causes are
                // printed.
                if (!NetworkUtil.isNetworkError(e)) e.getCause().printStackTrace();
            }
        }

        @Override
        public final long getInterval() {
            // Milliseconds, counted from the end of one runOnce, so the period is the request time
            // plus one minute.
            return 60000L;
        }

        @Override
        public final synchronized void registerHandler(AlbumListWithTotalCountResultHandler handler) {
            super.registerHandler(handler);
            if (handler != null) {
                // This Handler binds to the calling thread's Looper, so the caller needs one; the
                // posted notifyUpdate reaches handlers only if lastCount differs from prevCount.
                android.os.Handler h = new android.os.Handler();
                final NewsUpdater updater = this;
                h.post(new Runnable() { public final void run() { updater.notifyUpdate(updater.lastCount); } });
            }
        }

        public final int getLastCount() {
            return lastCount;
        }
    }

    /**
     * Requests the friends-listening count every 10 seconds without waiting; the count comes back
     * through the callback.
     */
    public static final class FriendsListeningUpdater extends Updater {
        public int lastCount;

        @Override
        public final void runOnce() throws InterruptedException  {
            final FriendsListeningUpdater            updater = this;
            final AlbumListWithTotalCountResultHandler handle  = new AlbumListWithTotalCountResultHandler() {
                @Override public final void onSuccess(Object o) {
                    Integer count = (Integer) o;
                    // A count of -1 is skipped; otherwise the assignment stores the count in
                    // lastCount and passes it on.
                    if (count != -1) updater.notifyUpdate(updater.lastCount = count);
                }

                @Override public final void onError(Throwable e) {
                    Log.e("beat.periodic", "PlayTrackResolver#getFriendsListeningCount()", e);
                }
            };
            PlayTrackResolver.i(BeatApp.getInstance()).getFriendsListeningCount(handle);
        }

        @Override
        public final long getInterval() {
            return 10000;
        }
    }

    abstract static class Updater implements Runnable {
        final List<AlbumListWithTotalCountResultHandler> handlers = new ArrayList<AlbumListWithTotalCountResultHandler>();
        /**
         * Bound to the Looper of the thread that constructs the updater; every delivery from
         * notifyUpdate runs there.
         */
        private final Handler mainHandler = new Handler();

        protected Updater() {}

        /**
         * Starts at 0, so a first count of 0 is not delivered by notifyUpdate, only by the replay
         * in registerHandler.
         */
        private Integer prevCount = 0;

        public abstract long getInterval();

        public abstract void runOnce() throws InterruptedException;

        final synchronized void notifyUpdate(final Integer count) {
            // For example, with prevCount 0, a count of 3 is posted and stored; a second 3 posts
            // nothing.
            if (count != null && !prevCount.equals(count)) {
                prevCount = count;
                final Updater updater = this;
                mainHandler.post(new Runnable() {
                    public final void run() {
                        for (final AlbumListWithTotalCountResultHandler handler : updater.handlers)
                            handler.onSuccess(count);
                    }
                });
            }
        }

        // Regulator & Lifecycle
        private final AtomicBoolean stop  = new AtomicBoolean(false);
        /**
         * The live loop thread; run exits once this field stops pointing at it.
         */
        private volatile     Thread thread;

        public synchronized void registerHandler(AlbumListWithTotalCountResultHandler handler) {
            // A handler already present, by equals, is neither added nor replayed again, but the
            // thread check below still runs.
            if (!handlers.contains(handler)) {
                handlers.add(handler);
                handler.onSuccess(prevCount);
            }

            // Starts a thread when none is running or the current one is stopping. stop is reset
            // so that a loop stopped earlier can run again.
            if (thread == null || stop.get()) {
                stop.set(false);

                // An older thread that is still winding down exits at its next check, since thread
                // now names the new one.
                thread = new Thread(this);
                thread.setPriority(Thread.MIN_PRIORITY);
                thread.setName("Periodic updater");
                thread.start();
            }
        }

        public final synchronized void unregisterHandler(AlbumListWithTotalCountResultHandler handler) {
            handlers.remove(handler);
            // The interrupt wakes the thread from its sleep or from a blocking get, so it ends
            // without waiting out the interval.
            if (handlers.size() == 0 && thread != null) {
                stop.set(true);
                thread.interrupt();
            }
        }

        @Override
        public void run() {
            while (!stop.get() && thread == Thread.currentThread()) {
                try {
                    runOnce();
                } catch (InterruptedException ie) {
                    break;
                } catch (Throwable t) {
                    Log.e("beat.periodic", this.getClass() + " runOnce() failed", t);
                }
                try { Thread.sleep(getInterval()); } catch (InterruptedException ie) { break; }
            }
            synchronized (this) {
                // Clears the field only if this thread still owns it, so a newer thread keeps its
                // reference.
                if (thread == Thread.currentThread()) thread = null;
            }
        }

    }

    /**
     * Grab log from sqllite and resend until all is completed
     */
    public static final class ContinuousLogReSenderUpdater extends Updater {

        private LogCentreService logCentreService;
        private UserContent me;

        public ContinuousLogReSenderUpdater() {
            this.logCentreService = new LogCentreService(BeatApp.getInstance());
            // May be null before a user is current; runOnce looks it up again on each pass while
            // it is null.
            this.me = UserResolver.i(BeatApp.getInstance()).getCurrentUser();
        }

        @Override
        public final void runOnce() throws InterruptedException {
            if (me == null) {
                me = UserResolver.i(BeatApp.getInstance()).getCurrentUser();
            }
            SQLiteDatabase db = ContinuousLogTable.i().getDB(false);
            String sql = String.format("SELECT * FROM %s", "continuous_log");
            Cursor c = db.rawQuery(sql, null);
            List<ContinuousLogContent> contents = ContinuousLogTable.cursorToLogList(c);
            c.close();
            for (final ContinuousLogContent logContent : contents) {
                if (logContent != null) {
                    // Each row is resent on its own; the callback deletes it or counts one more
                    // retry.
                    BeatApp.getInstance().then(logCentreService.resendDiscretePlayLog(me, logContent), new CompleteCallable() {
                        @Override
                        public void onComplete(Object o, Throwable throwable) {
                            Map map = (Map) o;
                            // Rows already at their retry limit are deleted whatever this reply
                            // says.
                            if (logContent.isMaxRetied()) {
                                ContinuousLogTable.i().delete(logContent);
                            } else {
                                boolean success = ContinuousLogHelper.isRequestSuccess(map);
                                if (success) {
                                    ContinuousLogTable.i().delete(logContent);
                                } else {
                                    logContent.setRetryCount(logContent.getRetryCount() + 1);
                                    // update returns the number of changed rows, so 0 means no row
                                    // had this cont_log_id.
                                    if (ContinuousLogTable.i().getDB(true).update("continuous_log",
                                            logContent.getContentValues(),
                                            "cont_log_id = " + logContent.getId(), null) <= 0) {
                                        Log.e("ContinuousLogTable", "Error on update log");
                                    }
                                }
                            }
                        }
                    });
                }
            }
        }

        @Override
        public final long getInterval() {
            return 600000L;
        }
    }

    public NewsUpdater newsUpdater;
    public FriendsListeningUpdater friendsListeningUpdater;

    public static PeriodicalUpdateResolver getInstance() {
        if (null == instance) instance = new PeriodicalUpdateResolver();
        return instance;
    }

    private static PeriodicalUpdateResolver instance = null;

    private PeriodicalUpdateResolver() {
        this.newsUpdater = new NewsUpdater();
        this.friendsListeningUpdater = new FriendsListeningUpdater();
        // The no-op handler starts this thread now; no reference to the updater is kept, so it is
        // never unregistered.
        new ContinuousLogReSenderUpdater().registerHandler(new AlbumListWithTotalCountResultHandler() {
            @Override public final void onSuccess(Object o) {}

            @Override public final void onError(Throwable e) {}
        });
    }

    public final NewsUpdater getNewsUpdater() {
        return newsUpdater;
    }
}
