/*
 * Shows a user's booth as a pager of item pages under a collapsible parallax header. onCreate
 * reads the owner id and starting page from the arguments and records analytics states.
 * onCreateView sizes the header from the screen, then asks UserResolver for the owner; only when
 * that succeeds is the pager adapter built, so the pages are created with a known owner.
 * scrollHeader, an override of the base fragment, slides the header, fades the header and toolbar
 * contents and posts scroll deltas on EventBus. Header translations are saved on state save and
 * restored when the view is recreated.
 */
package com.valrelor.beat.booth

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.valrelor.beat.Events.HomeScrollEvent
import com.valrelor.beat.R
import com.valrelor.beat.booth.item.BoothAlbumFragment
import com.valrelor.beat.booth.item.BoothItemFragment
import com.valrelor.beat.booth.item.BoothLogFragment
import com.valrelor.beat.booth.item.BoothMixFragment
import com.valrelor.beat.booth.item.BoothReviewFragment
import com.valrelor.beat.booth.item.BoothStarFragment
import com.valrelor.beat.booth.parallax.ParallaxFragmentPagerAdapter
import com.valrelor.beat.booth.parallax.ParallaxViewPagerBaseFragment
import com.valrelor.beat.booth.parallax.ScrollTabHolder
import com.valrelor.beat.helpers.JiverChattingHelper
import com.valrelor.beat.helpers.ga.GAStateMachine
import com.valrelor.beat.helpers.ga.GAValue
import com.valrelor.beat.home.HomeActivity
import com.valrelor.beat.preference.BeatPreference
import com.valrelor.beat.provider.contents.UserContent
import com.valrelor.beat.provider.resolvers.BaseResolver
import com.valrelor.beat.provider.resolvers.UserResolver
import com.valrelor.beat.utils.ScreenUtil
import com.valrelor.beat.widgets.BeatToastDialog
import com.valrelor.beat.widgets.toolbar.BoothToolbar
import com.valrelor.beat.widgets.tracks.TrackListActionBar
import de.greenrobot.event.EventBus

class NewBoothFragment : ParallaxViewPagerBaseFragment() {

    /**
     * Page index selected once the adapter is attached; stays 0 when no arguments were given.
     */
    private var initialPage = 0
    /**
     * Stays null when newInstance received a null id, because no arguments bundle is set then.
     */
    private var ownerId: String? = null
    /**
     * Assigned only in the getUser success callback while the fragment is added, so it is null
     * until the owner has loaded.
     */
    var owner: UserContent? = null
        private set
    internal lateinit var currentUser: UserContent

    internal lateinit var boothContainer: RelativeLayout
    internal lateinit var boothHeaderView: BoothHeaderView
    private lateinit var boothHeaderTabView: BoothTabView
    private lateinit var logTrackListActionBar: TrackListActionBar
    private lateinit var starTrackListActionBar: TrackListActionBar
    /**
     * Public and set from outside; while null, the toolbar height comes from a dimension and there
     * is no status bar padding or toolbar fading.
     */
    @JvmField var boothToolbar: BoothToolbar? = null

    /**
     * Last scroll offset, kept so each HomeScrollEvent carries a delta: offsets of 120 then 150
     * post 30.
     */
    private var oldScrollY = 0

    private lateinit var context: Context

