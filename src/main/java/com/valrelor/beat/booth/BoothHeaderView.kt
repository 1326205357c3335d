/*
 * Shows a booth owner's header: picture, name, description, a now-playing track line and a row of
 * action buttons whose visibility and click behaviour depend on whether the viewer owns the booth.
 * The layout is inflated and every click listener is wired once in init, but the listeners read
 * owner, currentUser, isCrewValid, isUserBlocked and nowPlayingTrackId, which stay unset until
 * setBoothOwner runs. setBoothOwner fills the static text and then starts several asynchronous
 * requests (remaining points, block list, membership status, chat eligibility, latest play), whose
 * callbacks update text and visibility independently in whatever order they finish. The block
 * state is queried again whenever the user action sheet reports a block or unblock, so the flag
 * handed to the next sheet follows the latest list.
 */
package com.valrelor.beat.booth

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.util.AttributeSet
import android.util.Pair
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.valrelor.beat.BeatApp
import com.valrelor.beat.R
import com.valrelor.beat.activities.BeatActivity
import com.valrelor.beat.activities.FollowActivity
import com.valrelor.beat.activities.VoucherStatusActivity
import com.valrelor.beat.activities.musicinfo.TrackInfoActivity
import com.valrelor.beat.api.model.BeatCrew
import com.valrelor.beat.api.services.UserService
import com.valrelor.beat.caches.CacheUtil
import com.valrelor.beat.caches.cache.MessagableUsersCache
import com.valrelor.beat.chatting.ChattingConversationActivity
import com.valrelor.beat.chatting.ChattingMainActivity
import com.valrelor.beat.concurrent.CompleteCallable
import com.valrelor.beat.concurrent.CompleteCallback
import com.valrelor.beat.dialogs.action.UserActionSheet
import com.valrelor.beat.dialogs.action.VoucherActionSheet
import com.valrelor.beat.helpers.JiverChattingHelper
import com.valrelor.beat.preference.BeatPreference
import com.valrelor.beat.preference.SettingsActivity
import com.valrelor.beat.provider.contents.PlayTrackContent
import com.valrelor.beat.provider.contents.TrackContent
import com.valrelor.beat.api.model.User
import com.valrelor.beat.provider.contents.UserContent
import com.valrelor.beat.provider.resolvers.AlbumResolver
import com.valrelor.beat.provider.resolvers.BaseResolver
import com.valrelor.beat.provider.resolvers.PlayTrackResolver
import com.valrelor.beat.provider.resolvers.TrackResolver
import com.valrelor.beat.provider.resolvers.UserResolver
import com.valrelor.beat.widgets.BeatFollowButton
import com.valrelor.beat.widgets.MarqueeTextView
import com.valrelor.beat.widgets.UnreadChattingNotifyTextView
import com.nostra13.universalimageloader.core.ImageLoader

