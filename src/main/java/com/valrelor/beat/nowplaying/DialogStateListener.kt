package com.valrelor.beat.nowplaying

import com.valrelor.beat.dialogs.BeatDialogFragment

class DialogStateListener(private val fragment: RadioTrackFragment) : BeatDialogFragment.OnDialogStateChangeListener {
    override fun onShow() {
        // Overlay alpha drops to 0.05 while a dialog shows and returns to 1.0 on dismiss.
        setOverlayAlpha(fragment, 0.05f)
    }

    override fun onDismiss() {
        setOverlayAlpha(fragment, 1.0f)
    }
}
