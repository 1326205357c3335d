/*
 * Shows a share sheet for one piece of content, with a friends tab and an external-apps tab
 * driving a paged view. setContent reads the content and flags from the fragment arguments,
 * inflates the body, hides tabs for the chosen mode, and either builds the pager adapter at once
 * or first fills the friend list through loadData. Tab taps, pager swipes and the initial
 * selection all go through setCurrentTab, which keeps the labels, indicator and pager in step. The
 * companion show methods pack the arguments and display the sheet under one fragment tag.
 */
package com.valrelor.beat.dialogs.action

import android.os.Bundle
import android.support.v4.app.FragmentManager
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import com.valrelor.beat.R
import com.valrelor.beat.activities.BeatActivity
import com.valrelor.beat.api.model.RadioChannel
import com.valrelor.beat.api.model.User
import com.valrelor.beat.caches.CacheUtil
import com.valrelor.beat.concurrent.CompleteCallback
import com.valrelor.beat.dialogs.action.share.ShareActionSheetPagerAdapter
import com.valrelor.beat.helpers.JiverChattingHelper
import com.valrelor.beat.provider.contents.AlbumContent
import com.valrelor.beat.provider.contents.MixContent
import com.valrelor.beat.provider.contents.TrackContent
import com.valrelor.beat.provider.contents.UserContent
import com.valrelor.beat.provider.resolvers.UserResolver
import com.valrelor.beat.widgets.UnswipeableViewPager
import com.valrelor.beat.widgets.toolbar.UnderlineTabIndicator

class ShareActionSheet : BeatActionSheet() {

    enum class ShareType {
        TYPE_TRACK, TYPE_ALBUM, TYPE_CHANNEL, TYPE_MIX
    }

    /**
     * Chosen in setContent from whichever content key the arguments hold; initView uses it to pick
     * the adapter constructor.
     */
    var shareType : ShareType = ShareType.TYPE_TRACK
    private var track: TrackContent? = null
    private var album: AlbumContent? = null
    private var channel: RadioChannel? = null
    private var mix: MixContent? = null
    private var message: String = ""
    /**
     * Set from the only_external argument; when true no friend list is loaded and the friends
     * label and tab indicator are hidden.
     */
    private var onlyExternal: Boolean = false
    /**
     * Set only for mix content; it hides the external label and indicator so just the friends side
     * shows.
     */
    private var onlyChatting: Boolean = false
    private val friends = ArrayList<UserContent>()
    private lateinit var tabIndicator: UnderlineTabIndicator
    private lateinit var txtFriends: TextView
    private lateinit var txtExternal: TextView
    private lateinit var pagerShare: UnswipeableViewPager
    /**
     * Tab indices double as pager page positions and as indexes into the label array in
     * setCurrentTab, so friends must stay 0 and external 1.
     */
    private val TAB_EXTERNAL_APPS = 1
    private val TABS_COUNT = 2
    internal var TAB_FRIENDS = 0

    override fun setContent() {
        UserResolver.create(activity!!).currentUser
        // Keys are checked in the order track, album, channel; if several are present the first
        // wins, and with none of them the sheet falls through to mix.
        if (arguments!!.containsKey("track")) {
            track = arguments!!.getParcelable<TrackContent>("track")
            shareType = ShareType.TYPE_TRACK
        } else if (arguments!!.containsKey("album")) {
            album = arguments!!.getParcelable<AlbumContent>("album")
            shareType = ShareType.TYPE_ALBUM
        } else if (arguments!!.containsKey("channel")) {
            channel = arguments!!.getParcelable<RadioChannel>("channel")
            shareType = ShareType.TYPE_CHANNEL
        } else {
            mix = arguments!!.getParcelable<MixContent>("mix")
            shareType = ShareType.TYPE_MIX
            onlyChatting = true
        }
        // A missing message becomes an empty string.
        message = arguments!!.getString("message", "")
        onlyExternal = arguments!!.getBoolean("only_external")

        val view = LayoutInflater.from(activity!!).inflate(R.layout.asheet_share_body, null)
        txtFriends = view.findViewById(R.id.txt_friends) as TextView
        txtExternal = view.findViewById(R.id.txt_external) as TextView
        tabIndicator = view.findViewById(R.id.tab_indicator) as UnderlineTabIndicator
        view.findViewById<View>(R.id.tab_container)
        pagerShare = view.findViewById(R.id.pager_share) as UnswipeableViewPager
        // Only external mode builds the adapter synchronously; the other two paths build it once
        // loadData has gathered friends.
        if (onlyExternal) {
            tabIndicator.visibility = View.GONE
            txtFriends.visibility = View.GONE
            initView()
        } else if (onlyChatting) {
            tabIndicator.visibility = View.GONE
            txtExternal.visibility = View.GONE
            loadData()
        } else {
            tabIndicator.setTabsCount(TABS_COUNT)
            loadData()
        }
        pagerShare.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            // Swipes report back here so the labels and indicator follow the pager; the
            // currentItem check in setCurrentTab stops this from looping.
            override fun onPageSelected(position: Int) {
                setCurrentTab(position)
            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        })
        txtFriends.setOnClickListener {
            setCurrentTab(TAB_FRIENDS)
        }
        txtExternal.setOnClickListener {
            setCurrentTab(TAB_EXTERNAL_APPS)
        }
        // Channel shares, which show passes with only_external set, open on the external tab;
        // every other mode opens on friends.
        setCurrentTab(if (onlyExternal) TAB_EXTERNAL_APPS else TAB_FRIENDS)