class BoothHeaderView @JvmOverloads constructor(context: Context,
    attrs: AttributeSet? = null, defStyleAttr: Int = 0) : RelativeLayout(context, attrs, defStyleAttr) {
    /**
     * Kept from the constructor and cast to BeatActivity by the crew and more click handlers, so
     * those paths need the view to be hosted in a BeatActivity.
     */
    private val context: Context
    private var boothHeaderImageView: ImageView? = null
    var playingTrackContainer: LinearLayout? = null
    private var txtOwnerName: TextView? = null
    private var txtOwnerDescription: TextView? = null
    var txtPlayingTrack: MarqueeTextView? = null
    var owner: UserContent? = null
    private var currentUser: UserContent? = null
    private var boothHeaderContents: LinearLayout? = null
    private var headerButtonsContainer: LinearLayout? = null
    private var othersShadow: View? = null

    var headerHeartContainer: LinearLayout? = null

    var txtHeartCount: TextView? = null
    var ivBeatCrew: ImageView? = null

    private var btnBeatCrew: FrameLayout? = null
    var txtBeatCrew: TextView? = null
    private var btnFollowWrapper: FrameLayout? = null
    private var btnFollow: BeatFollowButton? = null
    var btnChatting: FrameLayout? = null
    private var pinUnreadMessages: UnreadChattingNotifyTextView? = null
    private var btnFriends: FrameLayout? = null
    private var btnSettings: FrameLayout? = null
    private var btnMore: FrameLayout? = null

    /**
     * Set only when the latest play reports isPlaying; while it is null or empty, clicks on the
     * playing container do nothing.
     */
    var nowPlayingTrackId: String? = null
    /**
     * Checked only at the moment the track lookup finishes, so callers must set it before that
     * callback fires to keep the container hidden.
     */
    var hidePlayingContainer: Boolean = false
    /**
     * Starts false and is overwritten by each completed block-list query; passed into the user
     * action sheet as "is_user_blocked".
     */
    private var isUserBlocked: Boolean = false
    /**
     * Becomes true only when the first membership entry is not expired and has remainedDays above
     * zero; the membership callback never sets it back to false.
     */
    var isCrewValid: Boolean = false

    init {
        isUserBlocked = false
        isCrewValid = false
        this.context = context

        // Attaching to this (third argument true) makes the inflated children reachable by the
        // findViewById calls below.
        LayoutInflater.from(context).inflate(R.layout.widget_booth_header_view, this, true)
        othersShadow = findViewById(R.id.others_shadow)
        boothHeaderImageView = findViewById(R.id.booth_header_image_view)
        playingTrackContainer = findViewById(R.id.playing_track_container)
        txtPlayingTrack = findViewById(R.id.txt_playing_track)
        boothHeaderContents = findViewById(R.id.booth_header_contents)
        txtOwnerDescription = findViewById(R.id.txt_owner_description)
        txtOwnerName = findViewById(R.id.txt_owner_name)
        headerHeartContainer = findViewById(R.id.header_heart_container)
        txtHeartCount = findViewById(R.id.txt_heart_count)
        ivBeatCrew = findViewById(R.id.iv_beatcrew)

        headerButtonsContainer = findViewById(R.id.header_buttons_container)
        btnBeatCrew = findViewById(R.id.btn_beat_crew)
        txtBeatCrew = findViewById(R.id.txt_beat_crew)
        btnFollowWrapper = findViewById(R.id.btn_follow_wrapper)
        btnFollow = findViewById(R.id.btn_follow)
        btnChatting = findViewById(R.id.btn_chatting)
        pinUnreadMessages = findViewById(R.id.pin_unread_messages)
        btnFriends = findViewById(R.id.btn_friends)
        btnSettings = findViewById(R.id.btn_settings)
        btnMore = findViewById(R.id.btn_more)
        // In the global version the heart container starts hidden, and the membership callback
        // also checks this flag, so it is never shown again.
        if (BeatPreference.isGlobalVersion()) {
            headerHeartContainer!!.visibility = View.GONE
        }

        playingTrackContainer!!.setOnClickListener {
            if (!TextUtils.isEmpty(nowPlayingTrackId)) {
                TrackInfoActivity.start(context, nowPlayingTrackId)
            }
        }

        // Only the booth's own owner can open the voucher status screen from the heart container.
        headerHeartContainer!!.setOnClickListener { v: View ->
            if (v.visibility == View.VISIBLE && isCurrentUser) {
                val intent = Intent(context, VoucherStatusActivity::class.java)
                context.startActivity(intent)
            }
        }

        // Owner only: a valid crew opens voucher status, otherwise the voucher action sheet is
        // shown through the hosting BeatActivity's fragment manager.
        btnBeatCrew!!.setOnClickListener {
            if (isCurrentUser) {
                if (isCrewValid) {
                    val intent = Intent(context, VoucherStatusActivity::class.java)
                    context.startActivity(intent)
                } else {
                    VoucherActionSheet().show((context as BeatActivity).supportFragmentManager, "voucher_action_sheet")
                }
            }
        }

        btnChatting!!.setOnClickListener {
            if (isCurrentUser) {
                context.startActivity(Intent(context, ChattingMainActivity::class.java))
            } else {
                context.startActivity(ChattingConversationActivity.getChatActivity(context, owner, ""))
            }
        }

        // The follow list opens for the owner's own booth, or for others only when the owner hides
        // neither followees nor followers.
        btnFriends!!.setOnClickListener {
            if (owner != null) {
                if (isCurrentUser || (!owner!!.hideFollowee && !owner!!.hideFollower)) {
                    FollowActivity.start(context, owner!!, 0)
                }
            }
        }

        btnSettings!!.setOnClickListener {
            if (isCurrentUser) {
                SettingsActivity.start(context)
            }
        }

        // Only visitors reach this, since setBoothOwner hides the more button on the owner's own
        // booth.
        btnMore!!.setOnClickListener {
            if (!isCurrentUser) {
                val activity = context as BeatActivity
                val user = owner!!
                val sheet = UserActionSheet()
                val bundle = Bundle()
                bundle.putParcelable("user", user as Parcelable)
                bundle.putBoolean("is_user_blocked", isUserBlocked)
                sheet.arguments = bundle
                sheet.show(activity.supportFragmentManager, "user_action_sheet")
                // Both block and unblock trigger a fresh query of the whole block list instead of
                // flipping isUserBlocked locally.
                sheet.onUserBlockListener = object : UserActionSheet.OnUserBlockListener {
                    override fun onBlock(user: UserContent?) {
                        refreshUserBlockState()
                    }

                    override fun onUnblock(user: UserContent?) {
                        refreshUserBlockState()
                    }
                }
            }
        }
    }

    /**
     * False until setBoothOwner has stored both users; ownership is decided by comparing userId
     * only.
     */
    val isCurrentUser: Boolean
        get() = currentUser != null && owner != null && currentUser!!.userId == owner!!.userId

    /**
     * Returns without changing anything when either user is null. Visibility set here is never
     * switched back, so a second call with a different owner keeps buttons hidden by the first
     * call.
     */
    fun setBoothOwner(currentUser: UserContent?, owner: UserContent?) {
        if (currentUser == null || owner == null) return

        this.owner = owner
        this.currentUser = currentUser

        ImageLoader.getInstance().apply {
            displayImage(owner.pictureUrl, boothHeaderImageView)
        }

        txtOwnerDescription!!.text = owner.description
        txtOwnerName!!.text = owner.name

        // In the global version the crew button is INVISIBLE, keeping its space, and its listener
        // is removed so it cannot be clicked.
        if (isCurrentUser) {
            btnFollowWrapper!!.visibility = View.GONE
            btnMore!!.visibility = View.GONE
            if (BeatPreference.isGlobalVersion()) {
                btnBeatCrew!!.visibility = View.INVISIBLE
                btnBeatCrew!!.setOnClickListener(null)
            }
        } else {
            // Visitor layout: crew and settings buttons are dropped, the follow button is bound to
            // the owner and the shadow is shown.
            btnBeatCrew!!.visibility = View.GONE
            btnSettings!!.visibility = View.GONE
            btnFollow!!.setTargetUser(owner)
            othersShadow!!.visibility = View.VISIBLE
        }

        headerButtonsContainer!!.visibility = View.VISIBLE

        // The result is read as a Pair whose second value is the point count, e.g. a second value
        // of 120 shows "120"; a null result leaves the text as it was and the exception is not
        // looked at.
        BeatApp.getInstance().then(UserService(context).remainPoints, object : CompleteCallable<Any> {
            override fun onComplete(result: Any?, exception: Throwable?) {
                @Suppress("UNCHECKED_CAST")
                val resultPair = result as Pair<*, Int>?
                if (resultPair != null) {
                    val remainPoints = resultPair.second
                    txtHeartCount!!.text = remainPoints.toString()
                }
            }
        })

        refreshUserBlockState()

        // Example: a first entry not expired with remainedDays 5 makes isCrewValid true, hiding
        // the heart count and showing my_voucher; remainedDays 0 leaves it false, hiding the crew
        // icon and showing subscribe_beatcrew. An empty or null list keeps the current flag.
        AlbumResolver.newInstance(context).getMembershipStatus(owner.userId, object : BaseResolver.AlbumListWithTotalCountResultHandler<Any> {
            override fun onSuccess(result: Any?) {
                @Suppress("UNCHECKED_CAST")
                val beatCrews = result as MutableList<BeatCrew?>?

                if ((beatCrews != null) && (beatCrews.size > 0) && !(beatCrews[0]!!.isExpired)) {
                    isCrewValid = (beatCrews[0]!!.remainedDays > 0)
                }

                if (isCrewValid) {
                    txtHeartCount!!.visibility = View.GONE
                    txtBeatCrew!!.setText(R.string.my_voucher)
                } else {
                    ivBeatCrew!!.visibility = View.GONE
                    txtBeatCrew!!.setText(R.string.subscribe_beatcrew)
                }

                // Outside the global version the heart container appears for a valid crew or on
                // the owner's own booth.
                if (!BeatPreference.isGlobalVersion() && (isCrewValid || isCurrentUser)) {
                    headerHeartContainer!!.visibility = View.VISIBLE
                }
            }

            override fun onError(exception: Throwable?) { }
        })

        if (isCurrentUser) {
            btnChatting!!.visibility = View.VISIBLE
        } else {
            // For visitors the chat button depends on the "messagable.user" cache after it is
            // refreshed; a null or empty result leaves the button's visibility as it was.
            JiverChattingHelper.getInstance().updateMessagableUsersCache(object : CompleteCallback<List<User>>() {
                override fun onSuccess(result: List<User>?) {
                    val messagableUsers = result

                    if ((messagableUsers != null) && (messagableUsers.size > 0)) {
                        val cache = CacheUtil.getInstance().get("messagable.user")
                        if ((cache is MessagableUsersCache) && cache.isMessagable(owner!!.userId)) {
                            btnChatting!!.visibility = View.VISIBLE
                        } else {
                            btnChatting!!.visibility = View.INVISIBLE
                        }
                    }
                }
            })
            // Visitors never see the unread-message pin.
            pinUnreadMessages!!.setForceHide(true)
        }

        // Two chained lookups: the latest play gives the track id, then the track gives the name
        // and artists; an error or a non-playing result at either step leaves the container
        // hidden.
        PlayTrackResolver.i(context).getLatestPlay(owner.userId, object : BaseResolver.AlbumListWithTotalCountResultHandler<Any> {
            override fun onSuccess(result: Any?) {
                val content = result as PlayTrackContent?

                if (content != null && content.isPlaying) {
                    nowPlayingTrackId = content.trackId
                    TrackResolver.i(context)
                        .getTrackByTrackId(nowPlayingTrackId, object : BaseResolver.AlbumListWithTotalCountResultHandler<Any> {
                            override fun onSuccess(result: Any?) {
                                val trackContent = result as TrackContent?
                                if (trackContent != null) {
                                    val name = trackContent.name
                                    val artistNames = trackContent.coverArtistNamesString
                                    val dot = context.getString(R.string.dot)

                                    // Produces "name dot artists" with single spaces, using the
                                    // localized dot string between them.
                                    this@BoothHeaderView.txtPlayingTrack!!.text = String.format("%s %s %s", name, dot, artistNames)
                                    this@BoothHeaderView.txtPlayingTrack!!.setMarquee(true)
                                    if (!hidePlayingContainer) playingTrackContainer!!.visibility = View.VISIBLE
                                }
                            }

                            override fun onError(exception: Throwable?) {}
                        })
                }
            }

            override fun onError(exception: Throwable?) {}
        })
    }

    /**
     * Does a linear scan of the current user's block list for the owner's userId; a null or empty
     * list means not blocked, and an error keeps the previous value.
     */
    private fun refreshUserBlockState() {
        UserResolver.i(context).getBlocks(object : BaseResolver.AlbumListWithTotalCountResultHandler<Any> {
            override fun onSuccess(result: Any?) {
                @Suppress("UNCHECKED_CAST")
                val users = result as MutableList<UserContent?>?

                if (users == null || users.size == 0) {
                    isUserBlocked = false
                    return
                }

                for (user in users) {
                    if (user!!.userId == owner!!.userId) {
                        isUserBlocked = true
                        return
                    }
                }
                isUserBlocked = false
            }

            override fun onError(exception: Throwable?) {
                // do nothing
            }
        })
    }

    fun setContentsAlpha(alpha: Float) {
        boothHeaderContents!!.alpha = alpha
    }

    /**
     * Adds to the existing top padding instead of replacing it, so calls accumulate: starting at
     * 10, two calls with 20 give 50.
     */
    fun setTopPadding(padding: Int) {
        val paddingTop = playingTrackContainer!!.paddingTop + padding
        playingTrackContainer!!.setPadding(playingTrackContainer!!.paddingLeft, paddingTop, playingTrackContainer!!.paddingRight, playingTrackContainer!!.paddingBottom)
    }
}
