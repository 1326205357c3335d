/*
 * Opens the channel action sheet for the fragment's current radio channel on each click, passing
 * the fragment's full channel list along with it.
 */
package com.valrelor.beat.nowplaying

import android.view.View

import com.valrelor.beat.dialogs.action.ChannelActionSheet

class ChannelActionClickListener(private val fragment: RadioTrackFragment) : View.OnClickListener {
    override fun onClick(v: View) {
        ChannelActionSheet.show(fragment.activity, fragment.mRadioChannelPlayParameters.radioChannel, fragment.mRadioChannels)
    }
}