        // The inflated body replaces whatever the base sheet's item container held.
        lvItems.removeAllViews()
        lvItems.addView(view)
    }


    /**
     * Album and channel adapters take no friend list; track and mix adapters read friends, so for
     * those this runs after loadData fills it, except in external mode where the list stays empty.
     */
    private fun initView() {
        if (shareType == ShareType.TYPE_TRACK) {
            pagerShare.adapter = ShareActionSheetPagerAdapter(activity!!, this, friends, track!!, message, onlyExternal)
        } else if (shareType == ShareType.TYPE_ALBUM) {
            pagerShare.adapter = ShareActionSheetPagerAdapter(activity!!, this, album!!)
        } else if (shareType == ShareType.TYPE_CHANNEL) {
            pagerShare.adapter = ShareActionSheetPagerAdapter(activity!!, this, channel!!)
        } else {
            pagerShare.adapter = ShareActionSheetPagerAdapter(activity!!, this, friends, mix!!)
        }
    }

    private fun loadData() {
        // Clearing first keeps repeated calls from duplicating friends.
        friends.clear()
        // A list cached under messagable.user skips the helper call; a null cache triggers an
        // async refresh whose callback finishes the same work.
        val messagableUsers = CacheUtil.getInstance().getCachedObject("messagable.user") as List<User>?
        if (messagableUsers == null) {
            JiverChattingHelper.getInstance().updateMessagableUsersCache(object : CompleteCallback<List<User>>() {
                override fun onSuccess(o: List<User>?) {
                    val list = o
                    // A null or empty result still reaches initView, giving an adapter with no
                    // friends.
                    if (list != null && list.size > 0) {
                        for (user in list) {
                            friends.add(UserContent(user))
                        }

                    }
                    initView()
                }
            })
        } else {
            for (user in messagableUsers) {
                friends.add(UserContent(user))
            }
            initView()
        }
    }

    /**
     * Example: setCurrentTab(1) unselects txtFriends, selects txtExternal, moves the indicator,
     * and pages to 1 only if the pager is elsewhere, so the onPageSelected callback that follows
     * sees a match and stops.
     */
    internal fun setCurrentTab(tab: Int) {
        val tabs = arrayOf(txtFriends, txtExternal)

        for ((index, v) in tabs.withIndex()) {
            v.isSelected = index == tab
        }
        tabIndicator.setCurrentTab(tab)
        if (pagerShare.currentItem != tab) {
            pagerShare.setCurrentItem(tab, true)
        }
    }

    companion object {

        /**
         * Builds the track arguments; onlyExternal defaults to false, so both tabs show.
         */
        fun show(activity: BeatActivity, track: TrackContent, message: String, onlyExternal: Boolean = false): ShareActionSheet {
            val dialog = ShareActionSheet()
            val args = Bundle()
            args.putParcelable("track", track)
            args.putString("message", message)
            args.putBoolean("only_external", onlyExternal)
            dialog.arguments = args
            return show(dialog, activity.supportFragmentManager)
        }

        /**
         * Channel shares from here are always marked only_external, so they never load friends.
         */
        fun show(activity: BeatActivity, channel: RadioChannel): ShareActionSheet {
            val dialog = ShareActionSheet()
            val args = Bundle()
            args.putParcelable("channel", channel)
            args.putBoolean("only_external", true)
            dialog.arguments = args
            return show(dialog, activity.supportFragmentManager)
        }

        /**
         * Shared by both overloads; the fixed tag names the fragment in the manager.
         */
        fun show(dialog: ShareActionSheet, fm: FragmentManager): ShareActionSheet {
            dialog.show(fm, "share_action_sheet")
            return dialog
        }
    }
}
