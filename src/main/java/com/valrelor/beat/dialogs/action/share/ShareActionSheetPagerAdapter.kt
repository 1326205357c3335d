/*
 * Supplies the pages of the share action sheet's pager: either one page of app share buttons, or a
 * friends page followed by that app page. The constructor used sets the shared content. The
 * channel and album constructors keep onlyExternal true, so they show only the app page, and the
 * mix constructor always turns on the friends page. The friends page shows one of two views. If
 * there are no friends, it shows a view that opens friend recommendations. Otherwise it shows a
 * horizontal list that a search field filters as the user types. Each page's view is also the key
 * object that the pager tracks.
 */
package com.valrelor.beat.dialogs.action.share

import android.content.Context
import android.content.Intent
import android.support.v4.view.PagerAdapter
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.valrelor.beat.R
import com.valrelor.beat.activities.FriendsRecommendActivity
import com.valrelor.beat.api.model.RadioChannel
import com.valrelor.beat.dialogs.action.ShareActionSheet
import com.valrelor.beat.helpers.SnsShareStarter
import com.valrelor.beat.provider.contents.AlbumContent
import com.valrelor.beat.provider.contents.MixContent
import com.valrelor.beat.provider.contents.TrackContent
import com.valrelor.beat.provider.contents.UserContent

class ShareActionSheetPagerAdapter : PagerAdapter {

    private val context: Context
    private val actionSheet: ShareActionSheet

    /**
     * Position of the friends page when both pages are shown, so the app page is then at position
     * 1.
     */
    private var TAB_FRIENDS = 0

    private val TABS_COUNT_ONLY_EXTERNAL = 1
    private val TABS_COUNT = 2

    private var message: String = ""
    /**
     * Defaults to true, so only the mix constructor and a track shared with onlyExternal false get
     * the friends page.
     */
    private var onlyExternal= true

    private var friends: List<UserContent> = ArrayList()

    private var track: TrackContent? = null
    private var album: AlbumContent? = null
    private var mix: MixContent? = null
    private var channel: RadioChannel? = null

    constructor(context: Context, actionSheet: ShareActionSheet, channel: RadioChannel) {
        this.context = context
        this.actionSheet = actionSheet
        this.channel= channel
    }
    constructor(context: Context, actionSheet: ShareActionSheet, album: AlbumContent) {
        this.context = context
        this.actionSheet = actionSheet
        this.album = album
    }
    constructor(context: Context, actionSheet: ShareActionSheet, friends: List<UserContent>, mix: MixContent) {
        this.context = context
        this.actionSheet = actionSheet
        this.friends = friends
        this.mix = mix
        this.onlyExternal = false
    }
    constructor(context: Context, actionSheet: ShareActionSheet, friends: List<UserContent>, track: TrackContent, message: String, onlyExternal: Boolean) {
        this.context = context
        this.actionSheet = actionSheet
        this.friends = friends
        this.track = track
        this.message = message
        this.onlyExternal = onlyExternal
    }

    /**
     * instantiateItem returns the view itself as the key, so an equality check pairs each page
     * with its view.
     */
    override fun isViewFromObject(view: View?, obj: Any?): Boolean {
        return view == obj
    }

    override fun getCount(): Int {
        // For example, a mix share has onlyExternal false and so gets 2 pages, while an album
        // share gets 1.
        return if (onlyExternal) TABS_COUNT_ONLY_EXTERNAL else TABS_COUNT
    }

