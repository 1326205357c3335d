/*
 * Feeds a RecyclerView one list built from three ad sources in a fixed order: one top banner row
 * whenever bannerAds is non-null, then one row per adpopcorn campaign map, then one row per unique
 * ad counted by tnkAdManager. getItemCount, getItemViewType and onBindViewHolder each work out the
 * section sizes again from the current fields, so their position ranges agree only while those
 * fields stay unchanged between calls. Binding subtracts the sizes of the earlier sections to turn
 * an adapter position into an index within its own source.
 */
package com.valrelor.beat.widgets

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup

import com.valrelor.beat.api.model.RadioAd
import com.valrelor.beat.dialogs.action.share.ShareUserViewHolder
import com.valrelor.beat.helpers.AdvertisingHelper
import com.tnkfactory.ad.NativeAdManager

import java.util.ArrayList

class HeartStationRecyclerAdapter(onClearAdListener: AdvertisingHelper.OnClearAdListener, loadAdpopcornUrlListener: AdpopcornCampaignWidget.LoadAdpopcornUrlListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * One map per campaign; while null the adpopcorn section is empty.
     */
    private var adpopcornCampaigns: ArrayList<Map<String, Any>>? = null
    private val TYPE_TNK = 1
    private val TYPE_TOP_BANNER_ADS = 2
    private var TYPE_ADPOPCORN = 0
    /**
     * Assigned from outside; its uniqueAdCount sets the size of the TNK section, and assigning it
     * here calls no notify method.
     */
    var tnkAdManager: NativeAdManager? = null
    private var onClearAdListener: AdvertisingHelper.OnClearAdListener
    private var loadAdpopcornUrlListener: AdpopcornCampaignWidget.LoadAdpopcornUrlListener
    /**
     * A non-null list adds exactly one row, whatever its size, because the whole list is shown by
     * a single pager.
     */
    var bannerAds: ArrayList<RadioAd>? = null

    init {
        this.onClearAdListener = onClearAdListener
        this.loadAdpopcornUrlListener = loadAdpopcornUrlListener
    }

    //<editor-fold desc="Data">

    fun setAdpopcornCampaigns(items: ArrayList<Map<String, Any>>) {
        adpopcornCampaigns = items
        // Makes the RecyclerView query count, types and bindings again for the new campaign list.
        notifyDataSetChanged()
    }
    //</editor-fold>

    //<editor-fold desc="Override">
    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder? {
        var viewHolder: RecyclerView.ViewHolder? = null

        if (viewType == TYPE_ADPOPCORN) {
            // Only this branch asserts that parent is non-null; the other two pass null on to the
            // widget instead.
            val widget = AdpopcornCampaignWidget(parent!!.context, loadAdpopcornUrlListener);
            viewHolder = AdpopcornItemViewHolder(widget)
        } else if (viewType == TYPE_TNK) {
            val widget = TnkCampaignWidget(if (null != parent) parent.context else null);
            viewHolder = TNKItemViewHolder(widget)
        } else if (viewType == TYPE_TOP_BANNER_ADS) {
            // Type 2 is returned only while bannerAds is non-null, so this assertion holds if the
            // list is not cleared between getItemViewType and this call.
            val view = TopBannerPagerView(if (null != parent) parent.context else null, bannerAds!!)
            // onBindViewHolder matches neither of its branches for this holder, so the pager keeps
            // the list it was given here.
            viewHolder = ShareUserViewHolder(view)
        }
        return viewHolder
    }

    override fun getItemViewType(position: Int): Int {
        // Counts 1 for the banner row, not bannerAds.size.
        val rAdsSize = if (bannerAds == null) 0 else 1
        val adpopornSize = if (adpopcornCampaigns != null) adpopcornCampaigns!!.size else 0
        val tnkSize = if (tnkAdManager != null) tnkAdManager!!.uniqueAdCount else 0
        if (adpopcornCampaigns == null && tnkAdManager == null && bannerAds == null)
            // Returned only when all three sources are null.
            return -1
        else
            return if (position < rAdsSize) TYPE_TOP_BANNER_ADS else if (position < rAdsSize + adpopornSize) {
                TYPE_ADPOPCORN
            } else if (position < tnkSize + adpopornSize + rAdsSize) TYPE_TNK
            else -1
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        if (holder is AdpopcornItemViewHolder) {
            // Skips the banner row, so position 1 maps to campaign index 0 when a banner is
            // present.
            var model = adpopcornCampaigns!!.get(position - if (bannerAds == null) 0 else 1)
            (holder.itemView as AdpopcornCampaignWidget).setCampaign(model, onClearAdListener)
        } else if (holder is TNKItemViewHolder) {
            var realPosition = position - if (bannerAds == null) 0 else 1
            // Example continued: position 5 gives 5 - 1 - 3 = 1, the second TNK ad.
            realPosition -= if (adpopcornCampaigns != null) adpopcornCampaigns!!.size else 0
            var nativeAdItem = tnkAdManager!!.getAdItemAt(realPosition)
            (holder.itemView as TnkCampaignWidget).setCampaign(nativeAdItem)
        }
    }

    override fun getItemCount(): Int {
        val bannerCount = if (bannerAds == null) 0 else 1
        val adpopcornCount = if (adpopcornCampaigns != null) adpopcornCampaigns!!.size else 0
        val tnkCount = if (tnkAdManager != null) tnkAdManager!!.uniqueAdCount else 0
        return bannerCount + adpopcornCount + tnkCount
    }
    //</editor-fold>

    //<editor-fold desc="ViewHolder">
    class TNKItemViewHolder(itemView: TnkCampaignWidget) : RecyclerView.ViewHolder(itemView)
    class AdpopcornItemViewHolder(itemView: AdpopcornCampaignWidget) : RecyclerView.ViewHolder(itemView)

    //</editor-fold>
}
