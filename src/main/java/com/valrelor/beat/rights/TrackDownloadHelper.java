/*
 * Queues track downloads with the Android DownloadManager and records each queued download in
 * local storage so that TrackDownloadNotifier can watch it. An instance first checks connectivity
 * and the Wi-Fi-only preference, showing dialogs on the main thread when needed. It then resolves
 * its track ids to track contents and calls the static requestDownload for each one. That static
 * path reconciles any existing stored record with DownloadManager and the file on disk, builds an
 * authenticated request, enqueues it and saves a new stored record with status 0. The download ids
 * collected this way go to TrackDownloadNotifier in one service intent.
 */
package com.valrelor.beat.rights;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.BeatSecurity;
import com.valrelor.beat.BeatSecurityFactory;
import com.valrelor.beat.R;
import com.valrelor.beat.api.services.session.IAuthProvider;
import com.valrelor.beat.preference.BeatPreference;
import com.valrelor.beat.provider.contents.TrackContent;
import com.valrelor.beat.provider.contents.UserContent;
import com.valrelor.beat.provider.resolvers.BaseResolver;
import com.valrelor.beat.provider.resolvers.TrackResolver;
import com.valrelor.beat.rights.model.StoredTrack;
import com.valrelor.beat.services.impl.RemotePlayableTrack;
import com.valrelor.beat.utils.BeatUtil;
import com.valrelor.beat.utils.NetworkUtil;
import com.valrelor.beat.widgets.BeatAlertDialog;
import com.valrelor.beat.widgets.BeatToastDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class TrackDownloadHelper {
    final Context context;
    /**
     * Sets the order in which downloads are requested; resolved contents are matched against these
     * ids one by one.
     */
    final List<String> trackIds;
    /**
     * Bound to the main looper so the dialogs built in requestDownload are shown on the UI thread
     * even when that method is called from another thread.
     */
    private final Handler mainHandler;
    final IAuthProvider authProvider;
    final UserContent user;

    /**
     * Wraps the single id in a mutable ArrayList so both constructors store the same kind of list.
     */
    public TrackDownloadHelper(Context context, String trackId, IAuthProvider authProvider, UserContent user) {
        this(context, new ArrayList<>(Collections.singletonList(trackId)), authProvider, user);
    }

    /**
     * The list is stored as given; a null list makes requestDownloadImpl return without doing
     * anything.
     */
    public TrackDownloadHelper(Context context, List<String> trackIds, IAuthProvider authProvider, UserContent user) {
        this.context = context;
        this.trackIds = trackIds;
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.authProvider = authProvider;
        this.user = user;
    }

    /**
     * Ends one of three ways: with no network it only shows an alert; with the Wi-Fi-only
     * preference on while off Wi-Fi it asks first; otherwise it proceeds at once. In both dialog
     * cases nothing is queued unless the user confirms.
     */
    public final void requestDownload() {
        if(!NetworkUtil.isConnected()) {
            final AlertDialog.Builder builder =
                new AlertDialog.Builder(context)
                .setIcon(R.drawable.icon_logo)
                .setTitle(context.getString(R.string.common_alert_title))
                .setMessage(context.getString(R.string.download_error_no_network));

            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    builder.show();
                }
            });
        } else if(BeatPreference.isDownloadWiFiOnly(context) && !NetworkUtil.isWiFi()) {
            final BeatAlertDialog.Builder builder = new BeatAlertDialog.Builder(context);
            builder.setTitle(R.string.download_pref_wifi_title);
            builder.setMessage(R.string.download_pref_wifi_message);
            builder.setNeutralButton(R.string.download_pref_wifi_button_download, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The preference is cleared before requestDownloadImpl runs, so createRequest,
                    // which reads the same preference, allows mobile networks for these requests.
                    BeatPreference.setDownloadWifiOnly(context, false);
                    requestDownloadImpl();
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    builder.create().show();
                }
            });
        } else {
            requestDownloadImpl();
        }
    }

    /**
     * A null id list returns silently, but a null authProvider throws; the token is fetched again
     * for every track inside the callback.
     */
    void requestDownloadImpl() {
        if(trackIds == null) {
            return;
        }

        if(authProvider == null) {
            throw new IllegalArgumentException("authProvider == null");
        }

        TrackResolver trackResolver = TrackResolver.create(BeatApp.getInstance());
        trackResolver.getTracks(trackIds, new BaseResolver.AlbumListWithTotalCountResultHandler() {
            @Override
            public void onSuccess(Object trackContents) {
                List<TrackContent> contents = (List<TrackContent>) trackContents;
                List<Long> dlIds = new ArrayList<>();
                // Walks the requested ids rather than the returned contents, so downloads follow
                // the trackIds order and ids the resolver did not return are skipped; the lookup
                // is a linear scan per id.
                for(String trackId : trackIds) {
                    TrackContent content = null;
                    for(TrackContent t : contents) {
                        if(t.getId().equals(trackId)) {
                            content = t;
                            break;
                        }
                    }
                    if(content != null) {
                        long dlId = -1;
                        try {
                            // Passes false for startTrackDownloadNotifier because all ids are sent
                            // together in one intent below, and true so the request carries the
                            // availability-override header.
                            dlId = requestDownload(context, new RemotePlayableTrack(content), authProvider.getToken(), user, false, true);
                        } catch (LocalDatabaseRefreshNeedException e) {
                            BeatToastDialog.showError(R.string.download_error_already_exists);
                            final TrackResolver trackResolver = TrackResolver.create(context);
                            trackResolver.setTrackDownloaded(trackId, Long.toString(e.existStored.mediaId), null);
                        }
                        // -1 is the failure result of requestDownload, so only real download ids
                        // are collected.
                        if(dlId != -1) {
                            dlIds.add(dlId);
                        }
                    }
                }

                // Unboxed into a long[] because TrackDownloadNotifier.createIntent takes a
                // primitive array; for example, 3 ids with 1 already present and 2 queued give an
                // array of length 2.
                long[] dlIdsArray = new long[dlIds.size()];
                for(int i=0; i<dlIdsArray.length; i++) {
                    dlIdsArray[i] = dlIds.get(i);
                }
                // When nothing was queued an error toast is shown and the notifier service is not
                // started.
                if(dlIdsArray.length == 0) {
                BeatToastDialog.showError(R.string.download_error_nothing);
                } else {
                    Intent intent = TrackDownloadNotifier.createIntent(context, dlIdsArray);
                    context.startService(intent);
                }
            }

            @Override
            public void onError(Throwable e) {
                // Resolver failures are only logged; the user gets no message.
                Log.e("TrackDownloadHelper", "Error on TrackResolver#getTracks()", e);
            }
        });
    }

    /**
     * Builds a request that saves to <download folder>/<artist>/<album>/<title>.mp3, with each
     * segment passed through getSafeName; for example, artist "AC/DC", album "Live: 1991" and
     * title "Intro." give folder/ACDC/Live 1991/Intro.mp3.
     */
    private static DownloadManager.Request createRequest(final Context context, RemotePlayableTrack content, String authToken, boolean ignoreTrackAvailability) {
        DownloadManager.Request req = new DownloadManager.Request(Uri.parse(content.getAudioUrl()));
        req.allowScanningByMediaScanner();

        req.setTitle(content.getTitle());
        req.setDescription(context.getString(R.string.download_desc));
        req.setVisibleInDownloadsUi(true);
        req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);

        String filename = String.format(
                "%s%c%s.mp3",
                getSafeName(content.getAlbum()),
                File.separatorChar,
                getSafeName(content.getTitle()));
        String folder = BeatPreference.getDownloadPath(BeatApp.getInstance());
        File destinationFile = new File(folder + File.separator + getSafeName(String.valueOf(content.getArtist())), filename);
        // Creates the artist and album directories before DownloadManager writes into them.
        if(!destinationFile.getParentFile().exists()) {
            destinationFile.getParentFile().mkdirs();
        }
        req.setDestinationUri(Uri.fromFile(destinationFile));

        // The allowed network types follow the preference at the moment the request is built.
        if(BeatPreference.isDownloadWiFiOnly(context)) {
            req.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
        } else {
            req.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
        }
        // Sends the caller's token as a bearer credential together with a fixed download-mode
        // header.
        req.addRequestHeader("Authorization", String.format("Bearer %s", authToken));
        req.addRequestHeader("X-BEAT-MODE", "DOWNLOAD");
        if(ignoreTrackAvailability) {
            req.addRequestHeader("X-BEAT-ROOT", "IGNORE_TRACK_AVAILABILITY");
        }
        // The signature header pairs the device id with a signature made from it; if the device
        // cannot supply an id, the checked exception is rethrown unchecked and propagates out of
        // requestDownload.
        BeatSecurity beatSecurity = BeatSecurityFactory.createInstance(context);
        try {
            String deviceUniqueId = beatSecurity.getDeviceUniqueIdForAPI();
            req.addRequestHeader("X-BEAT-SIGNATURE",
                    String.format("%s:%s",
                            deviceUniqueId,
                            BeatSecurity.createSignature(deviceUniqueId)
                    )
            );
        } catch (BeatSecurity.UnsupportedDeviceException e) {
            throw new RuntimeException(e);
        }

        return req;
    }

    /**
     * Returns false only when the stored record has status 1, a non-empty path and an existing
     * file, after marking the track downloaded in the resolver. A status 1 record with a missing
     * file, and a status 0 record (whose DownloadManager entry is removed first), are deleted and
     * marked gone, and then true is returned. No record, or any other status, also returns true.
     */
    private static boolean shouldDownload(DownloadManager dm, RemotePlayableTrack track) {
        final LocalTrackStorageManager localTrackStorageManager = LocalTrackStorageManager.getInstance();

        final StoredTrack stored = localTrackStorageManager.findByTrackId(track.getTrackId());
        new StringBuilder("storedTrack --> ").append(stored);
        if(stored != null) {
            String path = stored.localPath;
            // status 1: downloaded, 0: downloading
            if (stored.status == 1L && !TextUtils.isEmpty(path)) {
                final File file = new File(path);
                if (!file.exists()) {
                    localTrackStorageManager.delete(stored);

                    TrackResolver trackResolver = TrackResolver.create(BeatApp.getInstance());
                    trackResolver.setLocalTrackGone(Long.toString(stored.mediaId), null);
                } else {
                    TrackResolver trackResolver = TrackResolver.create(BeatApp.getInstance());
                    trackResolver.setTrackDownloaded(track.getTrackId(), Long.toString(stored.mediaId), null);

                    return false;
                }
            } else if (stored.status == 0L) {
                dm.remove(stored.downloadId);

                localTrackStorageManager.delete(stored);

                TrackResolver trackResolver = TrackResolver.create(BeatApp.getInstance());
                trackResolver.setLocalTrackGone(Long.toString(stored.mediaId), null);
                return true;
            }
        }
        return true;
    }

    /**
     * Removes dots, backslashes, slashes, colons, asterisks, question marks, double quotes, angle
     * brackets, pipes and commas, so "AC/DC: Live?" becomes "ACDC Live".
     */
    private static String getSafeName(final String name) {
        return name.replaceAll("[.\\\\\\\\/:*?\"<>|,]", "");
    }

    /**
     * Returns the DownloadManager id, or -1 when nothing was queued. The steps run in order: user
     * check, reconciling any existing record, shouldDownload, enqueue, then saving the record.
     */
    public static long requestDownload(final Context context, RemotePlayableTrack track, final String authToken, UserContent user, boolean startTrackDownloadNotifier, boolean ignoreTrackAvailability) throws LocalDatabaseRefreshNeedException {
        if(user == null) {
            BeatUtil.reportExceptionex(new IllegalArgumentException("user == null"));
            Log.e("TrackDownloadHelper", "requestDownload(): user == null");
            return -1;
        }

        final DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        final LocalTrackStorageManager localTrackStorageManager = LocalTrackStorageManager.getInstance();
        final StoredTrack storedTrack = localTrackStorageManager.findByTrackId(track.getTrackId());
        // If DownloadManager still has a non-failed row for the stored id, that same id is
        // returned and no new request is made. A failed row deletes the record and falls through
        // to a fresh request. With no row and status 1, an existing file throws so the caller can
        // refresh its state.
        if(storedTrack != null) {
            final DownloadManager.Query q = new DownloadManager.Query().setFilterById(storedTrack.downloadId);

            Cursor cursor = null;
            try {
                cursor = dm.query(q);
                if (cursor != null && cursor.moveToFirst()) {
                    final int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    if (status != DownloadManager.STATUS_FAILED) {
                        return storedTrack.downloadId; // already queued or downloaded.
                    }

                    localTrackStorageManager.delete(storedTrack);
                } else if(storedTrack.status == 1L) {
                    // already exists...
                    if(!shouldDownload(dm, track)) {
                        throw new LocalDatabaseRefreshNeedException(track, storedTrack);
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        // Runs again on whatever state the block above left behind; for example, a stored record
        // with status 0 and no DownloadManager row is cancelled and deleted here, and then
        // downloading continues.
        if(!shouldDownload(dm, track)) {
            BeatToastDialog.showError(R.string.download_error_already_exists);
            return -1;
        }

        DownloadManager.Request req = createRequest(context, track, authToken, ignoreTrackAvailability);
        long dlId;
        try {
            dlId = dm.enqueue(req);
        } catch(IllegalArgumentException e) {
            String message = e.getMessage();
            if (message != null && message.contains("content://downloads/my_downloads")) {
                BeatToastDialog.showError(R.string.download_error_downloadmanager_disabled);
                return -1;
            }
            throw e;
        } catch (SecurityException e) {
            // the download folder is unusable: fall back to the default music folder and retry.
            final String fallbackFolder =
                new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "/beat").toString();
            // If download_to already holds the fallback folder, it gives up with -1 instead of
            // retrying again.
            if (fallbackFolder.equals(PreferenceManager.getDefaultSharedPreferences(context).getString("download_to", null))) {
                BeatToastDialog.showToast(R.string.invalid_download_folder);
                return -1;
            }
            // Writes the fallback to download_to before calling itself again, so the retry checks
            // against the new value.
            final SharedPreferences.Editor defaultPrefs =
                PreferenceManager.getDefaultSharedPreferences(context).edit();
            defaultPrefs.putString("download_to", fallbackFolder)
                .apply();

            BeatToastDialog.showToast(R.string.invalid_download_folder);
            return requestDownload(context, track, authToken, user, startTrackDownloadNotifier, ignoreTrackAvailability);
        }
        // The new record starts with status 0, which shouldDownload treats as downloading, and
        // links the DownloadManager id to the track and user.
        StoredTrack stored = new StoredTrack();
        stored.downloadId = dlId;
        stored.trackId = track.getTrackId();
        stored.userId = user.getUserId();
        stored.status = 0L;

        StoredTrack saved = LocalTrackStorageManager.getInstance().saveStoredTrack(stored);
        // If saving fails, the download just enqueued is removed so that DownloadManager does not
        // keep a download with no stored record.
        if (saved == null) {
            dm.remove(dlId);
            BeatToastDialog.showError(BeatApp.getInstance().getString(R.string.download_error_unknown, track.getTitle()));
            return -1;
        } else {
            // A single-id notifier intent is sent only on request; requestDownloadImpl passes
            // false and batches its ids instead.
            if(startTrackDownloadNotifier) {
                long[] ids = new long[1];
                ids[0] = dlId;
                Intent intent = TrackDownloadNotifier.createIntent(context, ids);
                context.startService(intent);
            }
        }

        return dlId;
    }

    /**
     * Extends Throwable, so callers must handle it; it carries the existing stored record, whose
     * mediaId the caller reports to the resolver.
     */
    public static final class LocalDatabaseRefreshNeedException extends Throwable {
        StoredTrack existStored;

        public LocalDatabaseRefreshNeedException(RemotePlayableTrack track, StoredTrack storedTrack) {
            this.existStored = storedTrack;
        }
    }
}
