/*
 * Builds an avatar cell for the share list entirely in code. A vertical inner layout, px(76) wide,
 * stacks a centered px(56) circular image over a single-line name that is cut off with an
 * ellipsis. That layout sits in this horizontal row, which is as tall as the RecyclerView and
 * centered vertically. setUser fills both views for each bound friend.
 */
package com.valrelor.beat.dialogs.action.share

import com.valrelor.beat.utils.px
import com.valrelor.beat.utils.color

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.valrelor.beat.R
import com.valrelor.beat.provider.contents.UserContent
import com.valrelor.beat.widgets.CircleImageView
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader

class ShareUserView(context: Context) : LinearLayout(context) {

    private val ivProfile: CircleImageView
    private val txtName: TextView

    private val layout: LinearLayout


    init {

        layout = LinearLayout(context)
        // The fixed width keeps every cell the same size, however long the name is.
        layout.layoutParams = LinearLayout.LayoutParams(px(76), ViewGroup.LayoutParams.WRAP_CONTENT)
        layout.orientation = LinearLayout.VERTICAL

        ivProfile = CircleImageView(context)
        val layoutParams = LinearLayout.LayoutParams(px(56), px(56))
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL
        layoutParams.bottomMargin = px(4)
        ivProfile.layoutParams = layoutParams

        txtName = TextView(context)
        // The name is px(62) wide, narrower than the px(76) cell, so long names end in an ellipsis
        // inside the cell.
        val layoutParams1 = LinearLayout.LayoutParams(px(62), ViewGroup.LayoutParams.WRAP_CONTENT)
        layoutParams1.gravity = Gravity.CENTER_HORIZONTAL
        txtName.layoutParams = layoutParams1
        txtName.gravity = Gravity.CENTER_HORIZONTAL
        txtName.ellipsize = TextUtils.TruncateAt.END
        txtName.setTextColor(color(R.color.beat_black))
        txtName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f)
        txtName.setSingleLine()

        layout.addView(ivProfile)
        layout.addView(txtName)

        // RecyclerView.LayoutParams are used because this view is the item view added directly to
        // the RecyclerView.
        setLayoutParams(RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT))
        gravity = Gravity.CENTER_VERTICAL
        addView(layout)
    }

    fun setUser(user: UserContent) {
        // The placeholder shows while the picture loads. Because the load is asynchronous, a
        // reused cell shows the placeholder before the new picture appears.
        val options = DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.icon_profile_empty)
                .build()
        ImageLoader.getInstance().displayImage(user.pictureUrl, ivProfile, options)
        txtName.text = user.name
    }
}
