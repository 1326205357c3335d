/*
 * Starts radio channel playback and keeps radio-related state shared across the app.
 * playSongOnRadio launches the home screen with a play-radio intent. playRadioWithoutUi fetches a
 * session id, then the channel with cover info, fills RadioPagerAdapter with prefetched streams,
 * and posts a RequestPlayEvent with a new RadioPlayContext. A RadioPlayRequestCallback blocks
 * overlapping requests, and its onComplete shows a channel toast or the now-playing screen.
 * Charge-point methods let the player mark which positions have been passed and log each one,
 * static maps cache per-channel cover data, and a nested singleton batches impression feedback
 * before posting it.
 */
package com.valrelor.beat.helpers;


import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.View;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.Events;
import com.valrelor.beat.R;
import com.valrelor.beat.activities.BeatActivity;
import com.valrelor.beat.activities.NowPlayingActivity;
import com.valrelor.beat.adapters.RadioPagerAdapter;
import com.valrelor.beat.api.model.ImpressFeedbackModel;
import com.valrelor.beat.api.model.RadioChannel;
import com.valrelor.beat.api.model.RadioChannelCover;
import com.valrelor.beat.api.model.RadioStream;
import com.valrelor.beat.api.services.LogService;
import com.valrelor.beat.api.services.RadioService;
import com.valrelor.beat.api.services.UserService;
import com.valrelor.beat.concurrent.CompleteCallable;
import com.valrelor.beat.concurrent.CompleteCallback;
import com.valrelor.beat.helpers.beans.RadioChannelPlayParameters;
import com.valrelor.beat.home.HomeActivity;
import com.valrelor.beat.preference.BeatPreference;
import com.valrelor.beat.provider.contents.ToastContent;
import com.valrelor.beat.provider.contents.TrackContent;
import com.valrelor.beat.provider.providers.TrackProvider;
import com.valrelor.beat.services.IBeatPlayerService;
import com.valrelor.beat.services.impl.context.RadioPlayContext;
import com.valrelor.beat.utils.TimeUtil;
import com.valrelor.beat.widgets.AdultVerifyDialog;
import com.valrelor.beat.widgets.BeatToastDialog;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicLong;

public final class RadioHelper {
    /**
     * Read once when the class loads, so later preference changes are not seen here; the order of
     * this list drives the charge-point index logic below.
     */
    private static List<Integer> radioPlayChargePoints = BeatPreference.getRadioChargePoints();
    /**
     * The three cover maps are keyed by channel id and only change through the upsert methods,
     * which add or replace entries; nothing here removes them.
     */
    private static HashMap<Integer, Bitmap> channelCoverBitmapMap = new HashMap<>();
    private static HashMap<Integer, RadioChannelCover> channelCoverRadioChannelCoverMap = new HashMap<>();
    private static HashMap<Integer, List<RadioChannelCover>> channelCoverGetCoverResultMap = new HashMap<>();

    public static String getDefaultChannel() {
        return (BeatPreference.isGlobalVersion() ? "124" : "61");
    }

    /**
     * The global version launches at once with no adult check. Otherwise the track is looked up,
     * and a parental-advisory track needing verification shows a dialog instead of launching. If
     * the lookup throws, it is printed and playback still launches.
     */
    public static void playSongOnRadio(final Context context, final String trackId, final String channelID) {
        if (BeatPreference.isGlobalVersion()) {
            Intent i = HomeActivity.getIntentWithPlayRadio(context, channelID, -1, trackId);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        } else {
            try {
                final TrackContent trackContent = TrackProvider.i(context).getTrackByTrackId(trackId);
                if (!BeatPreference.isGlobalVersion() && trackContent.isParentalAdvisory() && UserService.needVerification()) {
                    final AdultVerifyDialog dialog = new AdultVerifyDialog() {
                        @Override
                        public void onSuccess() {
                            // Calls this method again after verification, so the advisory check
                            // runs once more before the intent is sent.
                            playSongOnRadio(context, trackId, channelID);
                        }

                        @Override
                        public void onCancel() {
                        }
                    };
                    // Showing the dialog requires the context to be a BeatActivity, or this cast
                    // throws.
                    dialog.showDialog((BeatActivity) context);
                    return;
                }
            } catch (ExecutionException | InterruptedException e) {
                e.printStackTrace();
            }
            // Also reached when the track lookup threw, so a failed lookup does not block
            // playback.
            Intent i = HomeActivity.getIntentWithPlayRadio(context, channelID, -1, trackId);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }
    }

