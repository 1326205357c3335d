/*
 * Opens the slot list dialog in the fragment's child fragment manager when the slot title is
 * tapped, unless the pager's scroll lock is on.
 */
package com.valrelor.beat.nowplaying

import android.view.View

import com.valrelor.beat.dialogs.SlotListDialog

internal class SlotTitleClickListener(internal val callback: SlotCallback) : View.OnClickListener {
    override fun onClick(view: View) {
        if (callback.fragment.trackViewPager.preventScroll) {
            return
        }
        SlotListDialog.createDialog(callback.fragment.childFragmentManager, "slot", callback.fragment.mRadioChannelPlayParameters.radioChannel, callback.fragment.mRadioChannelPlayParameters.radioSessionId, callback.dialogStateListener, SlotSelectListener(this))
    }
}