    override fun onResume() {
        super.onResume()
        JiverChattingHelper.getInstance().checkUnreadMessage()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The fragment instance is kept across configuration changes, so fields such as owner
        // survive while the views are rebuilt.
        retainInstance = true

        if (arguments != null) {
            ownerId = arguments.getString("boothOwnerId")
            initialPage = arguments.getInt("initialPage", 0)
            // The result is not stored here.
            arguments.getInt("fragment", 0)
        }

        // The application context is held, not the activity itself.
        context = activity.applicationContext
        currentUser = UserResolver.i(context).currentUser
        gaState = GAStateMachine()
        gaState.transition(GAValue.STATE.PROFILE)

        // The DATA state gets "_self" when the viewer owns the booth; otherwise it gets a value
        // converted from the current user's id.
        if (currentUser.userId == ownerId) {
            gaState.transition(GAValue.STATE.DATA, GAStateMachine.convert(GAValue.STATE.DATA, "_self"))
        } else {
            gaState.transition(GAValue.STATE.DATA, GAStateMachine.convert(GAValue.STATE.DATA, currentUser.userId))
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val v = inflater.inflate(R.layout.fragment_new_booth, container, false)
        mViewPager = v.findViewById(R.id.booth_view_pager)
        mHeader = v.findViewById(R.id.booth_header_container)
        boothHeaderView = v.findViewById(R.id.booth_header_view)
        boothContainer = v.findViewById(R.id.booth_container)
        boothHeaderTabView = v.findViewById(R.id.booth_tab_view)
        logTrackListActionBar = v.findViewById(R.id.log_track_list_action_bar)
        starTrackListActionBar = v.findViewById(R.id.star_track_list_action_bar)

        val displaySize = ScreenUtil.getDisplaySize()
        val w = displaySize.x.toFloat()
        val h = displaySize.y.toFloat()
        // Narrow screens use the full width; wider ones derive the image height from the screen height
        var portraitImageHeight = w.toInt()
        // With a 1080x1920 screen the ratio is 0.5625, so the image is 1080 high; with 1200x1600
        // the ratio is 0.75, so it is 0.625 × 1600 = 1000.
        if (w / h >= 0.7f) {
            portraitImageHeight = (0.625f * h).toInt()
        }

        val res = resources
        val boothHeaderTabViewHeight = res.getDimensionPixelSize(R.dimen.new_booth_tab_height)
        val toolbarHeight: Int
        if (boothToolbar == null) {
            toolbarHeight = res.getDimensionPixelSize(R.dimen.actionbar_compat_height)
        } else {
            toolbarHeight = (boothToolbar!!.toolbarContainer.layoutParams as LinearLayout.LayoutParams).height
        }
        // The full and minimum header heights are both image plus tabs. The translation limit is
        // negative: image 1080, tabs 144 and toolbar 168 give 168 + 144 − 1224 = −912, leaving the
        // toolbar and tabs visible.
        mMinHeaderHeight = portraitImageHeight + boothHeaderTabViewHeight
        mHeaderHeight = portraitImageHeight + boothHeaderTabViewHeight
        mMinHeaderTranslation = toolbarHeight + boothHeaderTabViewHeight - mMinHeaderHeight

        boothHeaderView.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, portraitImageHeight)
        mHeader.layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, mHeaderHeight)

        // The container is padded down by the main tab toolbar, and the limit drops by the same
        // amount: −912 with 150 padding becomes −1062.
        if (isOnHomeActivity) {
            val toolbarPaddingTop = res.getDimensionPixelSize(R.dimen.main_tab_toolbar_height)
            boothContainer.setPadding(0, toolbarPaddingTop, 0, 0)
            mMinHeaderTranslation -= toolbarPaddingTop
        }

        // Only the non-global count of 5 reaches adapter positions 3 and 4.
        mNumFragments = if (BeatPreference.isGlobalVersion()) NUM_FRAGMENTS_GLOBAL else NUM_FRAGMENTS
        // These use the same keys that onSaveInstanceState writes.
        if (savedInstanceState != null) {
            boothHeaderView.translationY = savedInstanceState.getFloat(IMAGE_TRANSLATION_Y)
            mHeader.translationY = savedInstanceState.getFloat(HEADER_TRANSLATION_Y)
        }

