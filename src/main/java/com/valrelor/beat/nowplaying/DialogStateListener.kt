/*
 * Dims the fragment's views to 5% alpha while a dialog is showing, and brings them back to full
 * alpha when it is dismissed.
 */
package com.valrelor.beat.nowplaying

import com.valrelor.beat.dialogs.BeatDialogFragment

class DialogStateListener(private val fragment: RadioTrackFragment) : BeatDialogFragment.OnDialogStateChangeListener {
    override fun onShow() {
        fragment.dimViews(0.05f)
    }

    override fun onDismiss() {
        fragment.dimViews(1.0f)
    }
}
