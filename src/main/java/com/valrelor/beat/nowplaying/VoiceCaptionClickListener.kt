/*
 * Starts a voice caption toggle from a button click. It gets the player service synchronously,
 * flips the caption setting, and hands the pager update to a background VoiceCaptionDelay thread.
 * The pager's scroll lock doubles as a guard against overlapping toggles: it is set here and must
 * be cleared on every path that does not start a toggle.
 */
package com.valrelor.beat.nowplaying

import android.os.RemoteException
import android.util.Log
import android.view.View

import com.valrelor.beat.BeatApp
import com.valrelor.beat.services.impl.RadioStreamPlayable
import com.valrelor.beat.services.impl.context.RadioPlayContext

import java.util.concurrent.CountDownLatch

internal class VoiceCaptionClickListener(internal val fragment: RadioTrackFragment) : View.OnClickListener {
    override fun onClick(view: View) {
        if (fragment.trackViewPager.preventScroll) {
            return
        }
        val service = BeatApp.getInstance().playerServiceSync
        try {
            // Blocks scrolling and re-entry; released in VoiceCaptionToggleListener.whenFinished,
            // or below when no toggle gets started.
            fragment.trackViewPager.setPreventScroll(true)

            val playContext = service.playContext
            // Only a radio play context takes a toggle; any other context releases the lock
            // straight away.
            if (playContext != null && playContext is RadioPlayContext) {
                val radioPlayContext = playContext

                if (service.currentPlayable is RadioStreamPlayable && (service.currentPlayable as RadioStreamPlayable).isVoiceCaption) {
                    service.nextAnyway()
                    // When a caption is playing, it is skipped, and a fresh latch is created for
                    // the delay thread to wait on for up to 2 seconds.
                    fragment.playerControlVoiceCaptionLatch = CountDownLatch(1)
                }

                // The enable flag is read back from the service after the flip, and the same value
                // drives the pager update and the button state.
                service.setVoiceCaptionEnabled(!service.isVoiceCaptionEnabled)
                val enable = service.isVoiceCaptionEnabled

                Thread(VoiceCaptionDelay(this, enable, radioPlayContext)).start()

                fragment.updateVoiceState(enable)
            } else {
                fragment.trackViewPager.setPreventScroll(false)
            }

        } catch (e: RemoteException) {
            fragment.trackViewPager.setPreventScroll(false)
            Log.e("RadioTrackFragment", "RemoteException occured @ playerControllerVoiceCaptionBtn#onClick")
            e.printStackTrace()
        }

    }
}
