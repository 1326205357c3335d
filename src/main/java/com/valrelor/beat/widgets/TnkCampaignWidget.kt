/*
 * Renders one TNK native ad as a row: each constructor inflates widget_heart_station into this
 * LinearLayout and keeps its title, description, reward and icon views, and setCampaign copies one
 * ad item's fields into them on every bind.
 */
package com.valrelor.beat.widgets

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.valrelor.beat.R
import com.tnkfactory.ad.NativeAdItem

class TnkCampaignWidget : LinearLayout {

    private lateinit var txtHeartReward: TextView
    private lateinit var txtDescription: TextView
    private lateinit var imgCampaign: ImageView
    private lateinit var txtTitle: TextView

    constructor(context: Context?) : super(context) {
        initView()
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        initView()
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initView()
    }

    private fun initView() {
        // Using this as the root adds the inflated views as children, so the lookups below find
        // them; the lateinit fields must be set here before setCampaign runs.
        LinearLayout.inflate(context, R.layout.widget_heart_station, this)
        txtTitle = findViewById(R.id.txt_title_heart_station) as TextView
        txtDescription = findViewById(R.id.txt_description_heart_station) as TextView
        txtHeartReward = findViewById(R.id.txt_heart_reward) as TextView
        imgCampaign = findViewById(R.id.img_heart_station) as ImageView
    }

    fun setCampaign(adItem: NativeAdItem) {
        // Attaches the layout only to an item that has none yet, so an item that is already
        // attached keeps its first layout even when a recycled widget binds it.
        if (adItem.attachedLayout == null) {
            adItem.attachLayout(this);
        }
        txtTitle.text = adItem.getTitle();
        // The reward number is converted to a String because text takes a CharSequence.
        txtHeartReward.text = adItem.getRewardPoint().toString();
        txtDescription.text = adItem.description
        imgCampaign.setImageBitmap(adItem.iconImage)
    }

}