    /**
     * Uses the default title and subtitle strings for the channel toast.
     */
    public static RadioPlayRequestCallback getRadioPlayRequestCallback(final boolean askLandingAgreement) {
        return getRadioPlayRequestCallback(askLandingAgreement, R.string.play_track_on_channel, R.string.toast_press_to_play);
    }

    /**
     * Each call returns a new callback with its own flag and name. playRadioWithoutUi reads the
     * flag to drop a second request while one is pending, and fills in the name once the channel
     * loads. onComplete and onCancel both clear the flag.
     */
    public static RadioPlayRequestCallback getRadioPlayRequestCallback(final boolean askLandingAgreement, final int titleString, final int subTitleString) {
        return new RadioPlayRequestCallback() {
            private boolean onRequest      = false;
            private String  channelName = "";

            @Override
            public void onRequest() {
                onRequest = true;
            }

            @Override
            public void onComplete() {
                onRequest = false;

                if (askLandingAgreement) {
                    Context context = BeatApp.getInstance();
                    ToastContent toastContent = new ToastContent(ToastContent.TYPE.CHANNEL);
                    // The title string is formatted with the channel name, which stays empty if
                    // setChannelName was never called.
                    toastContent.title = context.getString(titleString, channelName);
                    toastContent.body = context.getString(subTitleString);

                    BeatToastDialog toast = BeatToastDialog.showToast(toastContent);
                    // The toast can be null; the tap-to-open handler is only attached when a toast
                    // was actually shown.
                    if (toast != null) {
                        toast.toastCallback = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                NowPlayingActivity.Companion.startRadioPlayContextActivity();
                            }
                        };
                    }
                } else {
                    NowPlayingActivity.Companion.startRadioPlayContextActivity();
                }
                // Cleared so the next request on this callback does not reuse the previous
                // channel's name.
                channelName = "";
            }

            @Override
            public void onCancel() {
                onRequest = false;
                channelName = "";
            }

            @Override
            public void setChannelName(String channelName) {
                this.channelName = channelName;
            }

