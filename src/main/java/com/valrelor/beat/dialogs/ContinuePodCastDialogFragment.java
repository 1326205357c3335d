/*
 * Shows a framed-less dialog that lets the user pick how to play a podcast channel: continue where
 * it left off, start from the first episode, or choose an episode from a list. The static show
 * method passes the channel through fragment arguments and stores the listener directly, and
 * onCreate reads the channel back. onCreateView reads saved playback state from BeatPreference to
 * decide whether the continue and first buttons appear. It then fetches a radio session id
 * followed by that channel's episodes, and fills the list when both arrive. Every choice reports
 * to the listener and then dismisses the dialog.
 */
package com.valrelor.beat.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrelor.beat.R;
import com.valrelor.beat.activities.BeatActivity;
import com.valrelor.beat.api.model.RadioChannel;
import com.valrelor.beat.api.model.RadioEpisode;
import com.valrelor.beat.api.services.RadioService;
import com.valrelor.beat.concurrent.CompleteCallable;
import com.valrelor.beat.preference.BeatPreference;
import com.valrelor.beat.widgets.BeatProgressBar;
import com.valrelor.beat.widgets.DividerItemDecoration;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public final class ContinuePodCastDialogFragment extends BeatDialogFragment {
    /**
     * Read from the arguments in onCreate and used by onCreateView for preference keys, the
     * description and the episode request.
     */
    RadioChannel channel;
    /**
     * Assigned directly rather than through the arguments bundle, so it is null on a fragment the
     * framework recreates; each callback checks it before use.
     */
    OnSelectListener listener;
    private LinearLayout containerButtons;
    private TextView txtDescription;
    private TextView txtEpisodeTitle;
    private TextView btnFirst;
    private TextView btnContinue;
    BeatProgressBar progressBar;
    RecyclerView rvEpisodes;
    RadioService radioService;

    public static void show(BeatActivity activity, RadioChannel channel, OnSelectListener listener) {
        ContinuePodCastDialogFragment dialogFragment = new ContinuePodCastDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("channel", channel);
        dialogFragment.setArguments(bundle);
        dialogFragment.listener = listener;

        try {
            // commitAllowingStateLoss lets the dialog be added even after the activity saved its
            // state, and any exception is swallowed, so a failed show leaves no dialog and reports
            // nothing.
            activity.getSupportFragmentManager().beginTransaction().add(dialogFragment, "continue_pod_cast").commitAllowingStateLoss();
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No frame, with the toolbar theme supplying the dialog's look.
        setStyle(STYLE_NO_FRAME, R.style.BlackToolbarTheme);

        Bundle bundle = getArguments();
        if (bundle.containsKey("channel")) {
            channel = bundle.getParcelable("channel");
        }

        // One service per fragment, used for both the session and the episode requests.
        radioService = new RadioService(getActivity());
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background lets the inflated layout draw its own background and
        // shape.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The window is only touched when a dialog exists; with a null dialog no dimming or
        // animation is applied.
        if (getDialog() != null) {
            Window window = getDialog().getWindow();

            WindowManager.LayoutParams wp = window.getAttributes();
            // Dims what is behind the dialog to half strength; the flag below is what turns
            // dimming on.
            wp.dimAmount = 0.5f;
            wp.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            window.setAttributes(wp);
            window.setWindowAnimations(R.style.FadeDialogWindowAnimation);

        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_continue_pod_cast, viewGroup, true);
        containerButtons = (LinearLayout) view.findViewById(R.id.container_buttons);
        txtDescription = (TextView) view.findViewById(R.id.txt_description);
        txtEpisodeTitle = (TextView) view.findViewById(R.id.txt_episode_title);
        btnFirst = (TextView) view.findViewById(R.id.btn_first);
        btnContinue = (TextView) view.findViewById(R.id.btn_continue);
        rvEpisodes = (RecyclerView) view.findViewById(R.id.rv_episodes);
        progressBar = (BeatProgressBar) view.findViewById(R.id.progress_bar);

        Pair<Integer, Integer> pair = BeatPreference.getShouldPlayPodCastStream(channel.getId());
        // Playback counts as resumable when either stored value is nonzero; a pair of (0, 0) means
        // no saved position.
        boolean shouldPlayPodCast = pair.first != 0 || pair.second != 0;
        Pair<Integer, String> episodePair = BeatPreference.getShouldPlayPodCastEpisode(channel.getId());
        // With a saved position the title is the stored episode name, otherwise a prompt to select
        // an episode.
        String episodeTitle = shouldPlayPodCast ? episodePair.second : getString(R.string.select_an_episode);

        // Without a saved position the continue and first buttons are hidden, so the list is the
        // only choice, and the description shows the channel name.
        if (!shouldPlayPodCast) {
            containerButtons.setVisibility(View.GONE);
            txtDescription.setText(channel.getName());
        }

        txtEpisodeTitle.setText(episodeTitle);

        // Two chained requests: the session id first, then the channel's episodes for that
        // session. Errors are not inspected; an empty session id or a null episode list simply
        // leaves the progress bar showing.
        then(radioService.getRadioSessionId(), new CompleteCallable<String>() {
            @Override
            public void onComplete(final String sessionId, Throwable error) {
                // isAdded guards against the result arriving after the dialog was dismissed or
                // detached, when getActivity could be null.
                if (isAdded() && !TextUtils.isEmpty(sessionId)) {
                    then(radioService.getEpisodes(sessionId, channel.getId()), new CompleteCallable<List<RadioEpisode>>() {
                        @Override
                        public void onComplete(List<RadioEpisode> episodes, Throwable error) {
                            if (isAdded() && episodes != null) {
                                // Swaps the loading indicator for the list only once episodes
                                // exist; an empty list still replaces it.
                                progressBar.setVisibility(View.GONE);
                                rvEpisodes.setVisibility(View.VISIBLE);

                                LinearLayoutManager manager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
                                rvEpisodes.setLayoutManager(manager);
                                rvEpisodes.addItemDecoration(new DividerItemDecoration(getActivity(), R.drawable.default_recycler_divider));
                                rvEpisodes.setAdapter(new EpisodesRecyclerAdapter(episodes, new EpisodesRecyclerAdapter.OnEpisodeSelectListener() {
                                    @Override
                                    public void onSelect(RadioEpisode episode) {
                                        if (listener != null) {
                                            listener.onEpisode(episode);
                                        }

                                        // Dismisses after notifying, so a selection always closes
                                        // the dialog even with no listener.
                                        dismiss();
                                    }
                                }));
                            }
                        }
                    });
                }
            }
        });

        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onContinue();
                }

                dismiss();
            }
        });

        btnFirst.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onFirst();
                }

                dismiss();
            }
        });

        return view;
    }

    /**
     * Callbacks for the three outcomes; exactly one of them fires per choice, and none fires if
     * the dialog is closed another way.
     */
    public interface OnSelectListener {
        void onFirst();
        void onContinue();
        void onEpisode(RadioEpisode episode);
    }

    /**
     * Binds each episode to a row showing its name and a duration-and-date line, and forwards row
     * taps to the listener.
     */
    static final class EpisodesRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<RadioEpisode> episodes;
        private OnEpisodeSelectListener listener;

        public interface OnEpisodeSelectListener {
            void onSelect(RadioEpisode episode);
        }

        public EpisodesRecyclerAdapter(List<RadioEpisode> episodes, OnEpisodeSelectListener listener) {
            this.episodes = episodes;
            this.listener = listener;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
            return new EpisodeViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.episode_recycler_item_view, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Read before the type check so the click handler below captures this position's
            // episode, which may be null.
            final RadioEpisode episode = episodes.get(position);

            if (holder instanceof EpisodeViewHolder) {
                final EpisodeViewHolder viewHolder = (EpisodeViewHolder) holder;
                if (episode != null) {
                    viewHolder.txtEpisodeTitle.setText(episode.getName());

                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(episode.getCreatedAt());

                    // Calendar.MONTH is zero-based, hence the +1; %02d pads so the first month
                    // prints as 01 and day 5 as 05.
                    String date = String.format(Locale.getDefault(), "%d.%02d.%02d",
                            calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
                    // Divides by 60 and truncates, so a duration of 3599 gives 59 minutes, not 60.
                    int durationInMinutes = (int) (episode.getDuration() / 60);

                    Context context = viewHolder.itemView.getContext();
                    String durationString = context.getString(R.string.timer_settings_n_minutes, durationInMinutes);

                    // Joins the minutes text and the date with a bullet operator character.
                    viewHolder.txtEpisodeDescription.setText(String.format("%s \u2219 %s", durationString, date));
                }

                // A fresh listener is set on each bind, so a recycled row always reports the
                // episode it currently shows.
                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null) {
                            listener.onSelect(episode);
                        }
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            return episodes.size();
        }

        /**
         * Inner class, holding the two text views looked up once per inflated row.
         */
        final class EpisodeViewHolder extends RecyclerView.ViewHolder {
            TextView txtEpisodeTitle;
            TextView txtEpisodeDescription;

            public EpisodeViewHolder(View itemView) {
                super(itemView);

                txtEpisodeTitle = (TextView) itemView.findViewById(R.id.txt_episode_title);
                txtEpisodeDescription = (TextView) itemView.findViewById(R.id.txt_episode_description);
            }
        }
    }
}
