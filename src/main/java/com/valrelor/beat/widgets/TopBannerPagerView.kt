/*
 * Shows a list of RadioAd banners as a paged image strip, as wide as the screen and with its
 * height set to that width divided by 2.9, with a circle page indicator at the bottom left. The
 * init block builds the image options, reads the cached radio session id, attaches a
 * BannerPagerAdapter to a new ViewPager and then links the indicator to that pager. The adapter
 * creates a BannerPageView for each page it shows and removes it when the page is destroyed. Each
 * page loads its image with ImageLoader, reports "expose" when loading completes and "click" on
 * tap before opening the landing URL, through feedbackForAd.
 */
package com.valrelor.beat.widgets

import com.valrelor.beat.widgets.LayoutHelper
import com.valrelor.beat.helpers.CPCHelper

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Point
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

import com.valrelor.beat.BeatApp
import com.valrelor.beat.R
import com.valrelor.beat.api.model.RadioAd
import com.valrelor.beat.api.services.RadioService
import com.valrelor.beat.caches.CacheUtil
import com.valrelor.beat.concurrent.CompleteCallback
import com.valrelor.beat.preference.BeatPreference
import com.valrelor.beat.utils.ScreenUtil
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.assist.ImageScaleType
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener
import com.viewpagerindicator.CirclePageIndicator

import java.util.ArrayList

class TopBannerPagerView(context: Context?, bannerAds: ArrayList<RadioAd>) : FrameLayout(context) {

    private val TAG = "TopBannerPagerView"
    private lateinit var viewPager: ViewPager
    private lateinit var indicator: CirclePageIndicator
    /**
     * Example: a display width of 1080 gives 1080 / 2.9 = 372.4, truncated by toInt to a height of
     * 372.
     */
    private val bannerSize = Point(ScreenUtil.getDisplaySize().x, (ScreenUtil.getDisplaySize().x / 2.9).toInt())
    private val displayOption: DisplayImageOptions
    /**
     * Starts as the cached value; feedbackForAd replaces an empty one from preferences and keeps
     * the result for later pages.
     */
    private var radioSessionId: String? = null
    private val adapter: BannerPagerAdapter

    /**
     * Declared inner so it can use the outer view's context and pass this@TopBannerPagerView to
     * each page.
     */
    inner class BannerPagerAdapter(private val bannerAds: ArrayList<RadioAd>) : PagerAdapter() {
        override fun getCount(): Int {
            return bannerAds.size
        }

        override fun instantiateItem(container: ViewGroup?, position: Int): Any {
            // The page view itself is returned as the key object, which isViewFromObject then
            // compares against the view.
            var view = BannerPageView(this@TopBannerPagerView, context, bannerAds.get(position))
            if (null != container) {
                container.addView(view)
            }
            return view
        }

        override fun destroyItem(container: ViewGroup?, position: Int, obj: Any?) {
            if (null != container) {
                container.removeView(obj as View)
            }
        }

        override fun isViewFromObject(view: View?, obj: Any?): Boolean {
            return view == obj
        }
    }

    init {
        BeatApp.getInstance();
        // IN_SAMPLE_INT makes the loader subsample decoded images by an integer factor.
        displayOption = BeatApp.getDefaultAdImageOptions().imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();
        // When the cache has no entry the value stays null, and the first feedback call falls back
        // to preferences.
        radioSessionId = CacheUtil.getInstance().getCachedObject("radio.session.id") as (String?)
        adapter = BannerPagerAdapter(bannerAds)
        viewPager = ViewPager(context)
        // The adapter is set before setViewPager below, because the indicator reads its page count
        // from the pager's adapter.
        viewPager.adapter = adapter

        var bannerParam = LayoutParams(bannerSize.x, bannerSize.y)
        // Fixes this view at the banner size inside the RecyclerView row.
        this.layoutParams = bannerParam
        var indicatorWrapper = FrameLayout(context)
        indicator = CirclePageIndicator(context)
        indicator.setViewPager(viewPager)
        indicator.fillColor = resources.getColor(R.color.beat_orange)
        indicator.pageColor = resources.getColor(R.color.half_white)
        indicator.strokeWidth = 0f
        indicator.radius = ScreenUtil.toPx(3.5f).toFloat()
        indicator.setPadding(ScreenUtil.toPx(2f), 0, ScreenUtil.toPx(2f), 0)
        // Places the indicator at the bottom left, offset by margins of 18 and 11 passed through
        // ScreenUtil.toPx.
        var indicatorParam = LayoutHelper.createFrameWrap(android.view.Gravity.BOTTOM or android.view.Gravity.LEFT)
        indicatorParam.leftMargin = ScreenUtil.toPx(18f)
        indicatorParam.bottomMargin = ScreenUtil.toPx(11f)
        indicatorWrapper.addView(indicator)
        // The pager is added first, so the indicator wrapper added after it is drawn on top of the
        // banner.
        addView(viewPager, LayoutHelper.createLinear(false, true, 1f))
        addView(indicatorWrapper, indicatorParam)
    }

    /**
     * A nested class rather than an inner one, so it receives the outer view explicitly to read
     * its size, options and session id.
     */
    class BannerPageView(private val outer: TopBannerPagerView, context: Context?, ad: RadioAd) : ImageView(context) {

        init {
            scaleType = ImageView.ScaleType.CENTER_CROP
            var lp = ViewGroup.LayoutParams(outer.bannerSize.x, outer.bannerSize.y)
            layoutParams = lp
            var self = this;
            // "expose" is sent only when an image finishes loading, so a page whose image fails
            // sends none. A page that is destroyed and created again sends it again.
            ImageLoader.getInstance().displayImage(ad.imageUrl, self, outer.displayOption, object : SimpleImageLoadingListener() {
                override fun onLoadingComplete(imageUri: String?, view: View?, loadedImage: Bitmap?) {
                    self.feedbackForAd(ad.id, "expose")
                }
            })
            setOnClickListener(object : OnClickListener {
                override fun onClick(it: View?) {
                    // The click is reported before the landing page opens and does not wait for
                    // the request result.
                    self.feedbackForAd(ad.id, "click")
                    CPCHelper.launchCpcLanding(context, ad.landingUrl, null);
                }
            })
        }

        fun feedbackForAd(adId: String, feedbackType: String) {
            // TextUtils.isEmpty treats both null and "" as missing, so either case reads the
            // session id from preferences.
            if (TextUtils.isEmpty(outer.radioSessionId))
                outer.radioSessionId = BeatPreference.getRadioSessionId()
            // The feedback request built by RadioService is run through BeatApp.then, and only the
            // success case is handled.
            BeatApp.getInstance().then(RadioService(context).feedbackAd(outer.radioSessionId, adId, feedbackType), object : CompleteCallback<Any?>() {
                override fun onSuccess(any: Any?) {
                    // the message is built but not logged
                    "adId : ${adId}# feedback: ${feedbackType} -> success"
                }
            })
        }
    }
}