            @Override
            public boolean isOnRequest() {
                return onRequest;
            }
        };
    }

    /**
     * Runs in two async steps: first a radio session id, then the channel with cover info. Any
     * failure, including a null channel, calls callback.onCancel so its pending flag clears. On
     * success it mutates the passed parameters: it fills in the session id and channel, clears the
     * ad, resets trackId and forceTrack, and keeps them as the adapter's last-played parameters.
     */
    public static void playRadioWithoutUi(final RadioChannelPlayParameters radioChannelPlayParameters, final boolean forceRestart, final RadioPlayRequestCallback callback) {
        final RadioService radioService = new RadioService(BeatApp.getInstance());
        if (callback != null) {
            // Drops this request while an earlier one on the same callback is still pending.
            if (callback.isOnRequest()) {
                return;
            }
            callback.onRequest();
        }

        try {
            IBeatPlayerService playerService = BeatApp.getInstance().getPlayerServiceSync();
            // If something is playing, the current context is cleared and restart is set, so the
            // channel request below asks for a restart.
            if (playerService.isPlaying()) {
                playerService.clearPlayContext();
                radioChannelPlayParameters.restart = true;
            }
        } catch (RemoteException e) {
            Log.e("beat.radio.radio_helper", "Fail to clear play context @ playRadioWithoutUi");
            if (callback != null) {
                callback.onCancel();
            }
            return;
        }

        BeatApp instance = BeatApp.getInstance();

        // The session id arrives as an untyped Object and is cast to String.
        instance.then(radioService.getRadioSessionId(), new CompleteCallback() {
            @Override
            protected void onSuccess(Object data) {
                // Stored in the parameters so the channel request and the play context both read
                // the same session id.
                radioChannelPlayParameters.radioSessionId = (String) data;

                radioService.getChannelWithCoverInfo(
                        radioChannelPlayParameters.radioSessionId,
                        radioChannelPlayParameters.radioChannelId,
                        radioChannelPlayParameters.owner,
                        radioChannelPlayParameters.trackId,
                        radioChannelPlayParameters.restart,
                        15,
                        radioChannelPlayParameters.forceTrack,
                        radioChannelPlayParameters.episode,
                        radioChannelPlayParameters.slot,
                        new CompleteCallback<RadioChannel>() {
                            @Override
                            protected void onSuccess(RadioChannel radioChannel) {
                                // A null channel cancels the callback instead of playing.
                                if (radioChannel != null) {
                                    radioChannelPlayParameters.setRadioChannel(radioChannel);

                                    if (callback != null) {
                                        callback.setChannelName(radioChannel.getName());
                                    }

                                    RadioPlayContext radioPlayContext =  new RadioPlayContext(radioChannelPlayParameters.radioChannel,
                                            radioChannelPlayParameters.radioSessionId,
                                            radioChannelPlayParameters.owner,
                                            radioChannelPlayParameters.initiatedBy);
                                    radioPlayContext.radioChannel = radioChannel;

                                    // Post pre-fetched RadioStreams, if any, to RadioPagerAdapter
                                    RadioPagerAdapter.getInstance().clear();
                                    List<RadioStream> prefetchStreams = radioChannel.getPrefetchStreams();
                                    if (prefetchStreams != null && prefetchStreams.size() > 0) {
                                        // The episode is copied onto the channel only when there
                                        // are prefetched streams to add.
                                        radioChannel.setEpisode(radioChannelPlayParameters.episode);

                                        RadioPagerAdapter.getInstance().addAll(prefetchStreams, radioChannel, true);
                                    }

                                    BeatApp.getInstance().selectedRadioChannelId = radioChannel.getId();

                                    // Play the pending visual ad once, then clear it
                                    if (radioChannelPlayParameters.ad != null) {
                                        radioPlayContext.playVisualAd(radioChannelPlayParameters.ad);
                                        radioChannelPlayParameters.ad = null;
                                    }

                                    // Saved before the play event is posted, so whatever handles
                                    // the event can already read these parameters.
                                    RadioPagerAdapter.getInstance().lastPlayedParameter = radioChannelPlayParameters;
                                    EventBus.getDefault().post(new Events.RequestPlayEvent(radioPlayContext));

                                    // Reset after posting, so reusing the saved parameters plays
                                    // the channel without forcing the same track again.
                                    radioChannelPlayParameters.trackId = "";
                                    radioChannelPlayParameters.forceTrack = false;

                                    // The play log is sent with no callback, so its result is
                                    // ignored.
                                    BeatApp.getInstance().then(
                                            new LogService(BeatApp.getInstance())
                                                    .logEvent("radio", "play_channel", String.valueOf(radioChannel.getId()), null, false), null);
                                } else if (callback != null) {
                                    callback.onCancel();
                                }
                            }

                            @Override
                            protected void onError(Throwable e) {
                                if (callback != null) {
                                    callback.onCancel();
                                }
                                Log.e("beat.radio.radio_helper", "Error on RadioHelper#playRadioWithoutUi", e);
                            }
                        });
            }

            @Override
            protected void onError(Throwable e) {
                if (callback != null) {
                    callback.onCancel();
                }
                Log.e("beat.radio.radio_helper", "Error on RadioHelper#playRadioWithoutUi", e);
            }
        });
    }

    /**
     * The markers array must be at least as long as the charge-point list. The method returns the
     * first unmarked point that currentPosition has passed, marks it, and returns at most one
     * index per call. It returns -1 when nothing qualifies, or when the list is null, empty, or
     * starts with 0. Example: points [30,60] with clean markers; position 70 returns 0, the next
     * call at 70 returns 1, and a third returns -1.
     */
    public static int getRadioPlayChargePointsIndex(boolean[] pastRadioPlayChargePointsMarkers, double currentPosition) {
        if (radioPlayChargePoints == null || radioPlayChargePoints.size() == 0
                || radioPlayChargePoints.get(0) == 0) {
            return -1;
        }

        int index = -1;
        for (int i = 0; i < radioPlayChargePoints.size(); i++) {
            if (!pastRadioPlayChargePointsMarkers[i] &&
                    currentPosition > radioPlayChargePoints.get(i)) {
                index = i;
                pastRadioPlayChargePointsMarkers[index] = true;
                break;
            }
        }

        return index;
    }

    /**
     * The index must be inside the charge-point list, or get throws.
     */
    public static int getRadioPlayChargePointAt(int index) {
        return radioPlayChargePoints.get(index);
    }

    /**
     * Builds an array of the same length as the charge points with every entry false, so every
     * point counts as not yet passed.
     */
    public static boolean[] getCleanRadioPlayChargePointsMarkers() {
        boolean[] pastRadioPlayChargePointsMarkers = new boolean[radioPlayChargePoints.size()];
        for (int i = 0; i < pastRadioPlayChargePointsMarkers.length; i++) {
            pastRadioPlayChargePointsMarkers[i] = false;
        }
        return pastRadioPlayChargePointsMarkers;
    }

    /**
     * Caption tracks are not logged. The value sent is the charge point stored at
     * chargePointIndex, not the index itself.
     */
    public static void logRadioStreamingLog(final String sessionId, final String publicId, final int chargePointIndex) {
        if(TrackHelper.isCaptionTrack(publicId)) {
            return;
        }
        RadioService radioService = new RadioService(BeatApp.getInstance());
        BeatApp.thens(radioService.logStream(sessionId, publicId, "passed", RadioHelper.getRadioPlayChargePointAt(chargePointIndex)),
                new CompleteCallback() {
                    @Override
                    protected void onSuccess(Object data) {
                        StringBuilder sb = new StringBuilder();
                        sb.append("Radio Stream log success @ ").append(RadioHelper.getRadioPlayChargePointAt(chargePointIndex));
                    }

                    @Override
                    protected void onError(Throwable e) {
                        Log.e("beat.radio.radio_helper", "Radio Stream log failed", e);
                    }
                }
        );
    }

    /**
     * Returns null both when no bitmap was stored for the channel and when null was stored.
     */
    public static Bitmap getLastChannelCoverBitmap(Integer channelId) {
        return (channelCoverBitmapMap.containsKey(channelId)) ? channelCoverBitmapMap.get(channelId) : null;
    }

    public static void upsertLastChannelCoverBitmap(Integer channelId, Bitmap bitmap) {
        channelCoverBitmapMap.put(channelId, bitmap);
    }

    public static RadioChannelCover  getLastChannelCoverRadioChannelCover(Integer channelId) {
        return (channelCoverRadioChannelCoverMap.containsKey(channelId)) ? channelCoverRadioChannelCoverMap.get(channelId) : null;
    }

    public static void upsertLastChannelCoverRadioChannelCover(Integer channelId, RadioChannelCover radioChannelCover) {
        channelCoverRadioChannelCoverMap.put(channelId, radioChannelCover);
    }

    public static List<RadioChannelCover> getLastChannelRadioChannelCovers(Integer channelId) {
        return (channelCoverGetCoverResultMap.containsKey(channelId)) ? channelCoverGetCoverResultMap.get(channelId) : null;
    }

    public static void upsertRadioChannelCovers(Integer channelId, List<RadioChannelCover> radioChannelCoverList) {
        channelCoverGetCoverResultMap.put(channelId, radioChannelCoverList);
    }

    /**
     * Compares the channel id against one fixed id.
     */
    public static boolean isChannelSpecialChannel(RadioChannel radioChannel) {
        return 150 == radioChannel.getId();
    }

    /**
     * Fetches a recommended channel for the given public id. It plays that channel only if the
     * channel has a positive id and a name, autoplay is enabled, and the callback has no pending
     * request. Checking the callback here also skips the instant-play log when the request would
     * be dropped.
     */
    public static void playAutoplayRadio(final RadioPlayRequestCallback callback, final String currentPublisId, final String contextType) {
        RadioService radioService = new RadioService(BeatApp.getInstance());
        BeatApp.getInstance().then(radioService.getAutoPlayRecommendChannel(currentPublisId),
                new CompleteCallback<RadioChannel>() {
                    @Override
                    protected void onSuccess(RadioChannel radioChannel) {
        if (radioChannel != null && radioChannel.getId() > 0 && !TextUtils.isEmpty(radioChannel.getName())) {
            if (BeatPreference.useAutoplay() && (callback == null || !callback.isOnRequest())) {
                int channelId = radioChannel.getId();
                RadioChannelPlayParameters param = new RadioChannelPlayParameters(channelId, null, -1, null, true, null, false, false);
                playRadioWithoutUi(param, true, callback);
                LogService.sendInstantPlayLog("autoplay", currentPublisId, contextType, String.valueOf(channelId));
            }
        }
                    }
                }
        );
    }

    /**
     * The service answers with a pair: first is an ad placement and second is the channel. The
     * home screen is launched with both. When the pair is null nothing happens, and the throwable
     * is not examined.
     */
    public static void playOnDemandAdChannel(final Context context, final String currentPublicId, final String contextType) {
        RadioService radioService = new RadioService(context);
        BeatApp.getInstance().then(radioService.getOnDemandAdPlacementAndChannel(currentPublicId),
                new CompleteCallable<Pair<String, RadioChannel>>() {
                    @Override
                    public void onComplete(Pair<String, RadioChannel> pair, Throwable throwable) {
        if (pair != null) {
            Intent intent = HomeActivity.getPlayRadioIntentWithInitialAdPlacement(
                    BeatApp.getInstance(), String.valueOf(pair.second.getId()), currentPublicId, pair.first);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            LogService.sendInstantPlayLog("shortage_play", currentPublicId, contextType, String.valueOf(pair.second.getId()));
        }
                    }
                }
        );
    }

    /**
     * Process-wide batcher for channel impression feedback. The list is a Vector and every public
     * entry point is synchronized on the instance. lastUpdate starts at construction time, so the
     * 30-second window counts from then until the first send.
     */
    public static final class RadioChannelImpressFeedbackHelper {
        private AtomicLong                     lastUpdate     = new AtomicLong(System.currentTimeMillis());
        private RadioService                   radioService   = new RadioService(BeatApp.getInstance());
        private List<ImpressFeedbackModel>     feedbackModels = new Vector<>();
        private static RadioChannelImpressFeedbackHelper instance;

        /**
         * Synchronized lazy creation ensures only one instance is made even when threads race.
         */
        public static synchronized RadioChannelImpressFeedbackHelper getInstance() {
            if (instance == null) {
                instance = new RadioChannelImpressFeedbackHelper();
            }
            return instance;
        }

        private RadioChannelImpressFeedbackHelper() {
        }

        /**
         * Flushes once 15 or more models are queued, or when over 30 seconds have passed since the
         * last send. Example: with 14 queued, adding one sends 15. With 3 queued and the last send
         * 40 seconds ago, adding one sends 4. The time check only runs when a model is added, so a
         * small batch waits for the next add or forceSend.
         */
        public synchronized void addFeedbackModel(ImpressFeedbackModel impressFeedbackModel) {
            feedbackModels.add(impressFeedbackModel);

            // Send when the batch is full or 30 seconds have passed since the last send
            if (feedbackModels.size() >= 15) {
                send();
            } else if (TimeUtil.isElapsedOverSeconds(lastUpdate.get(), 30)
                    && feedbackModels.size() > 0) {
                send();
            }
        }

        /**
         * Sends whatever is queued right now; an empty queue only resets the timer.
         */
        public synchronized void forceSend() {
            send();
        }

        /**
         * Callers hold the instance lock. The timer resets even when nothing is queued. New models
         * are built holding only each channel id, the queue is cleared, and the posted batch is
         * therefore unaffected by later adds.
         */
        private void send() {
            lastUpdate.set(System.currentTimeMillis());
            ArrayList<ImpressFeedbackModel> copiedFeedbackModels = new ArrayList<>();
            for (ImpressFeedbackModel it : feedbackModels) {
                copiedFeedbackModels.add(new ImpressFeedbackModel(it.getRadioChannelId()));
            }
            feedbackModels.clear();

            if (copiedFeedbackModels.size() > 0) {
                // The feedback post has no callback, so a failed post is not retried and its
                // models are not kept.
                BeatApp.getInstance().then(radioService.postImpressFeedback(copiedFeedbackModels), null);
            }
        }
    }

    public interface RadioCreditCallback {
        void showRemainHeartDialog();

        void showRemainCreditDialog();

        void requestUpdateCreditStatus();
    }

    /**
     * Contract used by playRadioWithoutUi: isOnRequest is checked first, then onRequest marks the
     * start, setChannelName runs once the channel loads, and onCancel runs on every failure path.
     */
    public interface RadioPlayRequestCallback {
        boolean isOnRequest();
        void onRequest();
        void onCancel();
        void onComplete();
        void setChannelName(String channelName);
    }
}
