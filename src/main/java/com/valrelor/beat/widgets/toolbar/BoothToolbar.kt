/*
 * A vertical toolbar for a user's booth page: it shows the user's name and an online dot, and
 * switches between a follow button, an unblock button and a chat button. setUser starts two async
 * lookups: the latest play sets the dot, and the messagable-users refresh sets isUserMessagable
 * and then calls updateFollowAndBlockState. That method draws the follow state at once, then
 * fetches the block list and redraws through updateBlockState. The isCurrentUser, isUserFollowed,
 * isUserBlocked and isUserMessagable flags carry state between these passes. While attached, the
 * two onEventMainThread handlers rerun the update when the shown user's follow or block state
 * changes.
 */
package com.valrelor.beat.widgets.toolbar

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView


import com.valrelor.beat.Events
import com.valrelor.beat.R
import com.valrelor.beat.api.model.User
import com.valrelor.beat.caches.CacheUtil
import com.valrelor.beat.caches.cache.MessagableUsersCache
import com.valrelor.beat.concurrent.CompleteCallback
import com.valrelor.beat.helpers.JiverChattingHelper
import com.valrelor.beat.provider.contents.PlayTrackContent
import com.valrelor.beat.provider.contents.UserContent
import com.valrelor.beat.provider.resolvers.BaseResolver.AlbumListWithTotalCountResultHandler
import com.valrelor.beat.provider.resolvers.PlayTrackResolver
import com.valrelor.beat.provider.resolvers.UserResolver
import com.valrelor.beat.widgets.ChatButton

import com.valrelor.beat.utils.color
import com.valrelor.beat.utils.register
import com.valrelor.beat.utils.string
import com.valrelor.beat.utils.unregister

class BoothToolbar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr) {
    /**
     * Stays null until setUser(UserContent) runs, which is why the callbacks and event handlers
     * check it before reading userId.
     */
    internal var user: UserContent? = null
    /**
     * Set only in the messagable-users callback; until then it stays false, so both update passes
     * keep the chat button hidden.
     */
    internal var isUserMessagable: Boolean = false

    /**
     * Read once at construction; setUser compares it with the shown user to set isCurrentUser.
     */
    private val currentUser: UserContent
    private var isCurrentUser: Boolean = false
    private var isUserFollowed: Boolean = false
    /**
     * Set true by the block-list scan or by a BlockStateChangedEvent with mode 1; the scan resets
     * it to false only when the list is null or empty or user is null.
     */
    private var isUserBlocked: Boolean = false

    /**
     * Public; setTopPadding grows its height.
     */
    val toolbarContainer: FrameLayout

    private val toolbarBackground: View
    private val toolbarShadow: View
    private val btnBack: ImageButton
    private val layoutUser: LinearLayout
    private val txtTitle: TextView
    private val btnChatting: ChatButton
    private val btnFollowUnblock: TextView
    private val toolbarProgressBar: ProgressBar

    init {
        orientation = LinearLayout.VERTICAL

        currentUser = UserResolver.i(context).getCurrentUser()

        // Inflating with this as root attaches the layout to this view, so the findViewById
        // lookups below find its children.
        inflate(context, R.layout.booth_toolbar, this)

        toolbarContainer = findViewById(R.id.toolbar_container) as FrameLayout
        toolbarBackground = findViewById(R.id.toolbar_background)
        toolbarShadow = findViewById(R.id.toolbar_shadow)
        btnBack = findViewById(R.id.btn_back) as ImageButton
        layoutUser = findViewById(R.id.layout_user) as LinearLayout
        txtTitle = findViewById(R.id.txt_title) as TextView
        btnChatting = findViewById(R.id.btn_chatting) as ChatButton
        btnFollowUnblock = findViewById(R.id.btn_follow_unblock) as TextView
        toolbarProgressBar = findViewById(R.id.toolbar_progressbar) as ProgressBar

        btnBack.setOnClickListener(object : View.OnClickListener {
            override fun onClick(it: View?) {
                // With a non-Activity context the back button does nothing.
                if (context is Activity) {
                    (context as Activity).finish()
                }
            }
        })
    }

