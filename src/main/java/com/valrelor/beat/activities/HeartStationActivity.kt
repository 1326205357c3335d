/*
 * Shows a list of reward campaigns behind a progress dialog that is built in a strict chain, where
 * each step starts only from the previous step's callback: radio session id, then advertising id,
 * then a "heart_station" ad request. A missing result at any of these steps closes the screen.
 * Once ads arrive, the adapter is created and attached, a second "heart_station_top" request fills
 * its banners, and each ad feeds either Adpopcorn offers or a Tnk native ad manager into it. The
 * offers list is shared mutable state: it is filtered in place here and shrunk later by the
 * adapter's clear listener.
 */
package com.valrelor.beat.activities

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient

import com.valrelor.beat.BeatApp
import com.valrelor.beat.R
import com.valrelor.beat.api.model.RadioAd
import com.valrelor.beat.api.services.LogService
import com.valrelor.beat.api.services.RadioService
import com.valrelor.beat.concurrent.CompleteCallable
import com.valrelor.beat.helpers.AdvertisingHelper
import com.valrelor.beat.helpers.DeviceInfoHelper
import com.valrelor.beat.preference.BeatPreference
import com.valrelor.beat.services.BeatPlaybackService
import com.valrelor.beat.widgets.AdpopcornCampaignWidget
import com.valrelor.beat.widgets.BeatProgressDialog
import com.valrelor.beat.widgets.DividerItemDecoration
import com.valrelor.beat.widgets.HeartStationRecyclerAdapter
import com.valrelor.beat.widgets.toolbar.TitleToolbar
import com.tnkfactory.ad.NativeAdManager
import com.tnkfactory.ad.NativeAdManagerListener

class HeartStationActivity : BeatActivity() {

