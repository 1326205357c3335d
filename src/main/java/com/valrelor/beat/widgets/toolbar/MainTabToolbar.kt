/*
 * Builds a vertical tab bar with four or five menu buttons, depending on
 * BeatPreference.isGlobalVersion. It keeps the button selection, the UnderlineTabIndicator and two
 * count badges in step. A click runs setTabSelected, which passes a position in the five-tab
 * numbering to the OnTabClickListener. Two public resolver handlers feed counts in, and they share
 * newsCount with setTabSelected. That value decides whether the news pin or the friend container
 * shows.
 */
package com.valrelor.beat.widgets.toolbar

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import com.valrelor.beat.R
import com.valrelor.beat.preference.BeatPreference
import com.valrelor.beat.provider.contents.UserContent
import com.valrelor.beat.provider.resolvers.BaseResolver
import com.valrelor.beat.provider.resolvers.PeriodicalUpdateResolver
import com.valrelor.beat.utils.ScreenUtil
import com.valrelor.beat.utils.TextUtil
import com.valrelor.beat.widgets.ProfileImageView

class MainTabToolbar(context: Context, attrs: AttributeSet?, defStyle: Int) : LinearLayout(context, attrs, defStyle) {


    private val tabIndicator: UnderlineTabIndicator
    private val pinNewsCountSub: TextView
    private val friendListenCountContainer: LinearLayout


    private val pinFriendListenCount: TextView

    private var menus: Array<View> = arrayOf()

    private var newsCount: Int = 0
    private var tabListener: OnTabClickListener? = null

    interface OnTabClickListener {
        fun onTab(tabIndex: Int)
    }

    /**
     * Handles the friends-listening count. Null hides the friend pin, and any other count is shown
     * as text and saved. Pin visibility changes only while the toolbar itself is VISIBLE.
     */
    @JvmField
    val friendsListeningHandler: BaseResolver.AlbumListWithTotalCountResultHandler<Any?> = object : BaseResolver.AlbumListWithTotalCountResultHandler<Any?> {
        override fun onSuccess(friendsCount: Any?) {
            // The nullable cast lets null through, but a non-null result that is not an Int throws
            // ClassCastException inside onSuccess.
            val count = friendsCount as Int?
            if (count == null) {
                pinFriendListenCount.visibility = View.GONE
            } else {
                pinFriendListenCount.text = ""+count
                if(this@MainTabToolbar.visibility == View.VISIBLE) {
                    if (count > 0) {
                        pinFriendListenCount.visibility = View.VISIBLE
                        // When there is news, the news pin wins over the friend container on every
                        // tab but news. newsCount here is the value from the latest news callback,
                        // not a fresh one.
                        if (getCurrentTab() != newsTabIndex() && newsCount > 0) {
                            pinNewsCountSub.visibility = View.VISIBLE
                            friendListenCountContainer.visibility = View.GONE
                        }
                    } else {
                        pinFriendListenCount.visibility = View.GONE
                    }
                }
                // Saved even when the toolbar is hidden or the count is zero, so every non-null
                // result reaches the preference.
                BeatPreference.setLastFriendsListenedCount(count)
            }
        }

        override fun onError(e: Throwable) {
            Log.e("MainTabToolbar", "Error on PeriodicalUpdateResolver", e)
        }
    }

    /**
     * Of the two handlers, only this one updates newsCount, and a null result or an error resets
     * it to 0.
     */
    @JvmField
    val newsHandler: BaseResolver.AlbumListWithTotalCountResultHandler<Any?> =
            object : BaseResolver.AlbumListWithTotalCountResultHandler<Any?> {
                override fun onSuccess(newsCountReceived: Any?) {
                    val count = newsCountReceived as Int?
                    if (count != null) {
                        var countReceive = count
                        // A negative count falls back to the news updater's lastCount for the
                        // badge. For example, -1 with lastCount 3 makes the pin decisions below
                        // with 3.
                        if (countReceive < 0) {
                            countReceive = PeriodicalUpdateResolver.getInstance().newsUpdater.lastCount
                        }
                        val strCount = TextUtil.flatNewsCount(countReceive)
                        pinNewsCountSub.text = strCount

                        // While the toolbar is not VISIBLE the pin is always hidden. On the news
                        // tab a positive count leaves the pin's visibility unchanged.
                        if(visibility == View.VISIBLE) {
                            if(countReceive > 0) {
                                if(getCurrentTab() != newsTabIndex()) {
                                    pinNewsCountSub.visibility = View.VISIBLE
                                    friendListenCountContainer.visibility = View.GONE
                                }
                            } else {
                                pinNewsCountSub.visibility = View.GONE
                            }
                        } else {
                            pinNewsCountSub.visibility = View.GONE
                        }

                        setNewsCount(count)
                    } else
                        setNewsCount(0)
                }

