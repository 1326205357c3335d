/*
 * Passes the episode number picked in the episodes dialog to the fragment as a forced episode.
 */
package com.valrelor.beat.nowplaying

import com.valrelor.beat.dialogs.EpisodesDialogFragment

internal class EpisodeSelectListener(private val clickListener: EpisodeTitleClickListener) : EpisodesDialogFragment.OnEpisodeSelectListener {
    override fun onEpisodeSelect(episode: Int) {
        clickListener.callback.fragment.setForceEpisode(episode)
    }
}
