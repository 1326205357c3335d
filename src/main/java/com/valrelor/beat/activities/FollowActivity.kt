/*
 * Shows a user's followee and follower lists as two pages of a pager, switched by tab clicks. The
 * companion's start packs the starting page index and the owner into the intent. onCreate reads
 * them back, closes the screen if the owner or the signed-in user is missing, then wires the
 * toolbar, tabs and adapter before selecting the starting page. selectPage keeps the indicator,
 * the pager and the tabs' selected states in step, and the adapter builds each page's list
 * fragment from the owner's id.
 */
package com.valrelor.beat.activities

import com.valrelor.beat.utils.ContextHelpers
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.view.View
import android.widget.TextView
import com.valrelor.beat.R
import com.valrelor.beat.fragments.FollowerListFragment
import com.valrelor.beat.fragments.FollowingListFragment
import com.valrelor.beat.provider.contents.UserContent
import com.valrelor.beat.provider.resolvers.UserResolver
import com.valrelor.beat.widgets.UnswipeableViewPager
import com.valrelor.beat.widgets.toolbar.TitleToolbar
import com.valrelor.beat.widgets.toolbar.UnderlineTabIndicator

class FollowActivity : BeatActivity() {
    private var fragmentId: Int = 0

    private var user: UserContent? = null
    private var currentUser: UserContent? = null

    private lateinit var titleToolbar: TitleToolbar
    private lateinit var btnFindFriends: TextView
    private lateinit var tabIndicator: UnderlineTabIndicator
    private lateinit var viewPager: UnswipeableViewPager
    private lateinit var tabs: Array<View>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val extra = intent.extras
        // getInt returns 0 when the extra is absent, so the followee page opens by default; a null
        // extras bundle throws here instead.
        fragmentId = extra!!.getInt(FRAG_EXTRA)
        user = extra.getParcelable<UserContent>(OWNER_EXTRA)
        currentUser = UserResolver.create(this).currentUser
        // Returning before setContentView means the lateinit views are never read on this path.
        if (currentUser == null || user == null) {
            finish()
            return
        }

        setContentView(R.layout.activity_profile_follow)

        titleToolbar = ContextHelpers.find(this, R.id.title_toolbar) as TitleToolbar
        btnFindFriends = ContextHelpers.find(this, R.id.btn_find_friends) as TextView
        tabIndicator = ContextHelpers.find(this, R.id.tab_indicator) as UnderlineTabIndicator
        viewPager = ContextHelpers.find(this, R.id.friends_pager) as UnswipeableViewPager
        tabs = arrayOf<View>(
                ContextHelpers.find(this, R.id.friends_tab_0) as View,
                ContextHelpers.find(this, R.id.friends_tab_1) as View
        )

        val userId = user!!.userId
        var title: String
        // Only on one's own lists is the find-friends button shown; for anyone else the title
        // carries the owner's name.
        if (currentUser!!.userId == userId) {
            btnFindFriends.visibility = View.VISIBLE
            btnFindFriends.setOnClickListener { startActivity(Intent(this@FollowActivity, FriendsRecommendActivity::class.java)) }
            title = ContextHelpers.string(this, R.string.friends_of_mine)
        } else {
            title = getString(R.string.friends_of_someone, user!!.name)
        }

        titleToolbar.setTitle(title)
        titleToolbar.hideSearchButton()

        // The indicator's count follows the tabs array, which holds two views.
        tabIndicator.setTabsCount(tabs.size)

        viewPager.adapter = FriendsPagerAdapter(supportFragmentManager, userId)

        for (v in tabs) {
            // Each tab's tag holds the index of its page
            v.setOnClickListener { v ->
                val position = Integer.parseInt(v.tag.toString())
                selectPage(position)
            }
        }
        // Both selectPage and the click handlers parse each tab's tag as an integer, so a tag that
        // is not a number throws NumberFormatException.
        selectPage(fragmentId)
    }

    fun selectPage(position: Int) {
        tabIndicator.setCurrentTab(position)
        viewPager.setCurrentItem(position, true)

        for (tab in tabs) {
            // Only the tab whose tag equals position ends up selected; for example, position 1
            // deselects the tab tagged "0" and selects the one tagged "1".
            tab.isSelected = position == Integer.parseInt(tab.tag.toString())
        }
    }

    private class FriendsPagerAdapter(fm: FragmentManager, private val userId: String) : FragmentPagerAdapter(fm) {

        override fun getCount(): Int {
            // Two pages match the constants 0 and 1, so the pager never asks getItem for a
            // position that returns null.
            return 2
        }

        override fun getItem(position: Int): Fragment? {
            when (position) {
                // Each fragment gets the owner's id and its own page constant.
                FRAGMENT_FOLLOWEE -> return FollowingListFragment().withOwnerId(userId, FRAGMENT_FOLLOWEE) as Fragment
                FRAGMENT_FOLLOWER -> return FollowerListFragment().withOwnerId(userId, FRAGMENT_FOLLOWER) as Fragment
            }
            return null
        }
    }

    companion object {
        private const val FRAG_EXTRA = "fragment"
        private const val OWNER_EXTRA = "owner"
        const val FRAGMENT_FOLLOWEE = 0
        const val FRAGMENT_FOLLOWER = 1

        fun start(context: Context, owner: UserContent, fragmentId: Int) {
            val intent = Intent(context, FollowActivity::class.java)
            intent.putExtra(FRAG_EXTRA, fragmentId)
            // The Parcelable cast picks that putExtra overload, which onCreate reads back with
            // getParcelable under the same key.
            intent.putExtra(OWNER_EXTRA, owner as Parcelable)
            context.startActivity(intent)
        }
    }
}