    private lateinit var titleToolbar: TitleToolbar
    private lateinit var campaignRecyclerView: RecyclerView
    /**
     * Set only after the session call returns a non-empty value, and read by both ad requests; as
     * a lateinit, reading it earlier would throw.
     */
    lateinit var radioSessionId: String
    private lateinit var adapter: HeartStationRecyclerAdapter
    /**
     * Null until an Adpopcorn ad with offers arrives; the same list object is filtered, handed to
     * the adapter, and later edited and handed over again.
     */
    var offers: ArrayList<Map<String, Any>>? = null
    /**
     * Shown in onCreate and dismissed either when the campaigns are set up or in finish, whichever
     * comes first.
     */
    private lateinit var bpd: BeatProgressDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_heart_station)
        titleToolbar = findViewById(R.id.title_toolbar) as TitleToolbar
        campaignRecyclerView = findViewById(R.id.campaign_recycler_view) as RecyclerView

        titleToolbar.setBackButtonOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View) {
                finish()
            }
        })

        titleToolbar.setTitle(getString(R.string.heart_station))
        titleToolbar.hideSearchButton()

        val linearLayoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        campaignRecyclerView.layoutManager = linearLayoutManager
        campaignRecyclerView.addItemDecoration(DividerItemDecoration(this, R.drawable.heart_station_divider_f7f7f7))

        bpd = BeatProgressDialog(this)
        // Touches outside the dialog do not close it, so the loading state stays visible until the
        // chain ends.
        bpd.setCanceledOnTouchOutside(false)
        bpd.show()

        // Only the result value is read, not the throwable; a null or empty session id ends the
        // screen, otherwise it is stored before checkAdId runs, because the ad requests read it.
        BeatApp.getInstance().then(RadioService(this).radioSessionId, object: CompleteCallable<Any> {
            override fun onComplete(o: Any?, throwable: Throwable?) {
                val radioSessionId = o as String?
                if (TextUtils.isEmpty(radioSessionId)) {
                    finish()
                    return
                }
                this@HeartStationActivity.radioSessionId = radioSessionId!!
                checkAdId()
            }
        })

        // Runs right after the session request is scheduled, so exposure is logged even when
        // loading later fails and the screen closes.
        LogService(this).logEvent("heart_station", "expose", null)

        val intent = intent
        val bundle = intent.extras
        if (bundle != null) {
            // The "" default keeps startsWith from being called on null; only ids beginning with
            // "push" log a click.
            val eventGroupId = bundle.getString("event_group_id", "")
            if (eventGroupId.startsWith("push")) {
                LogService.logPushEvent(eventGroupId, "click")
            }
        }
    }

    // Removes offers whose app is already installed on the device
    fun filterInstalledCampaigns() {
        // Requires offers to be non-null; it is called only right after offers is assigned.
        // Removing through the iterator avoids a ConcurrentModificationException.
        val itr = offers!!.iterator()
        while (itr.hasNext()) {
            val campaign = itr.next()
            val campaignPackageName = campaign.get("PackageName")
            // Offers with no PackageName, a non-String value, or a value rejected by
            // isAppPackageName are kept; only a valid name whose app is installed drops the offer.
            if (campaignPackageName != null && campaignPackageName is String) {
                if (DeviceInfoHelper.isAppPackageName(campaignPackageName)) {
                    if (DeviceInfoHelper.getInstance().isPackageInstalled(campaignPackageName)) {
                        itr.remove()
                    }
                }
            }
        }
    }

    /**
     * Overridden so that every early exit also closes the progress dialog before the activity goes
     * away.
     */
    override fun finish() {
        if (bpd != null && bpd.isShowing) {
            bpd.dismiss()
        }

        super.finish()
    }

    /**
     * A failed lookup ends the screen; on success the id, which may be null, is passed on
     * unchanged.
     */
    private fun checkAdId() {
        AdvertisingHelper.getAdvertisingId(object : AdvertisingHelper.Callback {
            override fun onSuccess(adId: String?) {
                checkHeartRewardCampaigns(adId)
            }

            override fun onFailed(exception: Exception?) {
                finish()
            }
        })
    }

    private fun checkHeartRewardCampaigns(adId: String?) {
        // Only this request is built with with(adId); the banner request further down omits it.
        // The debug flag is looked up per placement name.
        BeatApp.getInstance().then(RadioService(this).with(adId).checkAdNewPolicy(radioSessionId, BeatPlaybackService.getPlayedTime(),
                BeatPlaybackService.getTodayPlayedTime(), -1, BeatPreference.isAdDebugMode(this, "heart_station"), true, "heart_station"),
        object : CompleteCallable<Any> {
            override fun onComplete(o: Any?, e: Throwable?) {
                val ad = o as RadioAd?
                if (ad == null) {
                    finish()
                    return
                }

                val ads = ArrayList<RadioAd>()
                ad.getAdsAsList(ads)
                // A non-null ad that expands to no inner ads is treated like a missing ad and
                // closes the screen.
                if (ads.size <= 0) {
                    finish()
                    return
                }
                // Clear listener: a null offer, or one not in the list, is ignored; otherwise
                // remove drops the first equal map, compared by content, and the whole list is
                // sent to the adapter again.
                adapter = HeartStationRecyclerAdapter(object : AdvertisingHelper.OnClearAdListener {
                    override fun onClear(clearedOffer: Map<String, Any>?) {
                        if (clearedOffer != null && offers != null && offers!!.contains(clearedOffer)) {
                            offers!!.remove(clearedOffer)
                            adapter.setAdpopcornCampaigns(offers!!)
                        }
                    }
                }, object : AdpopcornCampaignWidget.LoadAdpopcornUrlListener {
                    // Campaigns flagged as package names load their URL in a WebView inside a
                    // dialog so redirects are followed; other URLs go straight to an ACTION_VIEW
                    // intent.
                    override fun loadUrl(adpopcornCampaignUrl: String, isAppPackageName: Boolean) {
                        val uri = Uri.parse(adpopcornCampaignUrl)
                        if (isAppPackageName) {
                            val alertLayout = LayoutInflater.from(this@HeartStationActivity).inflate(R.layout.dialog_invisible_webview, null)
                            val dialog = AlertDialog.Builder(this@HeartStationActivity)
                                    .setView(alertLayout)
                                    .create()
                            val webView = alertLayout.findViewById(R.id.web_view) as WebView
                            dialog.show()
                            webView.settings.setJavaScriptEnabled(true)
                            // Hands market links over to the store app and closes the hidden dialog
                            webView.setWebViewClient(object : WebViewClient() {
                                override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                                    url?.run {
                                        if (contains("market://")) {
                                            this@HeartStationActivity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(this)))
                                            dialog.dismiss()
                                        }
                                    }
                                    return false
                                }
                            })
                            webView.loadUrl(adpopcornCampaignUrl)
                        } else {
                            val intent = Intent(Intent.ACTION_VIEW, uri)
                            startActivity(intent)
                        }
                    }
                })

                // Attached before any offers or Tnk data are set, so the list starts empty and is
                // refreshed as each source arrives.
                campaignRecyclerView.adapter = adapter

                // Banner request for the "heart_station_top" placement; a null result just leaves
                // the banners unset and, unlike the main request, does not close the screen.
                BeatApp.getInstance().then(RadioService(this@HeartStationActivity).checkAdNewPolicy(radioSessionId, BeatPlaybackService.getPlayedTime(),
                        BeatPlaybackService.getTodayPlayedTime(), -1,
                        BeatPreference.isAdDebugMode(this@HeartStationActivity, "heart_station_top"), true, "heart_station_top"),
                object: CompleteCallable<Any> {
                    override fun onComplete(o: Any?, e: Throwable?) {
                        val radioAd = o as RadioAd?
                        if (radioAd == null) {
                            return
                        }

                        val bannerAds = ArrayList<RadioAd>()
                        radioAd.getAdsAsList(bannerAds)
                        adapter.bannerAds = bannerAds
                        adapter.notifyDataSetChanged()
                    }
                })

                // If several ads carry Adpopcorn offers, each one replaces offers, so the field
                // ends up pointing at the last list. Each Tnk ad builds its own manager, and a
                // load failure is ignored, leaving no Tnk content.
                for (radioAd in ads) {
                    if (radioAd.isAdpopcorn() && radioAd.getAdpopcornOffers() != null) {
                        offers = radioAd.getAdpopcornOffers()
                        filterInstalledCampaigns()

                        adapter.setAdpopcornCampaigns(offers!!)
                    } else if (radioAd.isTnkAd()) {
                        val activity = this@HeartStationActivity
                        val nativeAdManager = NativeAdManager(activity, "beat_ad_incentive", 4, 30)
                        nativeAdManager.setManagerListener(object : NativeAdManagerListener {
                            override fun onLoad() {
                                adapter.tnkAdManager = nativeAdManager
                                adapter.notifyDataSetChanged()
                            }

                            override fun onFailure(i: Int) {
                            }
                        })
                        nativeAdManager.prepareAds()
                    }
                }
                // Dismissed while the banner and Tnk loads may still be pending; their results
                // update the adapter later.
                bpd.dismiss()
            }
        })
    }
}