    /**
     * Shared callback for follow and unblock requests; it ignores the result, so the buttons only
     * change when updateFollowAndBlockState runs again, for example from an event handler.
     */
    internal val handler: AlbumListWithTotalCountResultHandler<Any?> = object : AlbumListWithTotalCountResultHandler<Any?> {
        override fun onSuccess(result: Any?) {}
        override fun onError(t: Throwable?) {}
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // Registration lasts exactly as long as the view is attached; onDetachedFromWindow undoes
        // it.
        register()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        unregister()
    }

    /**
     * Looks the user up by id; a null result is skipped and errors are ignored, so the toolbar
     * stays blank in both cases.
     */
    fun setUser(userId: String) {
        UserResolver.i(context).getUser(userId, true, object : AlbumListWithTotalCountResultHandler<Any?> {
            override fun onSuccess(result: Any?) {
                val user: UserContent? = result as UserContent?
                user?.let {
                    setUser(user)
                }
            }

            override fun onError(t: Throwable?) {}
        })
    }

    fun setUser(user: UserContent) {
        this.user = user
        txtTitle.text = user.getName()

        // Computed before any callback so that every later pass can hide both buttons on the
        // user's own booth.
        isCurrentUser = user.userId.equals(currentUser.userId)

        // this.user was just assigned, so a non-null id is always passed here.
        PlayTrackResolver.i(context).getLatestPlay(if (this.user != null) this.user!!.userId else null, object : AlbumListWithTotalCountResultHandler<Any?> {
            override fun onSuccess(result: Any?) {
                val trackContent: PlayTrackContent? = result as PlayTrackContent?

                if (trackContent != null && trackContent.isPlaying()) {
                    // The dot is only ever made visible here; calling setUser again for a user who
                    // is not playing leaves it as it was.
                    findViewById<View>(R.id.dot_online).visibility = View.VISIBLE
                }
            }

            override fun onError(e: Throwable?) {
                if (e != null) {
                    e.printStackTrace()
                }
            }
        })

        JiverChattingHelper.getInstance().updateMessagableUsersCache(object : CompleteCallback<List<User>>() {
            override fun onSuccess(result: List<User>?) {
                val ids = result

                // A null or empty list leaves isUserMessagable and the chat button unchanged, but
                // the follow/block pass below still runs.
                if (ids != null && ids.size > 0) {
                    val cachedMessagableUsers = CacheUtil.getInstance().get("messagable.user")

                    // If the "messagable.user" entry is missing or of another type, the user is
                    // treated as messagable.
                    isUserMessagable = if (cachedMessagableUsers is MessagableUsersCache) {
                        cachedMessagableUsers.isMessagable(if (this@BoothToolbar.user != null) this@BoothToolbar.user!!.userId else null)
                    } else {
                        true
                    }

                    if (!isUserMessagable) {
                        btnChatting.visibility = View.GONE
                    } else {
                        btnChatting.visibility = View.VISIBLE
                        // The second argument tells the button whether the shown user is the
                        // current user.
                        btnChatting.initEvent(this@BoothToolbar.user, currentUser.userId.equals(if (this@BoothToolbar.user != null) this@BoothToolbar.user!!.userId else null))
                    }
                }

                updateFollowAndBlockState()

            }

            override fun onError(exception: Throwable?) {
                super.onError(exception)
                // The follow/block pass is not run on error, so the follow button keeps whatever
                // state it last had.
                btnChatting.visibility = View.GONE
            }
        })
    }

    internal fun updateFollowAndBlockState() {
        // followedByMe is 2 when followed; the follow event handler writes 2 for following and 1
        // otherwise.
        isUserFollowed = user?.followedByMe == 2

        toolbarProgressBar.visibility = View.GONE

        if (isCurrentUser) {
            btnFollowUnblock.visibility = View.GONE
            btnChatting.visibility = View.GONE
        } else {
            // follow-unfollow state
            if (!isUserFollowed) {
                // Not followed: show a white Follow button and hide chat.
                showFollowOrUnblock()

                btnFollowUnblock.setTextColor(color(R.color.white))
                btnFollowUnblock.setBackgroundResource(R.drawable.follow_button)
                btnFollowUnblock.setText(string(R.string.acc_follow))
                btnFollowUnblock.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(it: View?) {
                        // Follows a one-element list; the id is null if user is null.
                        UserResolver.i(context).followAll(arrayOf(user?.userId).toList(), handler)
                    }
                })
            } else if (!isUserBlocked) {
                // Followed and not blocked: no follow or unblock button is needed.
                btnFollowUnblock.visibility = View.GONE
            }

