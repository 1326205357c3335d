/*
 * Follow button variant that inflates a larger layout. It overrides the parent's white-style and
 * content-size methods with empty bodies, so its look comes only from that layout.
 */
package com.valrelor.beat.widgets

import android.content.Context
import android.util.AttributeSet
import com.valrelor.beat.R

class BeatBigFollowButton : BeatFollowButton {

    @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : super(context, attrs, defStyleAttr)

    override fun setWhite(white: Boolean) {

    }

    override fun setButtonContentsSize(width: Int, height: Int, padding: Int, textSize: Int) {
    }

    override fun getLayoutResId(): Int {
        return R.layout.widget_beat_big_follow_btn
    }
}
