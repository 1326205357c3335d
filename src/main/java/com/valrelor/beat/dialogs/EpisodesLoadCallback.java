/*
 * Completion callback for the episode request: a null or empty result shows an error toast and
 * leaves the list without an adapter. Otherwise it stores a new adapter on the fragment and
 * attaches the item click listener that reads from it.
 */
package com.valrelor.beat.dialogs;

import com.valrelor.beat.R;
import com.valrelor.beat.adapters.EpisodeListAdapter;
import com.valrelor.beat.concurrent.CompleteCallback;
import com.valrelor.beat.widgets.BeatToastDialog;

import java.util.List;

final class EpisodesLoadCallback extends CompleteCallback {
    final EpisodesDialogFragment fragment;

    EpisodesLoadCallback(EpisodesDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    protected final void onSuccess(Object o) {
        List episodes = (List) o;
        if (episodes == null || episodes.size() == 0) {
            BeatToastDialog.showError(R.string.no_episode_exists);
            return;
        }

        // A negative current episode uses the list size, e.g. 12 episodes and -1 give 12;
        // otherwise the next number is used, e.g. 3 gives 4.
        int latestEpisodeNo = fragment.currentEpisode < 0 ? episodes.size() : fragment.currentEpisode + 1;
        fragment.adapter = new EpisodeListAdapter(fragment.getActivity(), episodes, latestEpisodeNo);
        fragment.lvEpisodes.setAdapter(fragment.adapter);
        fragment.lvEpisodes.setOnItemClickListener(new EpisodeItemClickListener(this));
    }
}
