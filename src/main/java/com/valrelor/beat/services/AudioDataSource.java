/*
 * Resolves the string a media player should open for a playable. The result is a local file path,
 * a streaming URL with a quality suffix, or null when playback is handed to an ad channel instead.
 * getPlayDataSource wraps getPlayDataSourceImpl, which first chooses between a cached file and a
 * remote URL, then checks listening rights, sync-play host state, crew membership and listening
 * points, and finally checks connectivity through filterNetworkStatus. Along the way it writes
 * request headers, chiefly X-BEAT-MODE, into the shared headers map and sets needHeaders once a
 * source string is built. Failures surface as StopRequiredException or
 * NextPlayableRequiredException so the caller can stop or skip.
 */
package com.valrelor.beat.services;

import com.valrelor.beat.activities.CrewMembership;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.Events;
import com.valrelor.beat.R;
import com.valrelor.beat.api.model.AbstractStream;
import com.valrelor.beat.api.model.RadioStream;
import com.valrelor.beat.api.services.SyncPlayService;
import com.valrelor.beat.api.services.UserService;
import com.valrelor.beat.helpers.RadioHelper;
import com.valrelor.beat.preference.BeatPreference;
import com.valrelor.beat.preference.SettingsActivity;
import com.valrelor.beat.provider.contents.ToastContent;
import com.valrelor.beat.provider.contents.TrackContent;
import com.valrelor.beat.provider.providers.TrackProvider;
import com.valrelor.beat.provider.resolvers.TrackResolver;
import com.valrelor.beat.rights.LocalTrackStorageManager;
import com.valrelor.beat.services.impl.RadioStreamPlayable;
import com.valrelor.beat.services.impl.RemotePlayableTrack;
import com.valrelor.beat.utils.NetworkUtil;
import com.valrelor.beat.utils.TextUtil;
import com.valrelor.beat.widgets.BeatToastDialog;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class AudioDataSource {
    private static final String TAG = "beat.player.src";

    private final Context context;
    /**
     * Request headers kept across calls on the same instance; each call overwrites X-BEAT-MODE and
     * adds or removes X-BEAT-EXTRA-LOGGING-ID, so values from an earlier playable do not linger.
     */
    Map<String, String> headers;
    /**
     * Cleared at the start of each getPlayDataSource call and set only at the end of a successful
     * resolution, so it stays false when the call throws or returns null on the ad-channel path.
     */
    boolean needHeaders = false;

    public AudioDataSource(Context context) {
        this.context = context;
    }

    /**
     * Delegates to getPlayDataSourceImpl and normalizes failures: stop and skip exceptions pass
     * through untouched, a DownloadException becomes a StopRequiredException after a
     * reason-specific toast, and anything else is logged and rethrown.
     */
    public final String getPlayDataSource(final IBeatPlayable playable, IBeatPlayContext playContext) throws Throwable {
        needHeaders = false;

        new StringBuilder("getPlayDataSource with ").append(playable.getTitle());
        try {
            return getPlayDataSourceImpl(playable, playContext);
        } catch (NextPlayableRequiredException e) {
            throw e; // 트랙 재생 실패
        } catch (StopRequiredException e) {
            throw e; // 재생 중지 필요
        } catch (DownloadException e) {
            int reason = e.reason;
            // Only 403 and 404 get a dedicated message; any other reason stops playback with no
            // toast, only the exception text.
            if (reason == 403) {
                BeatToastDialog.showError(R.string.one_minute_preview_not_provided);
            } else if (reason == 404) {
                BeatToastDialog.showError(R.string.download_error_not_found_on_server);
            }
            throw new StopRequiredException("Download failed: reason=" + reason);
        } catch (Throwable e) {
            Log.e(TAG, "getPlayDataSource failed with " + playable, e);
            throw e;
        }
    }

    /**
     * Returns a path or URL, or null when a playable without rights, without points and not free
     * for on-demand play is redirected to the on-demand ad channel.
     */
    private String getPlayDataSourceImpl(IBeatPlayable playable, IBeatPlayContext playContext) throws IOException, NextPlayableRequiredException, StopRequiredException, DownloadException {

        String playDataSource = null;

        Uri playableUri;

        boolean download;

        // Only remote tracks that are not radio streams can have a local copy, so only they go
        // through the track lookup and the cache checks.
        if (playable instanceof RemotePlayableTrack && !(playable instanceof RadioStreamPlayable)) {
            TrackContent trackContent = null;

            // A failed lookup is logged and leaves trackContent null, which falls through to
            // downloading from the audio URL.
            try {
                trackContent = TrackProvider.i(context).getTrackByTrackId(playable.getTrackId());
            } catch (ExecutionException e) {
                Log.e(TAG, "TrackProvider.getTrackByTrackId failed", e);
            } catch (InterruptedException e) {
                Log.e(TAG, "TrackProvider.getTrackByTrackId failed", e);
            }

            if (trackContent != null) {
                // An unavailable track may still play from its local audio; without local audio,
                // playback stops with an error toast.
                if (!trackContent.isAvailable()) {
                    // 오프라인 온리 샘플
                    if (!trackContent.hasLocalAudio()) {
                        BeatToastDialog.showError(R.string.playback_error_service_not_available);
                        // TODO go back to online play context
                        throw new StopRequiredException("not available");
                    }
                }

                // The parental advisory gate applies only outside the global version, and a
                // locally stored copy bypasses it.
                if (!BeatPreference.isGlobalVersion()) {
                    if (trackContent.isParentalAdvisory()) {
                        if (!trackContent.hasLocalAudio()) {
                            if (UserService.needVerification()) {
                                Log.e(TAG, "adult verification needed");
                                throw new StopRequiredException(StopRequiredException.CAUSED_BY_PARENTAL_ADVISORY);
                            }
                        }
                    }
                }

            }

            if (trackContent == null || TextUtils.isEmpty(trackContent.getAudioFilepath())) { /* Download needed */
                playableUri = Uri.parse(playable.getAudioUrl());
                download = true;
            } else { /* Track already exists locally */
                // The stored path may point at a file that has since been deleted; in that case
                // the local record is removed, the track is marked gone and the track is fetched
                // again.
                File checkFile = new File(trackContent.getAudioFilepath());
                if (!checkFile.exists()) { /* If locally deleted */
                    playableUri = Uri.parse(playable.getAudioUrl());
                    download = true; /* Need re-download */
                    Log.w(TAG, "re-download " + checkFile.getAbsolutePath() + " because removed");
                    LocalTrackStorageManager.getInstance().deleteByLocalId(Long.parseLong(trackContent.getMediaId()));
                    TrackResolver.i(context).setLocalTrackGone(trackContent.getMediaId(), null);

                } else {
                    playableUri = Uri.parse(String.format("file://%s", trackContent.getAudioFilepath()));
                    download = false;
                }
            }
        } else { /* Non-cacheable items never get downloaded */
            playableUri = Uri.parse(playable.getAudioUrl());
            download = false;

            // For artist radio the related ad id is sent as a logging header only when it is all
            // digits; otherwise any such header left from an earlier call is removed.
            if (playable instanceof RadioStreamPlayable) {
                AbstractStream radioStream = ((RadioStreamPlayable) playable).radioStream;
                if (radioStream instanceof RadioStream) {
                    RadioStream artistRadio = (RadioStream) radioStream;

                    String adId = artistRadio.getRelatedAdId();
                    if (TextUtil.isDigitsOnly(adId)) {
                        headers.put("X-BEAT-EXTRA-LOGGING-ID", adId);
                    } else {
                        headers.remove("X-BEAT-EXTRA-LOGGING-ID");
                    }
                }
            }
        }

        // Default mode taken from the play context; the rights branches below overwrite it with a
        // more specific mode.
        headers.put("X-BEAT-MODE", playContext.getAudioFetchMode());
        new StringBuilder("playableUri --> ").append(playableUri).append(", download --> ").append(download)
                .append(", mode --> ").append(playContext.getAudioFetchMode());

        // TODO 재생 권한을 온디맨드하기
        if( download ){
            // A context that forbids downloads streams the raw audio URL instead, without the
            // quality suffix that getAudioUrl adds.
            if (!playContext.isDownloadable()) {
                download = false;
                Log.w(TAG, "service request download but context not allowed download.(maybe syncplay)");
            }else if (!playable.hasRights() && SyncPlayHostService.isSyncPlayHost() &&
                    !TextUtils.isEmpty(SyncPlayHostService.getCurrentSyncPlayChannel())) {//TODO syncplay host test
                Log.w(TAG, "request syncplay host streaming mode " + playable.getTrackId());
                // The point check runs on a worker thread while this thread waits on the latch for
                // up to one minute; the worker stores any failure in the one-element array, and
                // the countDown/await pair makes that write visible here.
                final CountDownLatch waitSps = new CountDownLatch(1);
                final IOException[] resultException = {null};
                new Thread(new Runnable() {
                    @Override
                    public final void run() {
                        BeatApp app = BeatApp.getInstance();
                        SyncPlayService sps = new SyncPlayService(app);
                        try {
                            Integer remainPoint = (Integer) sps.getPoint().get(1, TimeUnit.MINUTES);
                            // Zero or negative points end resolution with an IOException after the
                            // error toast.
                            if(remainPoint<=0){
                                BeatToastDialog.showError(R.string.syncplay_error_need_more_point);
                                resultException[0] = new IOException("not enough syncplay point");
                            }
                        } catch (InterruptedException e) {
                            Log.e(TAG, "check syncPlay point", e);
                            BeatToastDialog.showError(R.string.syncplay_error_check_point);
                            resultException[0] = new IOException("can not check syncplay point", e);
                        } catch (ExecutionException e) {
                            Log.e(TAG, "check syncPlay point", e);
                            BeatToastDialog.showError(R.string.syncplay_error_check_point);
                            resultException[0] = new IOException("can not check syncplay point", e);
                        } catch (TimeoutException e) {
                            Log.e(TAG, "check syncPlay point", e);
                            BeatToastDialog.showError(R.string.syncplay_error_check_point);
                            resultException[0] = new IOException("can not check syncplay point", e);
                        }
                        waitSps.countDown();
                    }
                }).start();
                try {
                    waitSps.await(1, TimeUnit.MINUTES);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                if(resultException[0]!=null){
                    throw resultException[0];
                }
                download = false;
                // The suffix follows the same WiFi and HQ settings as getAudioUrl, plus via=lp and
                // the current channel id; for example, on WiFi with HQ WiFi off it becomes
                // aac/?via=lp&channel_id=<channel>.
                String cachingUrl = "192/bulk/";
                if(NetworkUtil.isWiFi()) {
                    if(BeatPreference.isStreamingHQWifi()){
                        cachingUrl = "192/bulk/?via=lp&channel_id=" + SyncPlayHostService.getCurrentSyncPlayChannel();
                    }else{
                        cachingUrl = "aac/?via=lp&channel_id=" + SyncPlayHostService.getCurrentSyncPlayChannel();
                    }
                } else {
                    if(BeatPreference.isStreamingHQData()){
                        cachingUrl = "192/bulk/?via=lp&channel_id=" + SyncPlayHostService.getCurrentSyncPlayChannel();
                    }else{
                        cachingUrl = "aac/?via=lp&channel_id=" + SyncPlayHostService.getCurrentSyncPlayChannel();
                    }
                }
                playableUri = Uri.parse(playable.getAudioUrl() + cachingUrl);
                new StringBuilder("playableUri --> ").append(playableUri);
                headers.put("X-BEAT-MODE", "SYNCPLAY-HOST");
            } else if (!playable.hasRights() && CrewMembership.isCrewUser()) {
                filterNetworkStatus();
                download = false;
                playableUri = getAudioUrl(playable.getAudioUrl());
                headers.put("X-BEAT-MODE", "BEAT-CREW");
                Log.w(TAG, "request aod by beat-crew: track=" + playable.getTrackId());
            } else if (!playable.hasRights()) {
                filterNetworkStatus();
                int pointRemain = 0;
                BeatApp app = BeatApp.getInstance();
                SyncPlayService service = new SyncPlayService(app);
                try {
                    // This get() has no timeout, unlike the sync-play path; any failure leaves
                    // pointRemain at 0, which leads to the preview path unless the track is free.
                    pointRemain = (Integer) service.getPoint().get();
                } catch (Exception e) {
                    Log.e(TAG, "Error on getting listening-point. playing with 1 minute preview... error=" + e);
                }
                download = false;
                // Streams when points remain or the track is free for on-demand play; with 0
                // points on a non-free track, the ad channel is started and null is returned.
                if (pointRemain > 0 || playable.isFreeForAod()) {
                    // The review prompt fires only at exactly 10 or 5 remaining points, not on
                    // every play.
                    if (pointRemain == 10 || pointRemain == 5) { // review logic for lucky user.
                        EventBus.getDefault().post(new Events.ShowReviewRecommendDialog());
                    }
                    playableUri = getAudioUrl(playable.getAudioUrl());
                    headers.put("X-BEAT-MODE", "HEART-PLAY");
                    Log.w(TAG, "request aod using listening-point: track=" + playable.getTrackId());
                } else {
                    Log.w(TAG, "request preview-aod :: " + playable.getTrackId());
                    RadioHelper.playOnDemandAdChannel(context, playable.getTrackId(), playContext.getClass().getSimpleName());
                    return null;
                }
            }
        }else if(!download && SyncPlayHostService.isSyncPlayHost() && !TextUtils.isEmpty(SyncPlayHostService.getCurrentSyncPlayChannel())) {
            headers.put("X-BEAT-MODE", "SYNCPLAY-HOST");
        }

        if (!download) {
            String scheme = playableUri.getScheme();
            new StringBuilder("scheme --> ").append(scheme);
            // Any non-file scheme, such as http or https, is passed through as the URL string and
            // then gated by the network check.
            if (scheme != null && !scheme.equals("file")) {
                // TODO check verificationrequired

                playDataSource = playableUri.toString();
                filterNetworkStatus();
            } else {
                // strip the "file://" prefix when a scheme is present
                String playable_uri_str = playableUri.toString().substring(scheme == null ? 0 : 7);

                File tmp = new File(playable_uri_str);

                playDataSource = tmp.getAbsolutePath();

                new StringBuilder("mediaPlayer::setDataSource --> ").append(playDataSource);
            }
        } else {
            // Reached only when download is still true, which means the track has rights and the
            // context allows downloads; the source is the quality-suffixed URL, marked
            // DIRECT-PLAY.
            playDataSource = getAudioUrl(playable.getAudioUrl()).toString();
            headers.put("X-BEAT-MODE", "DIRECT-PLAY");
            filterNetworkStatus();
        }

        // The explicit-play flag is consumed by the first http or https source, which gets
        // take_pr=true; a local file source leaves the flag set for a later request.
        if (BeatApp.isMusicExplicitPlay) {
            if (playDataSource.startsWith("http")) {
                Uri.Builder uriBuilder = Uri.parse(playDataSource).buildUpon();
                uriBuilder.appendQueryParameter("take_pr", "true");
                playDataSource = uriBuilder.toString();
                BeatApp.isMusicExplicitPlay = false;
            }
        }

        this.needHeaders = true;
        return playDataSource;
    }

    /**
     * Appends a quality path to the base URL: 192/bulk/ when HQ is enabled for the current network
     * type (WiFi or mobile data), aac/ otherwise; for example, mobile data with HQ data off gives
     * audioUrl + aac/.
     */
    private static Uri getAudioUrl(String audioUrl) {
        if (NetworkUtil.isWiFi()) {
            if (BeatPreference.isStreamingHQWifi()) {
                return Uri.parse(audioUrl + "192/bulk/");
            } else {
                return Uri.parse(audioUrl + "aac/");
            }
        } else {
            if (BeatPreference.isStreamingHQData()) {
                return Uri.parse(audioUrl + "192/bulk/");
            } else {
                return Uri.parse(audioUrl + "aac/");
            }
        }
    }

    /**
     * Connectivity is checked before the WiFi-only preference, so a device that is offline always
     * gets the network-failure message and never the WiFi-only one.
     */
    private void filterNetworkStatus() throws StopRequiredException, NextPlayableRequiredException {
        if (!NetworkUtil.isConnected()) {
            // 네트웍 없어서 실패
            BeatToastDialog.showError(R.string.playback_error_network_failed);
            throw new StopRequiredException("Not online");
        } else if (BeatPreference.isDownloadWiFiOnly(this.context) && !NetworkUtil.isWiFi()) {
            // 와이파이 온리인데 와파를 못 쓸 때
            final ToastContent toastContent = new ToastContent(ToastContent.TYPE.MIX);
            toastContent.title = context.getString(R.string.playback_error_wifi_only);
            toastContent.body = context.getString(R.string.toast_press_to_change_setting);
            // Tapping the toast opens SettingsActivity so the WiFi-only setting can be changed.
            toastContent.intent = new Intent(context, SettingsActivity.class);
            BeatToastDialog.showToast(toastContent);
            throw new StopRequiredException("User did set he/she streaming only in WiFi");
        }
    }

    static final class DownloadException extends Exception {
        /**
         * Read by getPlayDataSource, where 403 and 404 map to specific error toasts.
         */
        int reason;

    }

    /**
     * Extends Throwable rather than Exception, so a catch (Exception) block does not intercept it.
     */
    public static final class NextPlayableRequiredException extends Throwable {
    }

    public static final class StopRequiredException extends Exception {
        public StopRequiredException(String detailMessage) {
            super(detailMessage);
        }

        /**
         * Used as the detail message when the adult verification check blocks playback.
         */
        public static String CAUSED_BY_PARENTAL_ADVISORY = "need parental advisory";
    }
}
