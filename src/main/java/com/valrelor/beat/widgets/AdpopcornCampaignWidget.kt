/*
 * Shows one reward-ad campaign as a row with title, description, reward count and icon, and reacts
 * to taps and to app installs. setCampaign must be called before the row is useful. It binds the
 * campaign map, records whether the advertised package is already installed, and sets a click
 * handler. While the package is missing, that handler asks the listener to open the redirect URL
 * and logs the click. While the view is attached, an application-wide lifecycle callback checks on
 * each activity resume whether the package has since been installed; if so, it requests the reward
 * once.
 */
package com.valrelor.beat.widgets

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.valrelor.beat.BeatApp
import com.valrelor.beat.R
import com.valrelor.beat.api.services.LogService
import com.valrelor.beat.helpers.AdvertisingHelper
import com.valrelor.beat.helpers.DeviceInfoHelper
import com.valrelor.beat.helpers.ImageHelper
import com.nostra13.universalimageloader.core.ImageLoader
import java.util.HashMap

class AdpopcornCampaignWidget(context: Context, listener: LoadAdpopcornUrlListener) : LinearLayout(context) {

    /**
     * Null until setCampaign is called; the resume callback does nothing while it is null.
     */
    private var campaign: Map<String, Any>? = null

    fun setCampaign(campaign: Map<String, Any>, clearAdListener: AdvertisingHelper.OnClearAdListener) {
        this.campaign = campaign
        this.clearAdListener = clearAdListener

        // Values are read through Any?.toString(), so a missing key yields the text "null" rather
        // than an exception.
        val title = campaign["Title"].toString()
        val description = campaign["CampaignDescription"].toString()
        val redirectUrl = campaign["RedirectURL"].toString()
        val imageUrl = campaign["ListIcon"].toString()
        val reward = campaign["RewardQuantity"].toString()
        val campaignKey = campaign["CampaignKey"].toString()
        val packageName = campaign["PackageName"].toString()

        val isAppPackageName = DeviceInfoHelper.isAppPackageName(packageName)
        // Snapshot of the install state when the campaign is shown; the resume check compares
        // against it to detect a later install.
        adpopcornInstalled = checkAdpopcornInstalled()

        txtTitle.text = title

        txtDescription.text = description

        txtHeartReward.text = reward

        // Cancels any pending load on this image view first, so an earlier request cannot
        // overwrite the new icon.
        ImageLoader.getInstance().cancelDisplayTask(imgCampaign)

        ImageLoader.getInstance().displayImage(imageUrl,
                imgCampaign,
                ImageHelper.getDisplayImageOptions().build())

        setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Checked at tap time, so once the package is installed, taps do nothing.
                if (!checkAdpopcornInstalled()) {
                    loadAdpopcornUrlListener.loadUrl(redirectUrl, DeviceInfoHelper.isAppPackageName(packageName))
                    val params = HashMap<String, Any>()

                    params.put("group_id", campaignKey)
                    params.put("ad_name", title)

                    LogService(getContext()).logEvent("heart_station", "click", params)

                    if (isAppPackageName) {
                        // Recorded only when the package name passed isAppPackageName at the time
                        // the campaign was set.
                        AdvertisingHelper.addUserParticipatedAdpopcornCampaign(campaignKey, packageName)
                    }
                }
            }
        })
    }

    private var clearAdListener: AdvertisingHelper.OnClearAdListener? = null
    /**
     * Starts true, so no reward can fire before setCampaign replaces it.
     */
    private var adpopcornInstalled = true
    private val loadAdpopcornUrlListener: LoadAdpopcornUrlListener
    private lateinit var txtTitle: TextView
    private lateinit var txtDescription: TextView
    private lateinit var txtHeartReward: TextView
    private lateinit var imgCampaign: ImageView

    init {
        LinearLayout.inflate(getContext(), R.layout.widget_heart_station, this)
        this.txtTitle = findViewById<TextView>(R.id.txt_title_heart_station)
        this.txtDescription = findViewById<TextView>(R.id.txt_description_heart_station)
        this.txtHeartReward = findViewById<TextView>(R.id.txt_heart_reward)
        this.imgCampaign = findViewById<ImageView>(R.id.img_heart_station)
        this.loadAdpopcornUrlListener = listener
    }

    private var activityLifecycleCallbacks: Application.ActivityLifecycleCallbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityResumed(activity: Activity?) {
            if (campaign == null) return
            // Reward only when the advertised app was installed after the campaign was shown
            val needToReward = checkAdpopcornInstalled() && !adpopcornInstalled
            checkAdpopcornReward(needToReward)
            // Example: the package is not installed at setCampaign, so the flag is false; after
            // the install, the next resume sees true and !false, rewards, then sets the flag to
            // true so later resumes do not reward again.
            if (needToReward) adpopcornInstalled = true
        }

        override fun onActivityPaused(activity: Activity?) {
        }

        override fun onActivityStopped(activity: Activity?) {}
        override fun onActivitySaveInstanceState(activity: Activity?, outState: Bundle?) {}
        override fun onActivityDestroyed(activity: Activity?) {}
    }

    private fun checkAdpopcornReward(needToReward: Boolean) {
        if (needToReward) {
            AdvertisingHelper.rewardAdpopcorn(campaign?.get("CampaignKey")?.toString(), campaign, clearAdListener)
        }
    }

    private fun checkAdpopcornInstalled(): Boolean {
        // With no campaign, campaign?.get(...) is null and toString() turns it into the text
        // "null".
        var packageName = campaign?.get("PackageName").toString()
        return DeviceInfoHelper.isAppPackageName(packageName) && DeviceInfoHelper.getInstance().isPackageInstalled(packageName)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val application = BeatApp.getInstance()
        // Registered only while attached and removed in onDetachedFromWindow, so a detached widget
        // neither reacts to resumes nor stays referenced by the application.
        application.registerActivityLifecycleCallbacks(activityLifecycleCallbacks)
    }

    override fun onDetachedFromWindow() {
        val application = BeatApp.getInstance()
        application.unregisterActivityLifecycleCallbacks(activityLifecycleCallbacks)
        super.onDetachedFromWindow()
    }

    /**
     * Implemented by the host, which decides how to open the redirect URL; isApp tells it whether
     * the package name passed isAppPackageName.
     */
    public interface LoadAdpopcornUrlListener {
        fun loadUrl(url: String, isApp: Boolean)
    }

}
