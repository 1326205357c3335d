/*
 * A plain ViewHolder. Its three constructors differ only in the declared item view type and all
 * pass it to the superclass.
 */
package com.valrelor.beat.dialogs.action.share

import android.support.v7.widget.RecyclerView
import android.view.View
import com.valrelor.beat.widgets.TopBannerPagerView

open class ShareUserViewHolder : RecyclerView.ViewHolder {
    constructor(itemView: View) : super(itemView)

    constructor(itemView: TopBannerPagerView) : super(itemView)

    constructor(itemView: ShareUserView) : super(itemView)

}
