package com.valrelor.beat.services;

import android.app.DownloadManager;
import android.app.IntentService;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

import com.valrelor.beat.provider.providers.SyncProvider;
import com.valrelor.beat.rights.LocalTrackStorageManager;
import com.valrelor.beat.rights.model.StoredTrack;

/**
 * Background work on local tracks:
 * ACTION_UPDATE_STORE_TRACK ("downloadId") takes a finished download into the local track store
 * (status 1, its path and its media-store id); a failed one is dropped.
 * ACTION_IMPORT_AND_MATCH imports the device's tracks and matches them to the catalogue.
 */
public class ImportAndMatchTrackService extends IntentService {
    private static final String TAG = "beat.local.store";
    public static final String ACTION_UPDATE_STORE_TRACK = "com.valrelor.beat.local.store.ACTION_UPDATE_STORE_TRACK";
    public static final String ACTION_IMPORT_AND_MATCH = "com.valrelor.beat.local.store.ACTION_IMPORT_AND_MATCH";

    public ImportAndMatchTrackService() {
        super("ImportAndMatchTrackService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        if (ACTION_UPDATE_STORE_TRACK.equals(intent.getAction())) {
            updateStoredTrack(intent.getLongExtra("downloadId", -1));
        } else if (ACTION_IMPORT_AND_MATCH.equals(intent.getAction())) {
            boolean result = SyncProvider.i(this).syncPeriodic(0);
            Log.i(TAG, "import and match local tracks: " + result);
        }
    }

    private void updateStoredTrack(long downloadId) {
        final LocalTrackStorageManager manager = LocalTrackStorageManager.getInstance();
        final StoredTrack storedTrack = manager.findByDownloadId(downloadId);
        if (downloadId == -1 || storedTrack == null) {
            return;
        }
        DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(downloadId));
        if (cursor == null) {
            return;
        }
        int status;
        String localUri;
        try {
            if (!cursor.moveToFirst()) {
                // The download is gone (cancelled by the user).
                manager.delete(storedTrack);
                return;
            }
            status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            localUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
        } finally {
            cursor.close();
        }

        if (status == DownloadManager.STATUS_FAILED) {
            Log.w(TAG, "download failed: " + storedTrack);
            manager.delete(storedTrack);
        } else if (status == DownloadManager.STATUS_SUCCESSFUL && localUri != null) {
            storedTrack.localPath = Uri.parse(localUri).getPath();
            storedTrack.status = 1;
            manager.saveStoredTrack(storedTrack);
            // The media scanner gives the file its media-store id, under which it plays as a
            // local track.
            MediaScannerConnection.scanFile(getApplicationContext(), new String[]{storedTrack.localPath}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            if (uri != null) {
                                storedTrack.mediaId = ContentUris.parseId(uri);
                                manager.saveStoredTrack(storedTrack);
                            }
                        }
                    });
        }
        // Pending or running downloads stay in status 0 until their completion broadcast.
    }
}
