/*
 * A started service that polls DownloadManager every 300 ms for a set of download ids and posts
 * each one's state on EventBus. onStartCommand replaces the watched ids and their stored records
 * under the handler's lock, then posts MSG_GO. UpdateHandler, running on a background
 * HandlerThread, queries the ids, turns each row into a DownloadRecord and posts status events. It
 * drops ids that succeeded, failed, vanished or had no stored record. For failed or vanished
 * downloads it also deletes the stored record, marks the track gone and posts an error
 * notification. When no ids remain the handler stops the service, and onDestroy quits the thread.
 */
package com.valrelor.beat.rights;

import android.app.DownloadManager;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.valrelor.beat.Events;
import com.valrelor.beat.R;
import com.valrelor.beat.provider.resolvers.TrackResolver;
import com.valrelor.beat.rights.model.StoredTrack;
import com.valrelor.beat.utils.BeatUtil;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Map;

public class TrackDownloadNotifier extends Service {
    private NotificationManager notificationManager;
    private DownloadManager downloadManager;
    private LocalTrackStorageManager localTrackStorageManager;
    /**
     * Shrinks as downloads settle; it is replaced in onStartCommand under the handler's monitor
     * and changed on the handler thread.
     */
    private long[] watchingIds;
    private UpdateHandler handler;
    private Looper looper;
    private HandlerThread handlerThread;
    /**
     * Maps each watched download id to its stored record; the value is null when no record was
     * found for that id.
     */
    private Map<Long, StoredTrack> storedTrackMap;
    /**
     * Shared by the poll notification and every error notification; handleDownloadError overwrites
     * its title and text each time.
     */
    private NotificationCompat.Builder notiBuilder;

    /**
     * Copies every other id into a new array one shorter, so removing 7 from [5, 7, 9] gives [5,
     * 9]; the id must be present.
     */
    private void removeWatchingId(long id) {
        long[] newWatchingIds = new long[watchingIds.length - 1];
        boolean found = false;
        int d = 0;
        for (long watchingId : watchingIds) {
            if (watchingId != id) {
                newWatchingIds[d++] = watchingId;
            } else {
                found = true;
            }
        }

        if (found) {
            watchingIds = newWatchingIds;
        } else {
            throw new IllegalArgumentException("watchId not found: " + id);
        }
    }

    /**
     * The extra key must match the one onStartCommand looks for, or the service treats the start
     * as an OS restart and exits.
     */
    public static Intent createIntent(Context context, long[] ids) {
        Intent intent = new Intent(context, TrackDownloadNotifier.class);
        intent.putExtra("downloadIds", ids);
        return intent;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    @Override
    public void onCreate() {
        notificationManager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
        downloadManager = (DownloadManager) getSystemService(Service.DOWNLOAD_SERVICE);
        localTrackStorageManager = LocalTrackStorageManager.getInstance();
        // A dedicated thread keeps the DownloadManager queries and EventBus posts off the main
        // thread.
        handlerThread = new HandlerThread("TrackDownloadNotifier");
        handlerThread.start();
        looper = handlerThread.getLooper();
        handler = new UpdateHandler(looper);

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setContentTitle(getString(R.string.download_desc))
            .setContentText(getString(R.string.download_desc))
            .setSmallIcon(R.drawable.icon_logo);
        if(BeatUtil.isLollipopCompatibility()) {
            builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        }

        notiBuilder = builder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int result;

        // A new intent replaces the watched list rather than adding to it; for example, watching
        // [1, 2] and then receiving [3] leaves only 3 watched.
        if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey("downloadIds")) {
            final long[] newIds = intent.getExtras().getLongArray("downloadIds");

            // Replaced under the handler's lock, so a poll running on the handler thread keeps one
            // consistent state.
            synchronized (handler) {
                watchingIds = new long[newIds.length];
                System.arraycopy(newIds, 0, watchingIds, 0, watchingIds.length);
                storedTrackMap = new HashMap<>();
                for (Long downloadId : newIds) {
                    final StoredTrack track = localTrackStorageManager.findByDownloadId(downloadId);
                    storedTrackMap.put(downloadId, track);
                }
            }

            handler.obtainMessage(UpdateHandler.MSG_GO).sendToTarget();
            // Sticky, so a restart by the system arrives with a null intent, takes the else branch
            // and stops the service.
            result = START_STICKY;
        } else {
            // is trying to restart by os? -> finish
            handler.obtainMessage(UpdateHandler.MSG_EXIT).sendToTarget();
            result = START_NOT_STICKY;
        }

        return result;
    }

    @Override
    public void onDestroy() {
        if (handlerThread != null) {
            handlerThread.quit();
        }
        stopForeground(false);
    }

    /**
     * download is null when DownloadManager has no row for the id. The notification id is 1000
     * plus the download id, so download 42 uses 1042, separate from the id 1 used by MSG_NOTIFY
     * and from other failed downloads.
     */
    private void handleDownloadError(long id, StoredTrack storedTrack, DownloadRecord download) {
        // event status 1: failed
        EventBus.getDefault().post(new Events.TrackDownloadStatusEvent(id, storedTrack, download, 1));
        final int notificationId = (int) (1000 + id);

        if(storedTrack != null) {
            localTrackStorageManager.delete(storedTrack);
            TrackResolver trackResolver = TrackResolver.create(getApplicationContext());
            trackResolver.setLocalTrackGone(Long.toString(storedTrack.mediaId), null);
        }

        notiBuilder.setContentTitle(getString(R.string.download_error_unknown_simple));
        notiBuilder.setContentText(storedTrack.trackName);
        notificationManager.notify(notificationId, notiBuilder.build());
    }

