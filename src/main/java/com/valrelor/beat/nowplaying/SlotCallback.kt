/*
 * Chooses which slot to show for the fragment's channel from a fetched slot list. It sets the
 * toolbar title to the channel name plus the slot name, clickable to open the slot picker, and
 * stores the chosen slot id in the play parameters. On an empty or null list, or on an error, only
 * the channel name is shown.
 */
package com.valrelor.beat.nowplaying

import com.valrelor.beat.api.model.RadioChannelSlot
import com.valrelor.beat.concurrent.CompleteCallback
import com.valrelor.beat.dialogs.BeatDialogFragment
import com.valrelor.beat.preference.BeatPreference

internal class SlotCallback(internal val fragment: RadioTrackFragment, internal val dialogStateListener: BeatDialogFragment.OnDialogStateChangeListener) : CompleteCallback<Any>() {
    override fun onSuccess(arg: Any?) {
        val channelSlots = arg as List<RadioChannelSlot>?
        if (fragment.toolbar == null || !fragment.isAdded) {
            return
        }

        if (channelSlots == null || channelSlots.size == 0) {
            fragment.toolbar.setTitle(fragment.mRadioChannelPlayParameters.radioChannel.name)
        } else {
            // A saved slot id for this channel wins whenever it matches a listed slot.
            val slotId = BeatPreference.getRadioSlotId(fragment.mRadioChannelPlayParameters.radioChannel.id)
            var slot: RadioChannelSlot? = null
            for (channelSlot in channelSlots) {
                if (slotId.equals(channelSlot.id)) {
                    slot = channelSlot
                    break
                }
            }
            // With no saved match, the first slot flagged as default is used, or else the first
            // slot. For example, slots [a, b(default)] with no saved id gives b.
            if (slot == null) {
                slot = channelSlots[0]
                for (channelSlot in channelSlots) {
                    if (channelSlot.isDefaultSlot) {
                        slot = channelSlot
                        break
                    }
                }
            }
            fragment.mRadioChannelPlayParameters.slot = slot!!.id
            fragment.toolbar.setWrapperTitle(fragment.mRadioChannelPlayParameters.radioChannel.name, slot.name, SlotTitleClickListener(this))
        }
    }

    override fun onError(exception: Throwable) {
        if (fragment.toolbar != null) {
            fragment.toolbar.setTitle(fragment.mRadioChannelPlayParameters.radioChannel.name)
        }
    }
}
