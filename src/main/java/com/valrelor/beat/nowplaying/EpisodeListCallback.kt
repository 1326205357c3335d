/*
 * Turns a fetched episode list into the toolbar title for the fragment's channel. The title is
 * either the bare channel name, or the channel name plus the chosen episode's name with a click
 * handler that opens the episode picker. The chosen episode number is written back into the play
 * parameters, so the picker later opens on it.
 */
package com.valrelor.beat.nowplaying

import com.valrelor.beat.api.model.RadioEpisode
import com.valrelor.beat.concurrent.CompleteCallable
import com.valrelor.beat.dialogs.BeatDialogFragment

internal class EpisodeListCallback(internal val fragment: RadioTrackFragment, internal val dialogStateListener: BeatDialogFragment.OnDialogStateChangeListener) : CompleteCallable<Any> {
    override fun onComplete(response: Any?, exception: Throwable?) {
        // The cast is unchecked, and the exception argument is never read; a null response falls
        // through to the plain channel-name title.
        val episodes = response as List<RadioEpisode>?
        if (fragment.toolbar == null || !fragment.isAdded) {
            // The fragment is detached or has no toolbar, so there is nothing to update.
            return
        }

        if (episodes == null || episodes.size == 0) {
            fragment.toolbar.setTitle(fragment.mRadioChannelPlayParameters.radioChannel.name)
        } else {
            val episodeNo = fragment.mRadioChannelPlayParameters.episode
            try {
                var selectedEpisode: RadioEpisode? = null
                // A negative stored number means no episode has been chosen yet, so the first
                // episode is used. Otherwise the matching number is searched for, and if none
                // matches, the title is left untouched.
                if (episodeNo >= 0) {
                    for (episode in episodes) {
                        if (episode.no == episodeNo) {
                            selectedEpisode = episode
                            break
                        }
                    }
                } else {
                    selectedEpisode = episodes[0]
                }
                if (selectedEpisode != null) {
                    fragment.mRadioChannelPlayParameters.episode = selectedEpisode.no
                    fragment.toolbar.setWrapperTitle(fragment.mRadioChannelPlayParameters.radioChannel.name, selectedEpisode.name, EpisodeTitleClickListener(this))
                }
            } catch (e: ArrayIndexOutOfBoundsException) {
                fragment.toolbar.setTitle(fragment.mRadioChannelPlayParameters.radioChannel.name)
            }

        }


    }
}
