/*
 * On the UI thread, this swaps the pager's tracks for the new caption setting around the current
 * index. If both neighbours of the current page exist, they slide off screen to the left and
 * right, and the finish step is handed to ToggleCaptionAnimatorListener. Otherwise the adapter
 * switches captions at once and whenFinished is called with the new position.
 */
package com.valrelor.beat.nowplaying

import com.valrelor.beat.adapters.ToggleCaptionAnimatorListener
import com.nineoldandroids.animation.AnimatorSet
import com.nineoldandroids.animation.ObjectAnimator

class VoiceCaptionPostRunnable(val delay: VoiceCaptionDelay) : Runnable {

    override fun run() {
        if (delay.clickListener.fragment.trackViewPager == null || delay.clickListener.fragment.playController == null) {
            return
        }
        val adapter = delay.clickListener.fragment.pagerAdapter
        if (adapter == null) {
            return
        }

        val toastOn = delay.enabled
        // The index comes from the play context captured at click time.
        val positionOld = delay.radioPlayContext.currentIndex.get()
        val viewPager = delay.clickListener.fragment.trackViewPager
        val whenFinished = VoiceCaptionToggleListener(this)

        val animation = AnimatorSet()
        // For index 4, pages 3 and 5 are the neighbours; at an edge, or when a page is not laid
        // out, one is null and the instant path runs.
        val oldLeft = viewPager.getViewByPosition(positionOld - 1)
        val oldRight = viewPager.getViewByPosition(positionOld + 1)

        if (oldLeft != null && oldRight != null) {
            // Each neighbour moves by its own width: the left one by its negative width, the right
            // one by its positive width.
            animation.playTogether(ObjectAnimator.ofFloat(oldLeft, "translationX", (oldLeft.width * -1).toFloat()), ObjectAnimator.ofFloat(oldRight, "translationX", oldRight.width * 1f))

            // start animation
            animation.addListener(ToggleCaptionAnimatorListener(adapter, whenFinished, toastOn, positionOld, oldLeft, oldRight))
            animation.start()
        } else {
            // if neighbouring views aren't available, just replace track
            val positionNew = if (toastOn) adapter.turnOnCaption(positionOld) else adapter.turnOffCaption(positionOld)
            whenFinished.whenFinished(positionNew)
        }
    }
}
