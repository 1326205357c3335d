/*
 * Builds the now-playing toolbar and offers setters that configure its title area and optional
 * buttons. setTitle and setWrapperTitle switch between a plain title and a clickable
 * title-with-submenu wrapper, each hiding the other. setReplyBalloon and setEditMyArtist change
 * txtTitle's RelativeLayout params, so their effects combine with whichever title mode is active.
 * Those casts require these views to sit in a RelativeLayout.
 */
package com.valrelor.beat.widgets.toolbar

import android.content.Context
import android.support.v7.app.MediaRouteButton
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import com.valrelor.beat.R
import com.valrelor.beat.helpers.MediaRouterHelper
import com.nineoldandroids.animation.AnimatorSet
import com.nineoldandroids.animation.ObjectAnimator
import com.valrelor.beat.utils.DimensionUtil

class NowPlayingToolbar(context: Context?, attrs: AttributeSet?, defStyle: Int) : FrameLayout(context, attrs, defStyle) {

    private var btnBack: ImageButton
    private var txtTitle: TextView
    private var txtSubMenuTitle: TextView
    private var btnSubMenu: TextView
    private var wrapperSubMenu: View
    private var txtChannelReply: TextView
    private var btnPlayInfo: ImageButton
    private var btnEditMyArtist: TextView

    constructor(context: Context?, attrs: AttributeSet?) : this(context, attrs, 0) {}
    constructor(context: Context?) : this(context, null, 0) {}

    init {
        inflate(context, R.layout.now_playing_toolbar, this)

        btnBack = findViewById<View>(R.id.btn_back) as ImageButton
        txtTitle = findViewById<View>(R.id.txt_title_big) as TextView
        txtSubMenuTitle = findViewById<View>(R.id.txt_title_sub_menu) as TextView
        btnSubMenu = findViewById<View>(R.id.txt_sub_menu) as TextView
        wrapperSubMenu = findViewById(R.id.wrapper_title_with_sub_menu)
        txtChannelReply = findViewById<View>(R.id.txt_channel_reply) as TextView
        btnPlayInfo = findViewById<View>(R.id.btn_play_info) as ImageButton
        btnEditMyArtist = findViewById<View>(R.id.btn_edit_my_artist) as TextView
        // Hands the media route button from the layout to MediaRouterHelper when the toolbar is
        // built.
        MediaRouterHelper(getContext(), findViewById<MediaRouteButton>(R.id.btn_media_route))
    }

    fun setBackButtonOnClickListener(onClickListener: View.OnClickListener) {
        btnBack.setOnClickListener(onClickListener)
    }

    fun setTitle(title: String) {
        txtTitle.text = title
        wrapperSubMenu.visibility = GONE
        txtTitle.visibility = VISIBLE
    }

    fun setWrapperTitle(title: String, subTitle: String, submenuClickListener: View.OnClickListener?) {
        txtSubMenuTitle.text = title
        btnSubMenu.text = subTitle
        wrapperSubMenu.setOnClickListener(submenuClickListener)
        wrapperSubMenu.visibility = VISIBLE
        txtTitle.visibility = GONE

        // Both animators scale btnSubMenu toward 0.9. With repeatCount 2 in REVERSE mode they play
        // three 100 ms passes (shrink, grow, shrink), so the pulse lasts 300 ms, starts 1000 ms
        // after the call and ends shrunk.
        val scaleX = ObjectAnimator.ofFloat(btnSubMenu, "scaleX", 0.9f)
        scaleX.repeatCount = 2
        scaleX.repeatMode = ObjectAnimator.REVERSE
        scaleX.duration = 100.toLong()

        val scaleY = ObjectAnimator.ofFloat(btnSubMenu, "scaleY", 0.9f)
        scaleY.repeatCount = 2
        scaleY.repeatMode = ObjectAnimator.REVERSE
        scaleY.duration = 100.toLong()

        val animSet = AnimatorSet()
        animSet.playTogether(scaleX, scaleY)
        animSet.startDelay = 1000.toLong()
        animSet.start()
    }

    fun setReplyBalloon(title: String?, onClickListener: View.OnClickListener?) {
        // When a title is given, txtTitle and wrapperSubMenu both get DimensionUtil.px(this, 50)
        // margins on the left and right. A null title resets those margins to 0, hides the balloon
        // and ignores onClickListener.
        var lp = txtTitle.layoutParams as RelativeLayout.LayoutParams
        lp.rightMargin = if (title == null) 0 else DimensionUtil.px(this, 50)
        lp.leftMargin = if (title == null) 0 else DimensionUtil.px(this, 50)
        txtTitle.layoutParams = lp

        lp = wrapperSubMenu.layoutParams as RelativeLayout.LayoutParams
        lp.rightMargin = if (title == null) 0 else DimensionUtil.px(this, 50)
        lp.leftMargin = if (title != null) DimensionUtil.px(this, 50) else 0
        wrapperSubMenu.layoutParams = lp

        if (title == null) {
            txtChannelReply.visibility = GONE
        } else {
            txtChannelReply.text = title
            txtChannelReply.setOnClickListener(onClickListener)
            txtChannelReply.visibility = VISIBLE
        }
    }

    /**
     * Nothing in this class hides the info button again once it is shown.
     */
    fun setInfoButton(buttonResourceId: Int, onClickListener: View.OnClickListener) {
        btnPlayInfo.setImageResource(buttonResourceId)
        btnPlayInfo.setOnClickListener(onClickListener)
        btnPlayInfo.visibility = VISIBLE
    }

    fun setEditMyArtist(onClickListener: View.OnClickListener) {
        btnEditMyArtist.setOnClickListener(onClickListener)
        btnEditMyArtist.visibility = VISIBLE

        // Keeps txtTitle to the left of the edit button. The rule stays on the params for later
        // setTitle calls.
        val lp = txtTitle.layoutParams as RelativeLayout.LayoutParams
        lp.addRule(RelativeLayout.LEFT_OF, btnEditMyArtist.id)
        txtTitle.layoutParams = lp
    }
}