    /**
     * A snapshot of one DownloadManager cursor row; the byte counts are public for event
     * subscribers.
     */
    public static final class DownloadRecord {
        final long id;
        final String title;
        final int status;
        private final int reason;
        public final long downloadBytes;
        public final long totalBytes;

        private DownloadRecord(long id, String title, int status, int reason, long downloadBytes, long totalBytes) {
            this.id = id;
            this.title = title;
            this.status = status;
            this.reason = reason;
            this.downloadBytes = downloadBytes;
            this.totalBytes = totalBytes;
        }

        @Override
        public String toString() {
            return "DownloadRecord{" +
                    "id=" + id +
                    ", title='" + title + '\'' +
                    ", status=" + status +
                    ", reason=" + reason +
                    ", downloadBytes=" + downloadBytes +
                    ", totalBytes=" + totalBytes +
                    '}';
        }
    }

    /**
     * handleMessage is synchronized on this handler, the same monitor onStartCommand takes, so a
     * poll never sees half-replaced state.
     */
    final class UpdateHandler extends Handler {
        public static final int MSG_GO = 2;
        public static final int MSG_NOTIFY = 3;
        public static final int MSG_EXIT = 153;
        private Map<Long, DownloadRecord> map = new HashMap<>();
        /**
         * -1 marks that the column indexes are not yet resolved; they are read from the first
         * cursor and reused on every later poll.
         */
        private int colID = -1;
        private int colTitle;
        private int colStatus;
        private int colReason;
        private int colTotals;
        private int colDownloads;
        private static final int MSG_UPDATE_NOTI = 1;

        public UpdateHandler(Looper looper) {
            super(looper);
        }

        public final synchronized void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_NOTIFY:
                    notificationManager.notify(1, notiBuilder.build());
                    break;
                case MSG_UPDATE_NOTI:
                    break;
                case MSG_EXIT:
                    stopSelf();
                    break;
                case MSG_GO:
                    // An empty list, for example from an intent with no ids, stops the service at
                    // once.
                    if (watchingIds.length == 0) {
                        Log.e("beat.rights.notifier", "watchingIds is empty");
                        this.obtainMessage(MSG_EXIT).sendToTarget();
                        break;
                    }

                    final DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(watchingIds);
                    final Cursor c = downloadManager.query(query);

                    if (c == null) {
                        Log.e("beat.rights.notifier", "cursor is null");
                        this.obtainMessage(MSG_EXIT).sendToTarget();
                        break;
                    }

                    if (colID == -1) {
                        colID = c.getColumnIndexOrThrow(DownloadManager.COLUMN_ID);
                        colTitle = c.getColumnIndexOrThrow(DownloadManager.COLUMN_TITLE);
                        colStatus = c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS);
                        colReason = c.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON);
                        colTotals = c.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                        colDownloads = c.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                    }

                    // Rebuilt on every poll, so an id with no entry means DownloadManager no
                    // longer has that download.
                    map.clear();

                    try {
                        if (c.moveToFirst()) {
                            do {
                                DownloadRecord download = new DownloadRecord(
                                        c.getLong(colID),
                                        c.getString(colTitle),
                                        c.getInt(colStatus),
                                        c.getInt(colReason),
                                        c.getLong(colDownloads),
                                        c.getLong(colTotals));
                                map.put(download.id, download);
                            } while (c.moveToNext());
                        }
                    } finally {
                        if (c != null) c.close();
                    }

                    // Iterates backwards because removeWatchingId shifts only the elements after
                    // the removed one; with [1, 2, 3], removing 3 at i = 2 leaves indexes 1 and 0
                    // valid.
                    for (int i = watchingIds.length - 1; i >= 0; i--) {
                        final long id = watchingIds[i];
                        final StoredTrack storedTrack = storedTrackMap.get(id);
                        // Ids with no stored record are dropped without any event or notification.
                        if (storedTrack == null) {
                            removeWatchingId(id);
                            continue;
                        }

                        final DownloadRecord download = map.get(id);
                        if (download == null) {
                            handleDownloadError(id, storedTrack, null);
                            removeWatchingId(id);
                        } else {
                            // The DownloadManager title becomes the track name, which
                            // handleDownloadError uses as the notification text.
                            storedTrack.trackName = download.title;
                            if (download.status == DownloadManager.STATUS_SUCCESSFUL) {
                                // event status 0: successful
                                EventBus.getDefault().post(new Events.TrackDownloadStatusEvent(id, storedTrack, download, 0));
                                removeWatchingId(id);
                            } else if (download.status == DownloadManager.STATUS_FAILED) {
                                handleDownloadError(id, storedTrack, download);
                                removeWatchingId(id);
                            } else {
                                // event status 2: running, 3: pending, 4: paused, -1: other
                                int s = -1;
                                switch (download.status) {
                                    case DownloadManager.STATUS_RUNNING:
                                        s = 2;
                                        break;
                                    case DownloadManager.STATUS_PAUSED:
                                        s = 4;
                                        break;
                                    case DownloadManager.STATUS_PENDING:
                                        s = 3;
                                        break;
                                }

                                EventBus.getDefault().post(new Events.TrackDownloadStatusEvent(id, storedTrack, download, s));
                            }
                        }
                    }

                    // Polls again after 300 ms while anything is still watched; otherwise MSG_EXIT
                    // calls stopSelf.
                    if (watchingIds.length != 0) {
                        sendMessageDelayed(obtainMessage(MSG_GO), 300);
                    } else {
                        sendMessage(obtainMessage(TrackDownloadNotifier.UpdateHandler.MSG_EXIT));
                    }

                    break;
                default:
                    Log.e("beat.rights.notifier", "received unknown message: " + msg.what + " ignored.");
                    break;
            }
        }
    }
}
