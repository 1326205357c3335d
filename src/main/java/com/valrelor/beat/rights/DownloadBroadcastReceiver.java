/*
 * Turns a DownloadManager completion broadcast into a start request for
 * ImportAndMatchTrackService, passing the finished download's id under "downloadId" with the
 * update-store-track action. Other actions and a null intent are ignored.
 */
package com.valrelor.beat.rights;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valrelor.beat.services.ImportAndMatchTrackService;

public class DownloadBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (null != intent) {
            String action = intent.getAction();
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                // A missing extra yields -1, and that value is still passed on to the service.
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                Intent serviceIntent = new Intent(context, ImportAndMatchTrackService.class);
                serviceIntent.putExtra("downloadId", downloadId);
                serviceIntent.setAction("com.valrelor.beat.local.store.ACTION_UPDATE_STORE_TRACK");
                context.startService(serviceIntent);
            }
        }
    }
}
