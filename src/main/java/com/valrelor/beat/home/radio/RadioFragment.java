/*
 * A container fragment that always shows a fresh RadioChannelFragment in its inner layout and can
 * start playback of a channel named in its arguments. When the arguments carry a numeric
 * channel_id, onResume chains two RadioService calls (session id, then channel), optionally asks
 * for an ad, and for podcasts may show a continue dialog. Every playback path ends in
 * playSelectedRadioChannel, which stores the parameters on BeatApp and opens the now-playing
 * screen. The arguments are cleared once read, so one set of arguments triggers playback once.
 */
package com.valrelor.beat.home.radio;

import com.valrelor.beat.helpers.TrackHelper;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.R;
import com.valrelor.beat.activities.BeatActivity;
import com.valrelor.beat.activities.NowPlayingActivity;
import com.valrelor.beat.api.model.RadioAd;
import com.valrelor.beat.api.model.RadioChannel;
import com.valrelor.beat.api.model.RadioEpisode;
import com.valrelor.beat.api.services.RadioService;
import com.valrelor.beat.concurrent.CompleteCallable;
import com.valrelor.beat.concurrent.CompleteCallback;
import com.valrelor.beat.dialogs.ContinuePodCastDialogFragment;
import com.valrelor.beat.fragments.BeatFragment;
import com.valrelor.beat.helpers.beans.RadioChannelPlayParameters;
import com.valrelor.beat.helpers.ga.GAHelper;
import com.valrelor.beat.helpers.ga.GAStateMachine;
import com.valrelor.beat.helpers.ga.GAValue;
import com.valrelor.beat.preference.BeatPreference;
import com.valrelor.beat.services.BeatPlaybackService;
import com.valrelor.beat.services.impl.context.RadioPlayContext;


import java.util.concurrent.Future;

public class RadioFragment extends BeatFragment {
    public static boolean isForeground;