                override fun onError(e: Throwable) {
                    Log.e("MainTabToolbar", "Error on PeriodicalUpdateResolver", e)
                    setNewsCount(0)
                }
            }

    fun setNewsCount(newsCount: Int) {
        this.newsCount = newsCount
    }

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0) {}
    constructor(context: Context) : this(context, null, 0) {}

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
    }

    init {
        orientation = VERTICAL
        inflate(context, R.layout.main_tab_toolbar, this)
        val menubarLayout = findViewById<View>(R.id.menubar) as LinearLayout
        tabIndicator = findViewById<View>(R.id.indicator) as UnderlineTabIndicator
        pinNewsCountSub = findViewById<View>(R.id.pin_news_count_sub) as TextView
        friendListenCountContainer = findViewById<View>(R.id.friend_listen_count_container) as LinearLayout
        pinFriendListenCount = findViewById<View>(R.id.pin_friend_listen_count) as TextView

        val point = ScreenUtil.getDisplaySize()
        val width = point.y

        // Global builds hide the search button's parent and leave it out of menus. Indices are
        // then radio 0, news 1, beatv 2, profile 3, instead of radio 0, search 1, news 2, beatv 3,
        // profile 4.
        if (BeatPreference.isGlobalVersion()) {
            (findViewById<View>(R.id.menu_search).parent as View).visibility = View.GONE

            menus = arrayOf(findViewById<View>(R.id.menu_radio) as ImageButton,
                    findViewById<View>(R.id.menu_news) as ImageButton,
                    findViewById<View>(R.id.menu_beatv) as ImageButton,
                    findViewById<View>(R.id.menu_profile) as FrameLayout)
        } else {
            menus = arrayOf(findViewById<View>(R.id.menu_radio) as ImageButton,
                    findViewById<View>(R.id.menu_search) as ImageButton,
                    findViewById<View>(R.id.menu_news) as ImageButton,
                    findViewById<View>(R.id.menu_beatv) as ImageButton,
                    findViewById<View>(R.id.menu_profile) as FrameLayout)
        }
        // Tab 0 starts selected, and the indicator gets one slot per entry in menus before the
        // click listeners are attached.
        menus[0].setSelected(true)
        tabIndicator.setTabsCount(menus.size)
        tabIndicator.setCurrentTab(0)
        initEvent()
    }


    private fun initEvent() {
        for (n in menus.indices) {
            // Each listener captures its own n, a position in menus, and forwards the converted
            // position from setTabSelected. With no listener set, the selection still changes.
            menus[n].setOnClickListener {
                val selectedPosition = setTabSelected(n)
                tabListener?.onTab(selectedPosition)
            }
        }
    }

    fun setOnTabClickListener(listener: OnTabClickListener) {
        tabListener = listener
    }

    fun setUser(user: UserContent) {
        val profile = findViewById<View>(R.id.iv_profile) as ProfileImageView
        profile.setUser(user)
        profile.isClickable = false
    }

    /**
     * Takes a position in menus and returns one in the five-tab numbering. In the global version,
     * index 1 (news) returns 2 and index 3 (profile) returns 4, and index 0 stays 0. The indicator
     * and the selected state use the unconverted index.
     */
    fun setTabSelected(index: Int): Int {
        // The global version hides the search tab, so later tabs map one position further
        var selectedPosition = index
        if (BeatPreference.isGlobalVersion() && index > 0)
            selectedPosition += 1
        tabIndicator.setCurrentTab(index)

        for (menu in menus) {
            menu.isSelected = false
        }

        menus[index].isSelected = true

        // With a positive newsCount on any tab but news, the news pin replaces the friend
        // container. At newsCount 0, or on the news tab, the container shows and the pin hides.
        friendListenCountContainer.visibility = if (newsCount == 0 || index == newsTabIndex()) View.VISIBLE else View.GONE
        pinNewsCountSub.visibility = if (newsCount > 0 && index != newsTabIndex()) View.VISIBLE else View.GONE
        return selectedPosition
    }

    /**
     * Returns a position in menus, the same numbering that newsTabIndex uses.
     */
    private fun getCurrentTab(): Int {
        return tabIndicator.currentTab
    }

    /**
     * Position of menu_news within menus: 1 when search is left out, 2 otherwise.
     */
    private fun newsTabIndex(): Int {
        return if (BeatPreference.isGlobalVersion()) 1 else 2
    }
}
