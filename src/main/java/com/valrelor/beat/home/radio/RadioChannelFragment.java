/*
 * Shows the radio channel list inside the radio screen. It picks a session id and section list
 * from the memory cache, stored preferences, a disk copy or the server, fills the list view, and
 * turns channel taps into play requests handed to the parent RadioFragment. A Handler loop started
 * in onCreate and stopped in onDestroy reloads the sections every hour, and some EventBus events
 * also trigger a reload. Before playing, the tap handlers read the player service's current play
 * context. If the tapped channel is already playing, they open the now-playing screen instead of
 * restarting playback.
 */
package com.valrelor.beat.home.radio;

import com.valrelor.beat.helpers.CPCHelper;
import com.valrelor.beat.helpers.TrackHelper;


import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.Events;
import com.valrelor.beat.R;
import com.valrelor.beat.activities.BeatActivity;
import com.valrelor.beat.activities.NowPlayingActivity;
import com.valrelor.beat.api.model.RadioChannel;
import com.valrelor.beat.api.model.RadioEpisode;
import com.valrelor.beat.api.model.RadioSection;
import com.valrelor.beat.api.model.SituationRecoChannel;
import com.valrelor.beat.api.services.RadioService;
import com.valrelor.beat.caches.CacheUtil;
import com.valrelor.beat.concurrent.CompleteCallback;
import com.valrelor.beat.dialogs.ContinuePodCastDialogFragment;
import com.valrelor.beat.dialogs.EnqueteDialog;
import com.valrelor.beat.helpers.EnqueteHelper;
import com.valrelor.beat.helpers.RadioHelper;
import com.valrelor.beat.helpers.beans.RadioChannelPlayParameters;
import com.valrelor.beat.preference.BeatPreference;
import com.valrelor.beat.services.BeatPlaybackService;
import com.valrelor.beat.services.IBeatPlayContext;
import com.valrelor.beat.services.IBeatPlayerService;
import com.valrelor.beat.services.impl.context.RadioPlayContext;
import com.valrelor.beat.utils.NetworkUtil;
import com.valrelor.beat.widgets.BeatToastDialog;
import com.valrelor.beat.widgets.RadioChannelList;
import com.valrelor.beat.widgets.radio.RadioChannelListItemClickListener;

import de.greenrobot.event.EventBus;

import java.util.List;
import java.util.concurrent.Future;

public final class RadioChannelFragment extends RadioChildFragment {
    private RadioChannelList radioChannelListView;
    private ProgressBar progressBar;

    private RadioService mRadioService;

    /**
     * Request still in flight for the sections; getSectionsFromServer cancels it if it is
     * unfinished before it starts another.
     */
    private Future<List<RadioSection>> getSectionsFuture;

    private List<RadioSection> mRadioSections;
    /**
     * Sent with every section request and every play request; while it is empty,
     * getSectionsFromServer does nothing.
     */
    String mRadioSessionId;

    /**
     * Filled by updatePlayServiceAndContext; both this field and mIBeatPlayContext are set to null
     * after a RemoteException.
     */
    private IBeatPlayerService mIBeatPlayerService;
    private IBeatPlayContext mIBeatPlayContext;

    private Handler reloadHandler;
    private Runnable reloadRunnable;

