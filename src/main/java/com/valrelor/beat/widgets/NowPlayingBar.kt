/*
 * A mini player strip that shows the current track and its channel, mix or album title, a
 * play/pause button, a skip button and a progress bar, and slides itself off and back on screen by
 * animating translationY. The constructor inflates the layout, reads the player service state,
 * then picks between the play controls and a guide button using an asynchronous membership lookup
 * followed by a remaining-points lookup. While attached, the onEventMainThread handlers refresh
 * the bar on playback and credit changes and move it with home scrolling. Two runnables re-post
 * themselves, one refreshing progress each second while playing and one swapping the guide button
 * each minute. A guide popup is anchored above the bar, and popupLock defers it until the bar
 * becomes visible.
 */
package com.valrelor.beat.widgets

import android.annotation.TargetApi
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.support.v4.widget.PopupWindowCompat
import android.util.AttributeSet
import android.util.Pair
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.RelativeLayout

import com.valrelor.beat.utils.px
import com.valrelor.beat.utils.register
import com.valrelor.beat.utils.string
import com.valrelor.beat.utils.unregister

import com.valrelor.beat.BeatApp
import com.valrelor.beat.Events.CreditPolicyUpdateEvent
import com.valrelor.beat.Events.HomeScrollEvent
import com.valrelor.beat.Events.HomeScrollIdleEvent
import com.valrelor.beat.Events.PlayStateChangeEvent
import com.valrelor.beat.R
import com.valrelor.beat.api.model.BeatCrew
import com.valrelor.beat.api.services.UserService
import com.valrelor.beat.concurrent.CompleteCallback
import com.valrelor.beat.home.HomeActivity
import com.valrelor.beat.preference.BeatPreference
import com.valrelor.beat.provider.resolvers.AlbumResolver
import com.valrelor.beat.provider.resolvers.BaseResolver
import com.valrelor.beat.provider.resolvers.UserResolver
import com.valrelor.beat.services.BeatPlaybackService
import com.valrelor.beat.services.IBeatPlayerService
import com.valrelor.beat.services.impl.context.MixPlayContext
import com.valrelor.beat.services.impl.context.RadioPlayContext
import com.valrelor.beat.utils.ScreenUtil
import com.valrelor.beat.activities.BeatOrderActivity
import com.valrelor.beat.activities.HeartStationActivity