            if (!isUserBlocked && isUserFollowed) {
                btnChatting.visibility = if (isUserMessagable) View.VISIBLE else View.GONE
            }
        }

        // block state
        UserResolver.i(context).getBlocks(object : AlbumListWithTotalCountResultHandler<Any?> {
            override fun onSuccess(result: Any?) {
                var latestBlockedUsers: List<UserContent>? = result as List<UserContent>?

                if (user == null || latestBlockedUsers == null || latestBlockedUsers.size == 0) {
                    isUserBlocked = false
                } else {
                    // Linear scan that stops at the first id match; for example, with blocks [a,
                    // b] and user b, isUserBlocked becomes true.
                    for (blockedUser in latestBlockedUsers) {
                        if (blockedUser.userId == if (user != null) user!!.userId else null) {
                            isUserBlocked = true
                            break
                        }
                    }
                }
                updateBlockState()
            }

            override fun onError(e: Throwable) {}
        })
    }

    /**
     * Second pass after the block list; blocked wins over followed, so a followed but blocked user
     * sees Unblock and no chat.
     */
    private fun updateBlockState() {
        toolbarProgressBar.visibility = View.GONE

        if (isCurrentUser) {
            btnFollowUnblock.visibility = View.GONE
            btnChatting.visibility = View.GONE
        } else {
            if (isUserBlocked) {
                showFollowOrUnblock()

                btnFollowUnblock.setTextColor(color(R.color.beat_orange))
                btnFollowUnblock.setBackgroundResource(R.drawable.unfollow_button)
                btnFollowUnblock.setText(string(R.string.unblock_user))
                btnFollowUnblock.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(it: View?) {
                        UserResolver.i(context).unBlockUser(if (user != null) user!!.userId else null, handler)
                    }
                })
            } else if (isUserFollowed) {
                btnFollowUnblock.visibility = View.GONE
            }

            // Chat is shown only when the user is followed and not blocked, and then only if
            // isUserMessagable.
            if (isUserBlocked || !isUserFollowed) return

            btnChatting.visibility = if (isUserMessagable) View.VISIBLE else View.GONE
        }
    }

    private fun showFollowOrUnblock() {
        btnChatting.visibility = View.GONE
        btnFollowUnblock.visibility = View.VISIBLE
    }

    /**
     * btnBack and txtTitle are left out, so they keep their own alpha while the other parts fade.
     */
    fun setContentsAlpha(alpha: Float) {
        for (view: View in arrayOf(toolbarBackground, toolbarShadow, layoutUser, btnChatting, btnFollowUnblock, toolbarProgressBar)) {
            view.alpha = alpha
        }
    }

    fun setTopPadding(padding: Int) {
        // The cast requires the container to sit in a LinearLayout; the height grows on every
        // call, so 56 plus 24 gives 80, and calling again adds another 24.
        var lp = toolbarContainer.layoutParams as LinearLayout.LayoutParams
        lp.height += padding
        toolbarContainer.layoutParams = lp
    }

    // Events
    fun onEventMainThread(e: Events.BlockStateChangedEvent) {
        // Mode 1 means blocked and any other mode means unblocked; the update's fresh block fetch
        // can still override this flag.
        if (this.user != null && e.getUserId().equals(if (this.user != null) this.user!!.userId else null)) {
            isUserBlocked = e.getMode() == 1
            updateFollowAndBlockState()
        }
    }

    fun onEventMainThread(e: Events.UserFollowingStatusEvent) {
        if (this.user != null && e.getFolloweeId().equals(if (this.user != null) this.user!!.userId else null)) {
            // Writes the same 2/1 encoding that updateFollowAndBlockState reads before it redraws.
            if (this.user != null) this.user!!.followedByMe = if (e.isFollowing()) 2 else 1
            updateFollowAndBlockState()
        }
    }
}