    public RadioChannelFragment() {
        reloadHandler = new Handler();
        // Reschedules itself every 3,600,000 ms (one hour), but only while the fragment is still
        // added, so the loop ends once the fragment is detached.
        reloadRunnable = new Runnable() {
            @Override
            public void run() {
                reloadFromServer();
                if (reloadHandler != null && isAdded()) {
                    reloadHandler.postDelayed(this, 3600000); // 1 hour
                }
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        // The first reload runs one hour after creation, not at once; the initial data comes from
        // onCreateView.
        reloadHandler.postDelayed(reloadRunnable, 3600000); // 1 hour
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_radio_channel, container, false);
        radioChannelListView = (RadioChannelList) view.findViewById(R.id.fragment_radio_channel_list);

        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        mRadioService = new RadioService(getActivity());

        // Session id order: the cached entry while it is not expired, otherwise the stored
        // preference, which may be empty.
        if (!CacheUtil.getInstance().isExpired("radio.session.id")) {
            mRadioSessionId = (String) CacheUtil.getInstance().getCachedObject("radio.session.id");
        } else {
            mRadioSessionId = BeatPreference.getRadioSessionId();
        }

        // The memory-cached sections are used only when that entry is fresh and a session id
        // exists. Otherwise the disk copy is tried, and only when that is also null does the
        // server path below run. Example: the memory entry has expired but a disk copy exists, so
        // the disk copy is shown and the refresh further down still runs.
        if (CacheUtil.getInstance().isExpired("radio.sections") || TextUtils.isEmpty(mRadioSessionId)) {
            mRadioSections = (List<RadioSection>) CacheUtil.getInstance().getCacheFromDisk("radio.sections");
            if (mRadioSections == null) {
                // 서버에 session id와 section을 요청
                then(mRadioService.getRadioSessionId(), new CompleteCallback<String>() {
                    @Override
                    protected void onSuccess(String sessionId) {
                        if (!TextUtils.isEmpty(sessionId)) {
                            mRadioSessionId = sessionId;
                            getSectionsFromServer(false, new CompleteCallback<List<RadioSection>>() {
                                @Override
                                protected void onSuccess(List<RadioSection> data) {
                                    initRadioChannelListView();
                                }
                            });
                        }
                    }

                    @Override
                    protected void onError(Throwable error) {
                        super.onError(error);

                        // The wrapped cause, not the outer error, decides between the no-network
                        // message and the server-error message.
                        Throwable cause = error.getCause();
                        if (NetworkUtil.isNetworkError(cause)) {
                            BeatToastDialog.showError(R.string.error_no_network);
                        } else {
                            BeatToastDialog.showError(R.string.error_on_server);
                        }
                    }
                });

                // Returns early with the progress bar still visible; the list is filled only when
                // the nested section callback calls initRadioChannelListView.
                return view;
            }
        } else {
            mRadioSections = (List<RadioSection>) CacheUtil.getInstance().getCachedObject("radio.sections");
        }

        // Posted to the list view so it runs after the current layout pass. The request uses
        // onlyCacheUpdate true with no callback, so its result changes neither mRadioSections nor
        // the list; the cached or disk sections are shown now.
        radioChannelListView.post(new Runnable() {
            @Override
            public void run() {
                getSectionsFromServer(true, null);
                initRadioChannelListView();
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        EnqueteHelper enqueteHelper = EnqueteHelper.getInstance();
        long currentTimeMillis = System.currentTimeMillis();
        // The survey dialog needs all of these: a saved survey, a current time strictly inside its
        // from/to window, today's played time above its play-time threshold, and the radio-paused
        // flag. Clearing both fields afterwards makes it show only once.
        if (enqueteHelper.savedEnquete != null && enqueteHelper.savedEnquete.getFrom() < currentTimeMillis
                && currentTimeMillis < enqueteHelper.savedEnquete.getTo()
                && BeatPlaybackService.getTodayPlayedTime() > enqueteHelper.savedEnquete.getPlayTime()
                && enqueteHelper.isRadioPaused) {
            EnqueteHelper helper = EnqueteHelper.getInstance();
            EnqueteDialog.show(getActivity(), helper.savedEnquete);
            helper.savedEnquete = null;
            helper.isRadioPaused = false;
        }
    }

    @Override
    public void onPageVisible() {
        if (radioChannelListView != null) {
            radioChannelListView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPageInvisible() {
        if (radioChannelListView != null) {
            radioChannelListView.setVisibility(View.INVISIBLE);
        }
        // Sends any pending channel impression feedback as soon as the page is hidden.
        RadioHelper.RadioChannelImpressFeedbackHelper.getInstance().forceSend();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Pairs with the register call and the first postDelayed in onCreate; removing the
        // callbacks stops the hourly reload.
        EventBus.getDefault().unregister(this);
        reloadHandler.removeCallbacks(reloadRunnable);
        super.onDestroy();
    }

    /**
     * Does nothing until sections exist, so the progress bar stays up. Each call rebinds the
     * channels with the current session id and replaces the click listener.
     */
    final void initRadioChannelListView() {
        if (mRadioSections != null) {
            progressBar.setVisibility(View.GONE);
            radioChannelListView.setChannels(mRadioSections, mRadioSessionId);
            radioChannelListView.setOnItemClickListener(new RadioChannelListItemClickListener() {
                @Override
                public void onChannelItemClickListener(final RadioChannel radioChannel, final String trackId) {
                    // A podcast tap shows the continue / start-over / episode chooser, unless the
                    // same channel is already playing, in which case play() opens the now-playing
                    // screen.
                    if ("podcast".equals(radioChannel.getChannelType())) {
                        boolean show = true;

                        if (updatePlayServiceAndContext() && isReEnterWhilePlaying(radioChannel)) {
                            show = false;
                        }

                        if (show) {
                            if (isAdded()) {
                                ContinuePodCastDialogFragment.show((BeatActivity) getActivity(), radioChannel, new ContinuePodCastDialogFragment.OnSelectListener() {
                                    @Override
                                    public void onContinue() {
                                        play(radioChannel, trackId);
                                    }

                                    @Override
                                    public void onFirst() {
                                        // Starting over resets the saved stream position to 0,0
                                        // and sets the save lock before playing.
                                        BeatPreference.setShouldPlayPodCastStream(radioChannel.getId(), 0, 0);
                                        BeatApp.lockPodCastSave = true;
                                        play(radioChannel, trackId);
                                    }

                                    @Override
                                    public void onEpisode(RadioEpisode episode) {
                                        int episodeNo = episode.getNo();
                                        String episodeName = episode.getName();

                                        BeatPreference.setShouldPlayPodCastEpisode(radioChannel.getId(), episodeNo, episodeName);
                                        BeatPreference.setShouldPlayPodCastStream(radioChannel.getId(), 0, 0);
                                        BeatApp.lockPodCastSave = true;
                                        // An episode pick calls playInternal directly with a null
                                        // slot, skipping the slot lookup that play() does.
                                        playInternal(radioChannel, trackId, episodeNo, null);
                                    }
                                });
                            }
                        } else {
                            play(radioChannel, trackId);
                        }
                    } else {
                        play(radioChannel, trackId);
                    }
                }

                // If the tapped channel is playing already, this opens NowPlayingActivity and
                // clears the pending play parameters instead of restarting playback.
                void play(RadioChannel radioChannel, String trackId) {
                    BeatApp.isMusicExplicitPlay = true;

                    if (updatePlayServiceAndContext() && isReEnterWhilePlaying(radioChannel)) {
                        RadioFragment radioFragment = getRadioFragment();
                        NowPlayingActivity.Companion.start((BeatActivity) radioFragment.getActivity(), 0);
                        BeatApp.setRadioChannelPlayParameters(null);
                    } else {
                        // Reset to the default slot unless re-entering the same channel
                        if (!isReEnter(radioChannel))
                            BeatPreference.setRadioSlotId(radioChannel.getId(), "default");

                        // Passes episode -1 and the stored slot. The slot is "default" unless the
                        // tap re-enters the current channel, in which case the slot chosen earlier
                        // is kept.
                        RadioChannelFragment.this.play(radioChannel, trackId, -1, BeatPreference.getRadioSlotId(radioChannel.getId()));
                    }
                }

                @Override
                public void onSituationChannelItemClickListener(SituationRecoChannel situationRecoChannel) {
                    BeatApp.isMusicExplicitPlay = true;

                    RadioChannel radioChannel = situationRecoChannel.getChannel();
                    // A slot id of -1 maps to "default", and any other id to its decimal string (7
                    // becomes "7"). This string is compared with the stored slot in
                    // isReEnterWhilePlaying.
                    String slotId = situationRecoChannel.getSlotId() == -1 ? "default" : String.valueOf(situationRecoChannel.getSlotId());

                    if (updatePlayServiceAndContext() && isReEnterWhilePlaying(radioChannel, slotId)) {
                        RadioFragment radioFragment = getRadioFragment();
                        NowPlayingActivity.Companion.start((BeatActivity) radioFragment.getActivity(), 0);
                        BeatApp.setRadioChannelPlayParameters(null);
                    } else if (situationRecoChannel.isLandingItem()) {
                        CPCHelper.launchCpcLanding(getActivity(), situationRecoChannel.getLandingUrl(), null);
                    } else {
                        // The slot is stored first so that getRadioSlotId in the play call below
                        // reads it back.
                        BeatPreference.setRadioSlotId(radioChannel.getId(), slotId);
                        int episodeNo = situationRecoChannel.getEpisodeNo();

                        // PodCast case
                        if ("podcast".equals(radioChannel.getChannelType())) {
                            BeatPreference.setShouldPlayPodCastEpisode(radioChannel.getId(), episodeNo, "");
                            BeatPreference.setShouldPlayPodCastStream(radioChannel.getId(), 0, 0);
                            BeatApp.lockPodCastSave = true;
                        }

                        // trackId is null here, so the track-given flag in the play parameters is
                        // false.
                        RadioChannelFragment.this.play(radioChannel, null, episodeNo, BeatPreference.getRadioSlotId(radioChannel.getId()));
                    }
                }
            });
        }
    }

    void play(RadioChannel radioChannel, String trackId, int episode, String slot) {
        playInternal(radioChannel, trackId, episode, slot);
    }

    void playInternal(RadioChannel radioChannel, String trackId, int episode, String slot) {
        // The sixth argument is true only when a non-empty trackId was passed; the other flags are
        // fixed values.
        RadioChannelPlayParameters bean = new RadioChannelPlayParameters(TrackHelper.convertCaptionToTrack(trackId), episode, slot,
                true, null, !TextUtils.isEmpty(trackId), false);
        // For the friends-star channel, its curator is recorded as the bean owner.
        if (radioChannel.channelIs(RadioChannel.SPECIFIC_CHANNEL_ID.FRIENDS_STAR_CHANNEL)) {
            bean.owner = radioChannel.getCuratedBy();
        }

        bean.setRadioChannel(radioChannel);
        bean.radioSessionId = mRadioSessionId;
        bean.initiatedBy = RadioPlayContext.InitiatedBy.USER;

        // getRadioFragment throws ClassCastException when the parent fragment is not a
        // RadioFragment.
        getRadioFragment().checkChannelTypeAndPlayChannel(radioChannel, bean);
    }

    /**
     * Without a session id this returns at once and the callback is never called. With
     * onlyCacheUpdate true, a success neither stores the data nor calls the callback, while an
     * error still reaches the callback if one was given.
     */
    final void getSectionsFromServer(final boolean onlyCacheUpdate, final CompleteCallback<List<RadioSection>> callback) {
        if (!TextUtils.isEmpty(mRadioSessionId)) {
            if (getSectionsFuture != null && getSectionsFuture.isDone() == false) {
                getSectionsFuture.cancel(true);
                getSectionsFuture = null;
            }

            getSectionsFuture = mRadioService.getRadioSections(mRadioSessionId);
            then(getSectionsFuture, new CompleteCallback<List<RadioSection>>() {
                @Override
                protected void onSuccess(final List<RadioSection> data) {
                    if (!onlyCacheUpdate) {
                        // Null data is passed to the callback with a NullPointerException and does
                        // not replace the previous mRadioSections.
                        NullPointerException error = null;
                        if (data != null) {
                            mRadioSections = data;
                        } else {
                            error = new NullPointerException("Radio channels from server are null");
                        }

                        if (callback != null)
                            callback.onComplete(data, error);
                    }
                }

                @Override
                protected void onError(Throwable error) {
                    super.onError(error);

                    if (callback != null)
                        callback.onComplete(null, error);
                }
            });
        }
    }

    /**
     * Gets the player service synchronously, then its current play context. On a RemoteException
     * it clears both fields and returns false.
     */
    final boolean updatePlayServiceAndContext() {
        mIBeatPlayerService = BeatApp.getInstance().getPlayerServiceSync();

        boolean isValid = true;

        try {
            mIBeatPlayContext = mIBeatPlayerService.getPlayContext();
        } catch (RemoteException e) {
            mIBeatPlayerService = null;
            mIBeatPlayContext = null;
            isValid = false;
        }

        return isValid;
    }

    /**
     * Slot-aware check, true only when the stored slot equals slotId, the playing context's
     * channel id matches, and the player reports playing. Example: stored "default", tapped
     * "default", both ids 12, playing gives true; a tapped slot of "3" gives false. A
     * RemoteException counts as not playing.
     */
    final boolean isReEnterWhilePlaying(RadioChannel radioChannel, String slotId) {
        boolean isReEnter = false;

        if (isValidatePlayContext() && radioChannel != null) {
            String oldSlotId = BeatPreference.getRadioSlotId(radioChannel.getId());
            int oldChannelId = ((RadioPlayContext) mIBeatPlayContext).getChannelId();

            boolean isPlaying = false;
            try {
                isPlaying = mIBeatPlayerService.isPlaying();
            } catch (RemoteException e) {
            }

            isReEnter = oldSlotId.equals(slotId) && radioChannel.getId() == oldChannelId && isPlaying;
        }

        return isReEnter;
    }

    /**
     * Compares the whole channel with RadioChannel.equals against the context's channel, ignoring
     * the slot; a NullPointerException while reading it yields false.
     */
    final boolean isReEnterWhilePlaying(RadioChannel radioChannel) {
        boolean isReEnter = false;

        if (isValidatePlayContext() && radioChannel != null) {
            RadioChannel oldRadioChannel;
            try {
                oldRadioChannel = ((RadioPlayContext) mIBeatPlayContext).radioChannel;
            } catch (NullPointerException e) {
                return false;
            }

            boolean isPlaying = false;
            try {
                isPlaying = mIBeatPlayerService.isPlaying();
            } catch (RemoteException e) {
            }

            isReEnter = radioChannel.equals(oldRadioChannel) && isPlaying;
        }

        return isReEnter;
    }

    /**
     * Compares channel ids only and ignores play state; play() uses it to keep the stored slot
     * when the current channel is tapped again.
     */
    final boolean isReEnter(RadioChannel radioChannel) {
        boolean isReEnter = false;

        if (isValidatePlayContext() && radioChannel != null) {
            int oldChannelId;
            try {
                oldChannelId = ((RadioPlayContext) mIBeatPlayContext).getChannelId();
            } catch (NullPointerException e) {
                return false;
            }

            isReEnter = radioChannel.getId() == oldChannelId;
        }

        return isReEnter;
    }

    /**
     * Asks the service again only when no context is cached; the result is true only for a
     * RadioPlayContext.
     */
    private boolean isValidatePlayContext() {
        boolean isValidate = mIBeatPlayContext != null;
        if (!isValidate) {
            isValidate = updatePlayServiceAndContext() && mIBeatPlayContext != null;
        }

        return isValidate && (mIBeatPlayContext instanceof RadioPlayContext);
    }

    /**
     * Replaces the sections from the server and rebuilds the list, but only if the fragment is
     * still added when the result arrives.
     */
    private void reloadFromServer() {
        getSectionsFromServer(false, new CompleteCallback<List<RadioSection>>() {
            @Override
            protected void onSuccess(List<RadioSection> data) {
                if (isAdded()) {
                    initRadioChannelListView();
                }
            }
        });
    }

    /**
     * The first play-state change that carries a context ends new-user mode and rebuilds the list;
     * radio contexts also refresh the visible item states.
     */
    public void onEventMainThread(Events.PlayStateChangeEvent event) {
        if (event != null && event.getPlayContext() != null) {
            if (radioChannelListView != null) {
                if (radioChannelListView.isNewUserMode) {
                    radioChannelListView.isNewUserMode = false;
                    initRadioChannelListView();
                }

                if (event.getPlayContext() instanceof RadioPlayContext) {
                    radioChannelListView.channelRecyclerView.updateVisibleChildState();
                }
            }
        }
    }

    public void onEventMainThread(Events.RadioChannelEditedEvent event) {
        // Only mode 3 reloads; every other mode is ignored.
        if (event.getMode() == 3) {
            reloadFromServer();
        }
    }

    public void onEventMainThread(Events.RadioPlayTimeOutEvent event) {

    }

    public void onEventMainThread(Events.HomeSameMenuCalledEvent event) {
        // Selecting the radio menu again while it is shown reloads the sections.
        if (event.getMenu() == R.id.menu_radio) {
            reloadFromServer();
        }
    }
}