import java.util.Calendar

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class NowPlayingBar : RelativeLayout {

    private val playingStatusView: PlayingStatusView
    private val txtTrackArtist: MarqueeTextView
    private val txtChannelAlbum: MarqueeTextView
    internal val btnHeartCharge: ImageView
    internal val playControlContainer: LinearLayout
    private val btnPlay: PlayPauseButton
    private val btnSkip: ImageView
    internal val progressDuration: ProgressBar

    /**
     * Display size captured once at construction; windowHeight sets how far hide() and scrolling
     * push the bar down.
     */
    private val windowWidth: Int
    private val windowHeight: Int

    /**
     * Read from the npb_fullScreenMode styled attribute; when true the status bar height is left
     * out of translationFixer.
     */
    private var fullScreenMode = false
    /**
     * 0: beatcrew
     * 1: heart charge
     */
    internal var guideType = 0

    /**
     * Null until showGuidePopup builds one; the scroll handler resets it to null, so
     * updateByPlayerService may schedule another guide.
     */
    private var guidePopupWindow: PopupWindow? = null

    /**
     * Set when a guide is requested while the bar is not visible; setVisibility(VISIBLE) clears it
     * and shows the guide instead of the delayed call.
     */
    internal var popupLock = false

    /**
     * Subtracted from the hide distance, e.g. windowHeight 1920, top 1700, 2dp = 6px, status bar
     * 72px gives a hide translation of 1920 - 1700 - 78 = 142px.
     */
    private val translationFixer: Int

    /**
     * Both runnables re-post themselves, so each is assigned in the constructor and referenced
     * through its field.
     */
    private lateinit var updateRunnable: Runnable
    private lateinit var rollingRunnable: Runnable

    @JvmOverloads

    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : super(context, attrs, defStyleAttr) {
        setBackgroundResource(R.drawable.btn_white_ninety_five_bg)
        // The typed array is recycled right after the one attribute is read.
        val ta = context.obtainStyledAttributes(attrs, R.styleable.NowPlayingBar)
        fullScreenMode = ta.getBoolean(R.styleable.NowPlayingBar_npb_fullScreenMode, false)
        ta.recycle()

        // Inflates into this layout, so the findViewById lookups below search the inflated
        // children.
        View.inflate(context, R.layout.widget_now_playing_bar, this)

        playingStatusView = findViewById(R.id.playing_status_view) as PlayingStatusView
        txtTrackArtist = findViewById(R.id.txt_track_artist) as MarqueeTextView
        txtChannelAlbum = findViewById(R.id.txt_channel_album) as MarqueeTextView
        btnHeartCharge = findViewById(R.id.btn_heart_charge) as ImageView
        playControlContainer = findViewById(R.id.play_control_container) as LinearLayout
        btnPlay = findViewById(R.id.btn_play) as PlayPauseButton
        btnSkip = findViewById(R.id.btn_skip) as ImageView
        progressDuration = findViewById(R.id.progress_duration) as ProgressBar

        playingStatusView.setBarStyle(PlayingStatusView.BarStyle.YELLOW)
        txtTrackArtist.setMarquee(true)
        txtChannelAlbum.setMarquee(true)

        windowWidth = ScreenUtil.getDisplaySize().x
        windowHeight = ScreenUtil.getDisplaySize().y

        translationFixer = px(2) + if (fullScreenMode) 0 else ScreenUtil.getStatusBarHeight(context)

        // result is not used
        px(58)

        // Copies duration and position, truncated to Int, into the progress bar; it re-posts
        // itself after 1000 ms only while playing, so pausing ends the loop until
        // updateByPlayerService posts it again.
        updateRunnable = object : Runnable {
            override fun run() {
                BeatApp.getInstance().getPlayerService { playerService: IBeatPlayerService? ->
                    if (playerService != null) {
                        val duration = playerService.duration
                        val position = playerService.position
                        progressDuration.max = duration.toInt()
                        progressDuration.progress = position.toInt()
                        if (playerService.isPlaying) {
                            postDelayed(updateRunnable, 1000)
                        }
                    }
                }
            }
        }

        // Flips guideType between 0 and 1, swapping the icon and click target to match, dismisses
        // any open guide whose content was built for the old type, and re-posts itself every 60000
        // ms.
        rollingRunnable = object : Runnable {
            override fun run() {
                if (guideType == 1) {
                    guideType = 0
                    btnHeartCharge.setImageResource(R.drawable.btn_beatcrew_black)
                    btnHeartCharge.setOnClickListener {
                        context.startActivity(BeatOrderActivity.startVoucherOrder(context, "beatcrew"))
                    }

                } else {
                    guideType = 1
                    btnHeartCharge.setImageResource(R.drawable.btn_heart_charge)
                    btnHeartCharge.setOnClickListener {
                        context.startActivity(Intent(context, HeartStationActivity::class.java))
                    }

                }
                guidePopupWindow?.dismiss()
                postDelayed(rollingRunnable, 60000)
            }
        }

        // With no player service the bar slides away; otherwise the saved play state is restored
        // before the bar reads it.
        BeatApp.getInstance().getPlayerService { playerService ->
            if (playerService == null) {
                hide()
            } else {
                playerService.restorePlayState()
                updateByPlayerService(playerService)
            }
        }

        val currentUser = UserResolver.i(context).currentUser

        // The global version always shows the play controls, hides the guide button and skips the
        // membership and points lookups.
        if (BeatPreference.isGlobalVersion()) {
            playControlContainer.visibility = View.VISIBLE
            btnHeartCharge.visibility = View.GONE
        } else {
            AlbumResolver.i(context).getMembershipStatus(
                    currentUser.userId, object : BaseResolver.AlbumListWithTotalCountResultHandler<Any?> {
                override fun onSuccess(o: Any?) {
                    val list = o as List<BeatCrew>?
                    val visible = list != null && list.size > 0 && !list[0].isExpired &&
                            (list[0].expireDate.time - Calendar.getInstance().timeInMillis) / (1000 * 60 * 60 * 24).toLong() > 0
                    playControlContainer.visibility = if (visible) View.VISIBLE else View.GONE
                    BeatApp.getInstance().then(UserService(context).getRemainPoints(), object : CompleteCallback<Any?>() {
                        override fun onSuccess(o: Any?) {
                            // The second element of the pair is the ticket count; a null pair
                            // counts as 0 tickets.
                            val pair = o as Pair<*, Int>?
                            val ticket = pair?.second ?: 0
                            // Account age in whole days; 3 days 23 hours truncates to 3 and still
                            // takes this newer-account branch.
                            if ((Calendar.getInstance().timeInMillis - currentUser.createdAt.time) / (1000 * 60 * 60 * 24).toLong() <= 3) {
                                // Newer accounts with at least 50 tickets get no guide button;
                                // those with fewer get the heart-charge button.
                                if (ticket >= 50) {
                                    btnHeartCharge.visibility = View.GONE
                                } else {
                                    guideType = 1
                                    btnHeartCharge.setImageResource(R.drawable.btn_heart_charge)
                                    btnHeartCharge.setOnClickListener {
                                        context.startActivity(Intent(context, HeartStationActivity::class.java))
                                    }
                                    // The guide button is only made visible when the play controls
                                    // are hidden; otherwise its visibility is left as it was.
                                    btnHeartCharge.visibility = if (playControlContainer.visibility != View.VISIBLE) View.VISIBLE else btnHeartCharge.visibility
                                }
                            } else {
                                // Older accounts with at least 50 tickets get a fixed beatcrew
                                // button; with fewer, the rolling runnable starts, and since
                                // guideType is still 0 its first run shows heart charge.
                                if (ticket >= 50) {
                                    guideType = 0
                                    btnHeartCharge.setImageResource(R.drawable.btn_beatcrew_black)
                                    btnHeartCharge.setOnClickListener {
                                        context.startActivity(BeatOrderActivity.startVoucherOrder(context, "beatcrew"))
                                    }
                                } else {
                                    post(rollingRunnable)
                                }
                                btnHeartCharge.visibility = if (playControlContainer.visibility != View.VISIBLE) View.VISIBLE else btnHeartCharge.visibility
                            }
                        }
                    })
                }

                // If the membership lookup fails, the bar falls back to play controls with no
                // guide button.
                override fun onError(e: Throwable?) {
                    playControlContainer.visibility = View.VISIBLE
                    btnHeartCharge.visibility = View.GONE
                }
            })
        }
        // Skipping is a service command sent by intent action rather than a call on the bound
        // player service.
        btnSkip.setOnClickListener {
            val nextPlayIntent = Intent(context, BeatPlaybackService::class.java)
            nextPlayIntent.action = "com.valrelor.beat.playservicecmd.next"
            context.startService(nextPlayIntent)
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    internal fun showGuidePopup() {
        val isShownRecent = BeatPreference.isNowPlayingBarGuideShownRecent()
        val shownCount = BeatPreference.getNowPlayingBarGuideShownCount(guideType)

        if (!isShownRecent && shownCount < 3 && btnHeartCharge.visibility != View.GONE) {
            BeatPreference.setNowPlayingBarGuideShownCount(guideType, shownCount + 1)
            BeatPreference.setNowPlayingBarGuideShownRecent()

            val popupVerticalOffset = ScreenUtil.toPx(48f)
            val view = NowPlayingBarGuideLayer(context, guideType)

            guidePopupWindow = PopupWindow(view)
            guidePopupWindow?.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            // The popup takes no touches, so the bar and the screen beneath it stay usable while
            // the guide is up.
            guidePopupWindow?.isTouchable = false
            guidePopupWindow?.isOutsideTouchable = true
            guidePopupWindow?.setBackgroundDrawable(ColorDrawable())

            try {
                // Lifts the popup from the bar's bottom edge to 48dp above its top, e.g. height
                // 150px with 48dp = 144px gives -294.
                val yOffset = -(height + popupVerticalOffset)

                // KitKat and later right-align with gravity; older versions compute xOffset as
                // display width minus the measured popup width.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    PopupWindowCompat.showAsDropDown(guidePopupWindow, this, 0, yOffset, Gravity.RIGHT or Gravity.TOP)
                } else {
                    val displayWidth = ScreenUtil.getDisplaySize().x
                    view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
                    val xOffset = displayWidth - view.measuredWidth
                    guidePopupWindow?.showAsDropDown(this, xOffset, yOffset)
                }
            } catch (e: Exception) {
                // failures to show the popup are ignored
            }

        }
    }

    /**
     * Fetches the service and delegates; the event handlers use this form because they hold no
     * service reference.
     */
    private fun updateByPlayerService() {
        BeatApp.getInstance().getPlayerService { playerService -> if (playerService != null) updateByPlayerService(playerService) }
    }

    /**
     * Builds the bar's text from the current playable and play context; the bar goes GONE when
     * either is missing, and any exception slides it away with hide().
     */
    private fun updateByPlayerService(playerService: IBeatPlayerService) {
        try {
            val playable = playerService.currentPlayable
            val context = playerService.playContext
            if (playable != null && context != null) {
                visibility = View.VISIBLE

                // Only a radio context whose policy uses credits and is expired or at zero or
                // fewer credits replaces the title with a charge prompt and drops the artist.
                var hideCredit = false
                if (context is RadioPlayContext) {
                    val policy = BeatApp.getCurrentRadioCreditPolicy()
                    if (policy != null && policy.useCredits()) {
                        if (policy.isCreditExpired || policy.credits <= 0) {
                            hideCredit = true
                        }
                    }
                }

                val title = if (hideCredit) {
                    if (BeatPreference.isGlobalVersion())
                        string(R.string.charge_credit_global)
                    else
                        string(R.string.please_charge_credit)
                } else
                    playable.title

                val subTitle = if (hideCredit) null else playable.artist

                // The second line shows the radio channel name, the mix name or the album, with an
                // empty string when that value is missing.
                val contextTitle = when (context) {
                    is RadioPlayContext -> {
                        val radioChannel = context.radioChannel
                        if (radioChannel == null) "" else radioChannel.name
                    }
                    is MixPlayContext -> {
                        val mixChannel = context.mix
                        if (mixChannel == null) "" else mixChannel.name
                    }
                    else -> {
                        playable.album ?: ""
                    }
                }

                // Here context is the play context from the service, not the view's Android
                // context, which is why the guide check below uses this.context.
                setOnClickListener { context.openNowPlaying() }
                btnPlay.setPlayContext(context)
                val playObjectName: String = title
                val contextName: String = contextTitle

                val isPlaying = playerService.isPlaying
                // Gives "Title - Artist", or the title alone when the artist was dropped for the
                // credit prompt.
                val title2 = if (subTitle == null) playObjectName else String.format("%s - %s", playObjectName, subTitle)
                txtTrackArtist.text = title2
                txtChannelAlbum.text = contextName
                // Playing starts the status animation, slides the bar in and restarts the progress
                // loop; removing the callback first stops two loops from re-posting side by side.
                if (isPlaying) {
                    playingStatusView.startRadioPlayingAnim()
                    show()

                    /* Play progress */
                    progressDuration.removeCallbacks(updateRunnable)
                    progressDuration.post(updateRunnable)


                    // A guide is only scheduled in the home screen, when no popup exists, the play
                    // controls are hidden and this is not the global version.
                    if (guidePopupWindow == null && this.context is HomeActivity && playControlContainer.visibility != View.VISIBLE && !BeatPreference.isGlobalVersion()) {
                        if (visibility != View.VISIBLE) {
                            popupLock = true
                        }
                        // The guide appears after 10 seconds unless popupLock was set in the
                        // meantime.
                        btnHeartCharge.postDelayed({
                            if (!popupLock) {
                                showGuidePopup()
                            }
                        }, 10000)
                    }

                } else {
                    // When paused the bar stays where it is; the progress loop ends by itself on
                    // its next run.
                    playingStatusView.pauseRadioPlayingAnim()

                }
            } else {
                this.visibility = View.GONE
            }
        } catch (e: Exception) {
            hide()
        }

    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Attachment brackets the register/unregister pair that drives the onEventMainThread
        // handlers below.
        register()
    }

    override fun onDetachedFromWindow() {
        unregister()
        // Pending runnables are dropped on detach so they do not keep re-posting for a bar that is
        // gone.
        removeCallbacks(updateRunnable)
        removeCallbacks(rollingRunnable)
        super.onDetachedFromWindow()
    }

    fun show() {
        // Translation 0 is the resting on-screen position.
        animate().translationY(0f).setDuration(150).start()
    }

    fun hide() {
        // Pushes the bar down by the distance from its top to the display bottom, less
        // translationFixer.
        animate().translationY((windowHeight - top - translationFixer).toFloat()).setDuration(150).start()
    }

    /**
     * Showing the bar releases a guide deferred by popupLock.
     */
    override fun setVisibility(visibility: Int) {
        super.setVisibility(visibility)
        if (visibility == View.VISIBLE && popupLock) {
            popupLock = false
            showGuidePopup()
        }
    }

    /**
     * Scroll distance is scaled by (windowHeight - top) / 48dp in integer math; e.g. top 1700,
     * windowHeight 1920, 48dp = 144px and dy 36 move the bar 36 * 220 / 144 = 55px, clamped
     * between 0 and the hide distance.
     */
    fun onEventMainThread(e: HomeScrollEvent) {
        val dy = e.dy
        if (dy > 0) {
            translationY = min(
                    dy * (windowHeight - top) / px(48) + translationY.toInt(),
                    windowHeight - top - translationFixer
            ).toFloat()
        } else {
            translationY = max(
                    dy * (windowHeight - top) / px(48) + translationY.toInt(),
                    0
            ).toFloat()
        }
        // Any scroll closes the guide and clears the reference so a later play state change may
        // schedule a new one.
        guidePopupWindow?.dismiss()
        guidePopupWindow = null
    }

    fun onEventMainThread(e: PlayStateChangeEvent) {
        if (e != null) {
            updateByPlayerService()
        }
    }

    /**
     * A null event or a credit of zero or less is ignored; a positive credit redraws the bar, so
     * the charge prompt can give way to the track title.
     */
    fun onEventMainThread(e: CreditPolicyUpdateEvent?) {
        if (e?.credit ?: 0.0 > 0.0) {
            updateByPlayerService()
        }
    }

    fun onEventMainThread(e: HomeScrollIdleEvent) {
        // When scrolling stops the bar snaps to the nearer end, e.g. height 150: a translation of
        // 80 hides it and 60 shows it.
        if (abs(translationY) > height / 2) {
            hide()
        } else {
            show()
        }
    }

}
