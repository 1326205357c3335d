/*
 * Shows one display ad as a horizontal row with a cover image, title, description and reward
 * count. The data comes either from a randomly picked ad-network offer or from the ad's own
 * fields. The constructor style fixes the cover size, label visibility and corner rounding once,
 * at creation. setDisplayAd stores the ad and listener and binds them through updateAd, which
 * picks an offer and, via checkAdpopcornInstalled, sets the row's click action. An
 * application-wide activity lifecycle callback checks the offer again on each activity resume and
 * asks AdvertisingHelper for the reward once the offer's app has become installed.
 */
package com.valrelor.beat.widgets

import com.valrelor.beat.utils.dimen
import com.valrelor.beat.utils.inflate

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.LinearLayout
import android.widget.TextView
import com.valrelor.beat.BeatApp
import com.valrelor.beat.R
import com.valrelor.beat.api.model.RadioAd
import com.valrelor.beat.helpers.AdvertisingHelper
import com.valrelor.beat.helpers.DeviceInfoHelper
import com.valrelor.beat.helpers.ImageHelper
import com.nostra13.universalimageloader.core.ImageLoader

class TrackDisplayAdWidget(context: Context, attrs: AttributeSet?, defStyleAttr: Int, private val style: Style) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * Covers XML inflation and plain code creation; both get NormalBigStyle, the only place a
     * default style is chosen.
     */
    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null) : this(context, attrs, 0, Style.NormalBigStyle) {
    }

    constructor(context: Context, attrs: AttributeSet?, style: Style) : this(context, attrs, 0, style) {
    }

    @JvmOverloads
    constructor(context: Context, style: Style) : this(context, null, 0, style) {
    }

    enum class Style {
        NormalBigStyle
        ,NormalMediumStyle
        ,RoundSmallStyle
    }

    private val ivAdCover: CircleImageView
    private val txtLabelAd: TextView
    private val txtTitle: TextView
    private val txtDescription: TextView
    private val txtHeartCount: TextView

    /**
     * Set by setDisplayAd; the resume callback only rewards while an ad is set.
     */
    private var ad: RadioAd? = null
    /**
     * The offer now shown, or null when the ad has no offers; the resume callback does nothing
     * while this is null.
     */
    private var adpopcorn: Map<String, Any>? = null
    private var listener: AdvertisingHelper.OnClearAdListener? = null
    /**
     * Install state of the shown offer when it was bound; a resume grants the reward only if this
     * was false and the app is now installed.
     */
    private var adpopcornInstalled = true
    /**
     * Index into adpopcornOffers, with -1 meaning none chosen yet; it is kept so binding the same
     * widget again shows the same offer.
     */
    private var adIndex: Int = -1

    private val activityLifecycleCallbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

        override fun onActivityStarted(activity: Activity) {}

        // Re-running checkAdpopcornInstalled also replaces the click listener, so after an install
        // the row stops opening the redirect URL.
        override fun onActivityResumed(activity: Activity) {
            if (adpopcorn != null) {
                val isInstalled = checkAdpopcornInstalled()
                if (isInstalled && !adpopcornInstalled && ad != null) {
                    AdvertisingHelper.rewardAdpopcorn(adpopcorn?.get("CampaignKey").toString(), adpopcorn, listener)
                }
            }
        }

        override fun onActivityPaused(activity: Activity) {}

        override fun onActivityStopped(activity: Activity) {}

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

        override fun onActivityDestroyed(activity: Activity) {}
    }

    init {
        this.orientation = HORIZONTAL

        val tv = TypedValue()
        context.theme.resolveAttribute(R.attr.selectableItemBackground, tv, true)
        setBackgroundResource(tv.resourceId)

        context.inflate(R.layout.widget_track_da, this)

        ivAdCover = findViewById(R.id.iv_ad_cover) as CircleImageView
        txtLabelAd = findViewById(R.id.txt_label_ad) as TextView
        txtTitle = findViewById(R.id.txt_title) as TextView
        txtDescription = findViewById(R.id.txt_description) as TextView
        txtHeartCount = findViewById(R.id.txt_heart_count) as TextView

        // Registered at creation as well as on attach, so the callback is live before the view is
        // first attached.
        BeatApp.getInstance().registerActivityLifecycleCallbacks(activityLifecycleCallbacks)

        // 커버 사이즈를 계산
        val params = ivAdCover.layoutParams
        // Cover edge length per style; only NormalBigStyle makes the ad label visible here.
        val size: Int = when (style) {
            Style.NormalBigStyle -> {
                txtLabelAd.visibility = VISIBLE
                dimen(R.dimen.track_da_cover_big_size)
            }
            Style.NormalMediumStyle ->
                dimen(R.dimen.track_da_cover_medium_size)
            Style.RoundSmallStyle ->
                dimen(R.dimen.track_da_cover_small_size)
            else -> { throw NoWhenBranchMatchedException() }
        }
        params.width = size
        // Height copies width, so the cover is always square.
        params.height = params.width
        ivAdCover.layoutParams = params

        // 스타일에 따라 라운드 처리의 radius를 제어
        if (style != Style.RoundSmallStyle) {
            ivAdCover.setRadius(0)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Unregistering first means the registration from init, or from an earlier attach, is not
        // added a second time.
        BeatApp.getInstance().unregisterActivityLifecycleCallbacks(activityLifecycleCallbacks)
        BeatApp.getInstance().registerActivityLifecycleCallbacks(activityLifecycleCallbacks)
    }

    override fun onDetachedFromWindow() {
        // Removed on detach so the application stops calling into a view that is no longer shown.
        BeatApp.getInstance().unregisterActivityLifecycleCallbacks(activityLifecycleCallbacks)
        super.onDetachedFromWindow()
    }

    fun setDisplayAd(ad: RadioAd, listener: AdvertisingHelper.OnClearAdListener) {
        this.ad = ad
        this.listener = listener

        updateAd(ad)
    }

    private fun updateAd(ad: RadioAd?) {
        // A null ad leaves the current contents unchanged.
        if (ad == null) return
        val title: String
        val description: String
        val award: String
        val imageUrl: String
        if (ad.adpopcornOffers != null && !ad.adpopcornOffers.isEmpty()) {
            if (adIndex < 0) {
                // Draws an index in [0, size): with 4 offers and a random value of 0.6, 0.6 × 4 =
                // 2.4 truncates to index 2.
                adIndex = (Math.random() * ad.adpopcornOffers.size).toInt()
            }
            // Each offer is read as a map keyed by Title, CampaignDescription, RewardQuantity,
            // ListIcon, PackageName, RedirectURL and CampaignKey.
            adpopcorn = ad.adpopcornOffers[adIndex] as Map<String, Any>?
            title = adpopcorn?.get("Title").toString()
            description = adpopcorn?.get("CampaignDescription").toString()
            award = adpopcorn?.get("RewardQuantity").toString()
            imageUrl = adpopcorn?.get("ListIcon").toString()
            // This call also sets the row's click action for the picked offer.
            adpopcornInstalled = checkAdpopcornInstalled()
            // 이미 설치된 앱의 광고면 다른 광고를 다시 고른다
            if (adpopcornInstalled && ad.adpopcornOffers.any { !isOfferInstalled(it as Map<String, Any>?) }) {
                // A redraw happens only while at least one offer's app is missing; when every
                // offer is installed, the current pick is kept.
                adIndex = -1
                updateAd(ad)
                return
            }
        } else {
            // Fallback without offers: null fields become empty text and no reward count is shown.
            title = ad.name ?: ""
            description = ad.description ?: ""
            award = ""
            imageUrl = ad.imageUrl ?: ""
        }
        txtTitle.text = title
        txtDescription.text = description
        txtHeartCount.text = award

        // The image is loaded from the URL into the cover view by the shared ImageLoader.
        ImageLoader.getInstance().displayImage(imageUrl, ivAdCover, ImageHelper.getDisplayImageOptions().build())
    }

    private fun isOfferInstalled(offer: Map<String, Any>?): Boolean {
        // An offer counts as installed only if its PackageName passes isAppPackageName and that
        // package is on the device.
        val packageName = offer?.get("PackageName").toString()
        return DeviceInfoHelper.isAppPackageName(packageName) && DeviceInfoHelper.getInstance().isPackageInstalled(packageName)
    }

    private fun checkAdpopcornInstalled(): Boolean {
        // Values are read from the current offer and captured by the click listener below, so a
        // later offer change needs another call to update them.
        val packageName = adpopcorn?.get("PackageName").toString()
        val redirectUrl = adpopcorn?.get("RedirectURL").toString()
        val campaignKey = adpopcorn?.get("CampaignKey").toString()
        val hasPackageName = DeviceInfoHelper.isAppPackageName(packageName)
        val isInstalled = hasPackageName && DeviceInfoHelper.getInstance().isPackageInstalled(packageName)
        setOnClickListener {
            // When the app is already installed, a click does nothing.
            if (!isInstalled) {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(redirectUrl)))
                // Participation is recorded only when the offer has a valid package name.
                if (hasPackageName) {
                    AdvertisingHelper.addUserParticipatedAdpopcornCampaign(campaignKey, packageName)
                }
            }
        }
        return isInstalled
    }

}
