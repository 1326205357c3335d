/*
 * Performs a fake drag on the track pager after a caption toggle. It does nothing when the pager
 * or adapter is missing, or when the adapter holds no pages.
 */
package com.valrelor.beat.nowplaying

class FakeDragRunnable(val toggle: VoiceCaptionToggleListener) : Runnable {

    override fun run() {
        if (toggle.runnable!!.delay!!.clickListener!!.fragment.trackViewPager == null || toggle.runnable!!.delay!!.clickListener!!.fragment.pagerAdapter == null || toggle.runnable!!.delay!!.clickListener!!.fragment.pagerAdapter.count <= 0) {
            return
        }

        toggle.runnable!!.delay!!.clickListener!!.fragment.trackViewPager.doFakeDrag()
    }
}
