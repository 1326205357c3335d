/*
 * Runs off the UI thread. It waits up to 2 seconds on the fragment's caption latch if one exists,
 * then posts VoiceCaptionPostRunnable to the play controller 300 ms later.
 */
package com.valrelor.beat.nowplaying

import com.valrelor.beat.services.impl.context.RadioPlayContext

import java.util.concurrent.TimeUnit

class VoiceCaptionDelay internal constructor(internal val clickListener: VoiceCaptionClickListener, internal val enabled: Boolean, internal val radioPlayContext: RadioPlayContext) : Runnable {

    override fun run() {
        // An interrupt only ends the wait early; the post still happens.
        try {
            if (clickListener.fragment.playerControlVoiceCaptionLatch != null) {
                clickListener.fragment.playerControlVoiceCaptionLatch!!.await(2, TimeUnit.SECONDS)
            }
        } catch (ignore: InterruptedException) {
        }

        if (clickListener.fragment.playController != null) {
            clickListener.fragment.playController.postDelayed(VoiceCaptionPostRunnable(this), 300)
        }
    }
}
