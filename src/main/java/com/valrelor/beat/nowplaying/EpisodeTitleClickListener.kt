/*
 * Opens the episodes dialog for the current channel and radio session when the episode title is
 * tapped. The dialog is preselected with the stored episode and wired to the dim/restore and
 * selection callbacks.
 */
package com.valrelor.beat.nowplaying

import android.view.View

import com.valrelor.beat.activities.BeatActivity
import com.valrelor.beat.dialogs.EpisodesDialogFragment

internal class EpisodeTitleClickListener(internal val callback: EpisodeListCallback) : View.OnClickListener {
    override fun onClick(view: View) {
        // Taps are ignored while the pager's scroll lock is on, for example during a voice caption
        // toggle.
        if (callback.fragment.trackViewPager.preventScroll) {
            return
        }
        EpisodesDialogFragment.showDialog(callback.fragment.activity as BeatActivity, callback.fragment.mRadioChannelPlayParameters.radioSessionId, callback.fragment.mRadioChannelPlayParameters.radioChannel.id.toString(), callback.fragment.mRadioChannelPlayParameters.radioChannel.curatedBy, "episodes", callback.fragment.mRadioChannelPlayParameters.episode, callback.dialogStateListener, EpisodeSelectListener(this))
    }
}