    /**
     * Attaches an empty Bundle so getArguments() is non-null; callers can add keys such as
     * channel_id or initialAdPlacement before the fragment resumes.
     */
    public static RadioFragment getDefault() {
        RadioFragment fragment = new RadioFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Static and unconditional: every call returns true without consulting any fragment state.
     */
    public static boolean callOnBackPressed() {
        return true;
    }

    /**
     * Builds a new child on every call, so any previous child's state is discarded rather than
     * reused.
     */
    public final void switchFragment() {
        // With no activity the fragment is detached, and its child fragment manager cannot host
        // the child, so nothing is done.
        if (getActivity() != null) {
            FragmentManager fragmentManager = getChildFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            RadioChannelFragment fragment = new RadioChannelFragment();
            // Only initialAdPlacement is forwarded to the child; the play-related keys stay with
            // this fragment for onResume.
            if (getArguments() != null && getArguments().containsKey("initialAdPlacement")) {
                Bundle bundle = new Bundle();
                bundle.putString("initialAdPlacement", getArguments().getString("initialAdPlacement"));
                fragment.setArguments(bundle);
            }

            // Removing the old child first keeps at most one fragment under the radio_sub_fragment
            // tag.
            if (fragmentManager.findFragmentByTag("radio_sub_fragment") != null) {
                fragmentTransaction.remove(fragmentManager.findFragmentByTag("radio_sub_fragment"));
            }

            if (!fragment.isAdded()) {
                fragmentTransaction.add(R.id.radio_inner_fragment, fragment, "radio_sub_fragment");
            } else {
                fragmentTransaction.replace(R.id.radio_inner_fragment, fragment, "radio_sub_fragment");
            }

            fragmentTransaction.addToBackStack(null);
            try {
                // Committing allowing state loss lets this run even after the host saved its
                // state; the change may then be lost on restore, and NullPointerException or
                // IllegalStateException from the commit is swallowed.
                fragmentTransaction.commitAllowingStateLoss();
            } catch (NullPointerException | IllegalStateException e) {
                // A failed commit is ignored.
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here so it exists before onStart, which uses it on every start.
        this.gaState = new GAStateMachine();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_new_radio, container, false);
        // Called while the view is being created, so each new view gets a freshly built child.
        switchFragment();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Resetting first means every start moves to RADIO from the same machine state; the value
        // sent as the screen view is what peekTransition returns for TERMINAL.
        this.gaState.resetMachineState();
        this.gaState.transition(GAValue.STATE.RADIO);
        GAHelper.getInstance().sendScreenView(this.gaState.peekTransition(GAValue.STATE.TERMINAL));
    }

    @Override
    public void onResume() {
        super.onResume();

        Bundle args = getArguments();
        if (args == null || !args.containsKey("channel_id")) {
            return;
        }

        String channelIdText = args.getString("channel_id");
        // The emptiness check is needed because isDigitsOnly returns true for an empty string;
        // signs fail isDigitsOnly, so "-3" returns here.
        if (TextUtils.isEmpty(channelIdText) || !TextUtils.isDigitsOnly(channelIdText)) {
            return;
        }

        final int channelId = Integer.parseInt(channelIdText);
        // -1 marks "no episode requested"; checkChannelTypeAndPlayChannel compares against it.
        final int episodeNo = args.getInt("channel_episode_no", -1);
        final String slotId = args.getString("channel_slot_id");
        final String trackId = args.getString("track_id");
        final String byFriendId = args.getString("by");
        final String initialAdPlacement = args.getString("initialAdPlacement", null);
        final RadioPlayContext.InitiatedBy initiatedBy = (RadioPlayContext.InitiatedBy) args.getSerializable("initiated_by");

        Log.i("RadioFragment", "Start radio fragment in play mode: channelId: " + channelId + ", trackId: " + trackId);

        // The slot is saved for the channel before any network work, so it is stored even if the
        // later calls fail.
        if (!TextUtils.isEmpty(slotId)) {
            BeatPreference.setRadioSlotId(channelId, slotId);
        }
        final View view = getView();
        if (view != null) {
            // The posted work runs after onResume returns, when args.clear() has already run; it
            // only reads the final locals captured above, so clearing does not affect it.
            view.post(new Runnable() {
                @Override
                public void run() {
                    // The sixth argument is true only when a non-empty track_id was supplied.
                    final RadioChannelPlayParameters bean = new RadioChannelPlayParameters(
                            TrackHelper.convertCaptionToTrack(trackId),
                            episodeNo,
                            slotId,
                            true,
                            null,
                            (! TextUtils.isEmpty(trackId)),
                            false
                    );
                    bean.owner = byFriendId;
                    bean.initiatedBy = initiatedBy;
                    final RadioService radioService = new RadioService(getActivity());
                    // An empty session id or a null channel ends the chain silently, with no
                    // playback and no error.
                    then(radioService.getRadioSessionId(), new CompleteCallback() {
                        @Override
                        protected void onSuccess(Object result) {
                            final String radioSessionId = (String) result;
                            if (!TextUtils.isEmpty(radioSessionId)) {
                                bean.radioSessionId = radioSessionId;
                                then(radioService.getChannel(radioSessionId, byFriendId, channelId, false, slotId), new CompleteCallback() {
                                    @Override
                                    protected void onSuccess(Object result) {
                                        RadioChannel radioChannel = (RadioChannel) result;
                                        if (radioChannel != null) {
                                            bean.setRadioChannel(radioChannel);
                                            // With an ad placement the ad check runs first; it
                                            // ends in checkChannelTypeAndPlayChannel too, so both
                                            // branches reach the same playback decision.
                                            if (null != initialAdPlacement) {
                                                checkAdNewPolicyAndPlayChannel(radioSessionId, bean, initialAdPlacement);
                                            } else {
                                                checkChannelTypeAndPlayChannel(radioChannel, bean);
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            });
        }

        // Clearing stops a later resume of this fragment from starting the same channel again.
        args.clear();
    }

    /**
     * A non-podcast channel, or a null radioChannel argument, plays at once. For a podcast the
     * decision reads bean.radioChannel rather than the argument, and nothing plays if that field
     * is null.
     */
    public final void checkChannelTypeAndPlayChannel(RadioChannel radioChannel, final RadioChannelPlayParameters bean) {
        if (radioChannel != null && "podcast".equals(radioChannel.getChannelType())) {
            RadioChannel channel = bean.radioChannel;
            if (channel != null) {
                final int channelId = channel.getId();
                // A requested episode that differs from the saved one is forced and played without
                // asking. No requested episode, or a match with the saved one, offers the continue
                // dialog.
                if (bean.episode != -1 && bean.episode != BeatPreference.getShouldPlayPodCastEpisode(channelId).first) {
                    // Example: requested episode 4 against a saved episode 2 sets forceEpisode and
                    // plays 4 directly; a requested 2, or -1, shows the dialog instead.
                    bean.forceEpisode = true;
                    playSelectedRadioChannel(bean);
                } else {
                    ContinuePodCastDialogFragment.show((BeatActivity)getActivity(), channel, new ContinuePodCastDialogFragment.OnSelectListener() {
                        @Override
                        public void onContinue() {
                            playSelectedRadioChannel(bean);
                        }

                        @Override
                        public void onFirst() {
                            // Resets the channel's stored stream values to 0, 0 and raises the
                            // global lockPodCastSave flag before playback starts.
                            BeatPreference.setShouldPlayPodCastStream(channelId, 0, 0);
                            BeatApp.lockPodCastSave = true;
                            playSelectedRadioChannel(bean);
                        }

                        @Override
                        public void onEpisode(RadioEpisode episode) {
                            // Saves the picked episode's number and name, then takes the same
                            // reset-and-play path as onFirst.
                            BeatPreference.setShouldPlayPodCastEpisode(channelId, episode.getNo(), episode.getName());
                            onFirst();
                        }
                    });
                }
            }
        } else {
            playSelectedRadioChannel(bean);
        }
    }

    protected final void checkAdNewPolicyAndPlayChannel(final String mRadioSessionId, final RadioChannelPlayParameters bean, String initialAdPlacement) {
        // Uses the application instance rather than the activity, so the request does not depend
        // on this fragment staying attached.
        final RadioService radioService = new RadioService(BeatApp.getInstance());
        final RadioChannel radioChannel = bean.radioChannel;
        // When the bean has no channel, the id argument becomes the string "null", because
        // String.valueOf receives a null Integer.
        Future<RadioAd> playChannelWithAdFuture = radioService.checkAdNewPolicy(mRadioSessionId,
                String.valueOf(radioChannel != null ? radioChannel.getId() : null),
                BeatPlaybackService.getPlayedTime(),
                BeatPlaybackService.getTodayPlayedTime(),
                BeatPreference.getRadioSkipCount(),
                BeatPreference.isAdDebugMode(BeatApp.getInstance(),initialAdPlacement),
                initialAdPlacement);
        // The error argument is never inspected: the result is stored as bean.ad as it arrives,
        // and playback continues whether or not the check succeeded.
        then(playChannelWithAdFuture, new CompleteCallable() {
            @Override
            public void onComplete(Object result, Throwable error) {
                RadioAd radioAd = (RadioAd) result;
                bean.ad = radioAd;
                checkChannelTypeAndPlayChannel(radioChannel, bean);
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * The parameters are set on BeatApp before the activity is started, so they are already in
     * place when the now-playing screen launches.
     */
    static void playSelectedRadioChannel(RadioChannelPlayParameters bean) {
        BeatApp.setRadioChannelPlayParameters(bean);
        NowPlayingActivity.Companion.startRadioPlayContextActivity();
    }
}
