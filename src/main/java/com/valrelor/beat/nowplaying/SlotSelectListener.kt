/*
 * Handles a slot chosen in the slot list dialog: it saves the slot per channel, updates the play
 * parameters and the title, and then refreshes the channel.
 */
package com.valrelor.beat.nowplaying

import com.valrelor.beat.api.model.RadioChannelSlot
import com.valrelor.beat.dialogs.SlotListDialog
import com.valrelor.beat.preference.BeatPreference

internal class SlotSelectListener(private val clickListener: SlotTitleClickListener) : SlotListDialog.OnSlotCallback {
    override fun onSlotSelect(radioChannelId: Int, slot: RadioChannelSlot) {
        BeatPreference.setRadioSlotId(radioChannelId, slot.id)

        // The adapter's last played parameter is set before the slot id changes and before the
        // channel refresh runs.
        clickListener.callback.fragment.pagerAdapter.lastPlayedParameter = clickListener.callback.fragment.mRadioChannelPlayParameters
        clickListener.callback.fragment.mRadioChannelPlayParameters.slot = slot.id
        clickListener.callback.fragment.setSlotText(clickListener.callback.dialogStateListener)
        RadioTrackFragment.refreshRadioChannel(clickListener.callback.fragment, true)
    }
}