    override fun instantiateItem(container: ViewGroup?, position: Int): Any? {
        var view: View
        // With onlyExternal true, position 0 is the app page. Otherwise any position other than 0
        // is the app page.
        if (onlyExternal || position != TAB_FRIENDS) {
            view = LayoutInflater.from(context).inflate(R.layout.asheet_share_apps, null)

            val buttonResArray = arrayOf<View>(
                    view.findViewById<View>(R.id.btn_facebook),
                    view.findViewById<View>(R.id.btn_instagram),
                    view.findViewById<View>(R.id.btn_kakao),
                    view.findViewById<View>(R.id.btn_twitter),
                    view.findViewById<View>(R.id.btn_more)
            )
            // The buttons, share methods and packages are paired by index. For example, button
            // index 2 sends "kakao" with "com.kakao.talk".
            val shareMethodArray = arrayOf("facebook", "instagram", "kakao", "twitter", "etc")
            val pkgArray = arrayOf("com.facebook.katana", "com.instagram.android", "com.kakao.talk", "com.twitter.android", "ET CETERA")

            for (i in buttonResArray.indices) {
                buttonResArray[i].setOnClickListener {
                    // The starter is chosen from the sheet's share type, not from which content
                    // field is set. For any other type no starter is built, and the click only
                    // dismisses the sheet.
                    val starter: SnsShareStarter? = when(actionSheet.shareType) {
                        ShareActionSheet.ShareType.TYPE_TRACK -> SnsShareStarter(context, track)
                        ShareActionSheet.ShareType.TYPE_ALBUM -> SnsShareStarter(context, album)
                        ShareActionSheet.ShareType.TYPE_CHANNEL -> SnsShareStarter(context, channel)
                        else -> null
                    }
                    starter?.startShare(SnsShareStarter.ShareItem(shareMethodArray[i], pkgArray[i], message))
                    actionSheet.dismiss()
                }
            }
        } else if (friends.size == 0) {
            // An empty friends list shows a single tappable view that opens friend recommendations
            // and closes the sheet.
            view = LayoutInflater.from(context).inflate(R.layout.asheet_share_friends_empty, null)
            view.setOnClickListener {
                val i = Intent(context, FriendsRecommendActivity::class.java)
                context.startActivity(i)
                actionSheet.dismiss()
            }
        } else {
            view = LayoutInflater.from(context).inflate(R.layout.asheet_share_friends, null)
            val lvFriends = view.findViewById<View>(R.id.lv_friends) as RecyclerView
            lvFriends.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)

            // A track takes precedence over a mix. If neither is set, the list gets no adapter and
            // typing in the search field only scrolls.
            val adapter: ShareUserRecyclerAdapter? = when {
                track != null -> ShareUserRecyclerAdapter(actionSheet, friends, track!!, message)
                mix != null -> ShareUserRecyclerAdapter(actionSheet, friends, mix!!, message)
                else -> null
            }
            if (adapter != null) {
                lvFriends.adapter = adapter
            }

            val etSearch = view.findViewById<View>(R.id.et_search) as EditText
            etSearch.addTextChangedListener(object: TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    if (adapter != null) {
                        // A null text counts as empty, and every name contains the empty string,
                        // so clearing the search brings back the full list.
                        val keyword = s?.toString() ?: ""
                        val fList: MutableList<UserContent> = ArrayList()

                        // Case-insensitive match of friend names against the search text
                        for (friend in friends) {
                            // A friend with a null name is treated as empty, so it matches only
                            // when the search text is empty.
                            val name = friend.name ?: ""
                            if (name.lowercase().contains(keyword.lowercase())) {
                                fList.add(friend)
                            }
                        }

                        val newFriends: List<UserContent> = fList
                        // The adapter receives the filtered list through three calls, for
                        // removals, additions and moved items, in that order.
                        adapter.applyAndAnimateRemovals(newFriends)
                        adapter.applyAndAnimateAdditions(newFriends)
                        adapter.applyAndAnimateMovedItems(newFriends)
                    }
                    // Runs on every text change, even when no adapter was set.
                    lvFriends.smoothScrollToPosition(0)

                }

                override fun afterTextChanged(s: Editable?) {

                }

            })
        }
        // The view is added to the container before it is returned. destroyItem later removes this
        // same view.
        container?.addView(view, 0)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        // The object here is the view that instantiateItem returned for this position.
        container.removeView(`object` as View)
    }

}