        // The reply is asynchronous and may arrive after the fragment is detached, so both
        // callbacks check isAdded before touching views.
        UserResolver.i(context).getUser(ownerId, true, object : BaseResolver.AlbumListWithTotalCountResultHandler<Any> {
            override fun onSuccess(o: Any?) {
                val owner = o as UserContent?
                if (owner != null && isAdded) {
                    this@NewBoothFragment.owner = owner
                    boothHeaderView.setBoothOwner(currentUser, this@NewBoothFragment.owner)

                    if (boothToolbar != null) {
                        boothHeaderView.setTopPadding(ScreenUtil.getStatusBarHeight(activity))
                    }

                    if (isOnHomeActivity) {
                        boothHeaderView.hidePlayingContainer = true
                        if (boothHeaderView.playingTrackContainer != null) {
                            boothHeaderView.playingTrackContainer!!.visibility = View.GONE
                        }
                    }

                    // This is the only place setupAdapter is called, so the pages only exist once
                    // the owner has loaded.
                    setupAdapter()
                }
            }

            override fun onError(t: Throwable) {
                // Without its owner the booth has no pages, so the failure is told.
                if (isAdded) {
                    BeatToastDialog.showError(R.string.error_on_server)
                }
            }
        })
        return v
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        outState!!.putFloat(IMAGE_TRANSLATION_Y, boothHeaderView.translationY)
        outState.putFloat(HEADER_TRANSLATION_Y, mHeader.translationY)
        super.onSaveInstanceState(outState)
    }

    override fun scrollHeader(scrollY: Int) {
        // The translation is clamped to the limit: scrollY 300 gives −300, and 2000 gives −912.
        // The image moves a third as far the other way (+100). Its contents alpha is 1 − (300/912
        // × 1.5) ≈ 0.51 and reaches 0 at two thirds of the range. The toolbar alpha rises from 0
        // to 1.
        val translationY = Math.max(-scrollY, mMinHeaderTranslation).toFloat()
        mHeader.translationY = translationY
        boothHeaderView.translationY = -translationY / 3
        boothHeaderView.setContentsAlpha(1f - translationY / mMinHeaderTranslation * 1.5f)
        if (null != boothToolbar) {
            boothToolbar!!.setContentsAlpha(translationY / mMinHeaderTranslation)
        }

        // The delta is posted before oldScrollY is updated.
        EventBus.getDefault().post(HomeScrollEvent(scrollY - oldScrollY))
        oldScrollY = scrollY
    }

    override fun setupAdapter() {
        // The adapter is built only on the first call; later calls attach the existing one again.
        // The action bars are set before the pager can call getItem.
        if (mAdapter == null) {
            mAdapter = BoothPagerAdapter(childFragmentManager, owner, mNumFragments, this)
            (mAdapter as BoothPagerAdapter).logTrackListActionBar = logTrackListActionBar
            (mAdapter as BoothPagerAdapter).starTrackListActionBar = starTrackListActionBar
        }
        mViewPager.adapter = mAdapter
        // Keeping every page offscreen keeps all pages alive.
        mViewPager.offscreenPageLimit = mNumFragments

        // This is set before the listeners are added, so they are not told about the initial
        // selection.
        mViewPager.currentItem = initialPage
        mViewPager.addOnPageChangeListener(viewPagerChangeListener)

        mViewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            // Any page change hides both track list action bars at once.
            override fun onPageSelected(position: Int) {
                logTrackListActionBar.hide(TrackListActionBar.HideAnim.None)
                starTrackListActionBar.hide(TrackListActionBar.HideAnim.None)
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })

        // The tab view follows the same pager through its own listener.
        boothHeaderTabView.pager = mViewPager
        boothHeaderTabView.pager.addOnPageChangeListener(BoothTabPageChangeListener(boothHeaderTabView))
    }

    internal val isOnHomeActivity: Boolean
        get() = activity is HomeActivity

    internal class BoothPagerAdapter(fm: FragmentManager, private val owner: UserContent?, count: Int, private val scrollTabHolder: ScrollTabHolder) : ParallaxFragmentPagerAdapter(fm, count) {
        var logTrackListActionBar: TrackListActionBar? = null
        var starTrackListActionBar: TrackListActionBar? = null

        /**
         * Positions 0 to 4 map to log, star, review, album and mix pages; only log and star
         * receive an action bar. Any other position yields null.
         */
        override fun getItem(position: Int): Fragment? {
            var f: BoothItemFragment? = null
            when (position) {
                0 -> f = BoothLogFragment.newInstance(position, owner, logTrackListActionBar)
                1 -> f = BoothStarFragment.newInstance(position, owner, starTrackListActionBar)
                2 -> f = BoothReviewFragment.newInstance(position, owner)
                3 -> f = BoothAlbumFragment.newInstance(position, owner)
                4 -> f = BoothMixFragment.newInstance(position, owner)
            }

            if (null != f) {
                // Each page gets this fragment as its ScrollTabHolder.
                f.setScrollTabHolder(scrollTabHolder)
            }
            return f
        }
    }

    companion object {

        private const val NUM_FRAGMENTS_GLOBAL = 3
        private const val NUM_FRAGMENTS = 5

        private const val IMAGE_TRANSLATION_Y = "image_translation_y"
        private const val HEADER_TRANSLATION_Y = "header_translation_y"

        @JvmStatic
        fun newInstance(boothOwnerId: String?, initialPage: Int, fragment: Int): NewBoothFragment {
            val f = NewBoothFragment()

            boothOwnerId?.let {
                val args = Bundle()
                args.putString("boothOwnerId", it)
                args.putInt("initialPage", initialPage)
                args.putInt("fragment", fragment)
                f.arguments = args
            }

            return f
        }
    }
}
