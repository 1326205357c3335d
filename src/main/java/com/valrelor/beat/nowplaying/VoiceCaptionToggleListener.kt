/*
 * Completes a caption toggle. It releases the pager scroll lock set at click time, moves to the
 * new position without animation, shows a narration on/off toast, queues a fake drag on the UI
 * handler, and updates the voice button state.
 */
package com.valrelor.beat.nowplaying

import com.valrelor.beat.R
import com.valrelor.beat.adapters.RadioPagerAdapter
import com.valrelor.beat.provider.contents.ToastContent
import com.valrelor.beat.widgets.BeatToastDialog

class VoiceCaptionToggleListener(val runnable: VoiceCaptionPostRunnable) : RadioPagerAdapter.ToggleCaptionListener {

    override fun whenFinished(positionNew: Int) {
        runnable.delay.clickListener.fragment.trackViewPager.setPreventScroll(false)
        // The play context and the pager both move to positionNew, so their indices stay in step.
        runnable.delay.radioPlayContext.setCurrentIndex(positionNew)
        runnable.delay.clickListener.fragment.trackViewPager.setCurrentItem(positionNew, false)
        val content = ToastContent(ToastContent.TYPE.CHANNEL)
        content.title = runnable.delay.clickListener.fragment.getString(if (runnable.delay.enabled) R.string.radio_naration_on else R.string.radio_naration_off)
        BeatToastDialog.showToast(content)

        runnable.delay.clickListener.fragment.uiRunnableHandler.post(FakeDragRunnable(this))
        runnable.delay.clickListener.fragment.updateVoiceState(runnable.delay.enabled)
    }
}
