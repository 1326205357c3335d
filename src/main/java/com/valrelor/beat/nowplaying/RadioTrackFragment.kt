/*
 * Drives the now-playing screen of a radio channel. Play parameters come from BeatApp or, on
 * re-entry, from the shared RadioPagerAdapter. A new channel gets a RadioPlayContext, is loaded
 * through RadioService and RadioChannelLoadCallback, and starts with a RequestPlayEvent. Re-entry
 * instead rebuilds the views around what the player service already plays. EventBus events then
 * keep the pager page, titles, ads and guides in step, and user swipes go back to the player as
 * skips through PageChangeListener and RadioHandler. The classes after the fragment each hold a
 * fragment reference and act on its public fields.
 */
package com.valrelor.beat.nowplaying

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.os.RemoteException
import android.support.v4.view.ViewPager
import android.text.Html
import android.text.TextUtils
import android.util.Log
import android.util.Pair
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView

import com.valrelor.beat.BeatApp
import com.valrelor.beat.Events
import com.valrelor.beat.Events.ChannelArtistsUpdatedEvent
import com.valrelor.beat.Events.ChannelDisplayOpenEvent
import com.valrelor.beat.Events.CommentVisibilityChangeEvent
import com.valrelor.beat.Events.CreditPolicyUpdateEvent
import com.valrelor.beat.Events.InstreamDaWidgetVisibilityChangeEvent
import com.valrelor.beat.Events.NextPodCastEpisodeEvent
import com.valrelor.beat.Events.PagerItemAddedAtEvent
import com.valrelor.beat.Events.PlayHeadHideEvent
import com.valrelor.beat.Events.PlayStateChangeEvent
import com.valrelor.beat.Events.RadioFirstSound
import com.valrelor.beat.Events.RemoveRadioAudioCpcDialog
import com.valrelor.beat.Events.RequestPlayEvent
import com.valrelor.beat.Events.ShowCreditInfoBalloon
import com.valrelor.beat.Events.TrackDislikeEvent
import com.valrelor.beat.Events.TrackStarStatusEvent
import com.valrelor.beat.Events.VideoAdEvent
import com.valrelor.beat.R
import com.valrelor.beat.activities.BeatActivity
import com.valrelor.beat.activities.FullScreenDaActivity
import com.valrelor.beat.activities.NowPlayingActivity
import com.valrelor.beat.activities.musicinfo.ArtistInfoActivity
import com.valrelor.beat.activities.musicinfo.MixInfoActivity
import com.valrelor.beat.activities.musicinfo.TrackInfoActivity
import com.valrelor.beat.adapters.RadioPagerAdapter
import com.valrelor.beat.api.model.AbstractStream
import com.valrelor.beat.api.model.Artist
import com.valrelor.beat.api.model.BeatModel
import com.valrelor.beat.api.model.Mix
import com.valrelor.beat.api.model.RadioAd
import com.valrelor.beat.api.model.RadioAdStreamCompat
import com.valrelor.beat.api.model.RadioChannel
import com.valrelor.beat.api.model.RadioEpisode
import com.valrelor.beat.api.model.RadioSessionPolicy
import com.valrelor.beat.api.model.RadioStream
import com.valrelor.beat.api.services.LogService
import com.valrelor.beat.api.services.MusicService
import com.valrelor.beat.api.services.RadioService
import com.valrelor.beat.api.services.UserService
import com.valrelor.beat.audio.ShowChannelVideoPlayer
import com.valrelor.beat.caches.CacheUtil
import com.valrelor.beat.caches.cache.PrimitiveTypeCache.StringCache
import com.valrelor.beat.caches.expire.NeverExpire
import com.valrelor.beat.commons.RepeatMode
import com.valrelor.beat.concurrent.CompleteCallable
import com.valrelor.beat.concurrent.CompleteCallback
import com.valrelor.beat.dialogs.BeatDialogFragment
import com.valrelor.beat.dialogs.BeatStartStarGuideDialog
import com.valrelor.beat.dialogs.ChannelArtistsFragment
import com.valrelor.beat.dialogs.TrackDislikeResultDialog
import com.valrelor.beat.dialogs.action.ChannelActionSheet
import com.valrelor.beat.fragments.ChannelCommentsFragment
import com.valrelor.beat.helpers.CPCHelper
import com.valrelor.beat.helpers.EnqueteHelper
import com.valrelor.beat.helpers.ImageHelper
import com.valrelor.beat.helpers.PlayerServiceHelper
import com.valrelor.beat.helpers.RadioHelper
import com.valrelor.beat.helpers.ViewSizeHelper
import com.valrelor.beat.helpers.beans.RadioChannelPlayParameters
import com.valrelor.beat.helpers.ga.GAHelper
import com.valrelor.beat.helpers.ga.GAStateMachine
import com.valrelor.beat.helpers.ga.GAValue
import com.valrelor.beat.home.radio.UnlockFullListeningDialog
import com.valrelor.beat.preference.BeatPreference
import com.valrelor.beat.provider.contents.ArtistContent
import com.valrelor.beat.provider.contents.MixContent
import com.valrelor.beat.provider.contents.ToastContent
import com.valrelor.beat.provider.contents.TrackContent
import com.valrelor.beat.provider.contents.UserContent
import com.valrelor.beat.provider.resolvers.ArtistResolver
import com.valrelor.beat.provider.resolvers.BaseResolver
import com.valrelor.beat.provider.resolvers.MixResolver
import com.valrelor.beat.provider.resolvers.TrackResolver
import com.valrelor.beat.provider.resolvers.UserResolver
import com.valrelor.beat.services.BeatPlaybackService
import com.valrelor.beat.services.IBeatPlayContext
import com.valrelor.beat.services.IBeatPlayable
import com.valrelor.beat.services.IBeatPlayerService
import com.valrelor.beat.services.impl.RadioStreamPlayable
import com.valrelor.beat.services.impl.context.RadioPlayContext
import com.valrelor.beat.utils.ScreenUtil
import com.valrelor.beat.utils.TextUtil
import com.valrelor.beat.utils.TimeUtil
import com.valrelor.beat.widgets.BeatAlertDialog
import com.valrelor.beat.widgets.BeatStartGuide
import com.valrelor.beat.widgets.BeatToastDialog
import com.valrelor.beat.widgets.ChannelDisplayAdWidget
import com.valrelor.beat.widgets.InstreamDAWidget
import com.valrelor.beat.widgets.MarqueeTextView
import com.valrelor.beat.widgets.RadioChannelBackground
import com.valrelor.beat.widgets.ShowChannelVideoContainer
import com.valrelor.beat.widgets.TrackPlayController
import com.valrelor.beat.widgets.TrackProgressBar
import com.valrelor.beat.widgets.radio.RadioStreamView
import com.valrelor.beat.widgets.radio.SnsShareWidget
import com.valrelor.beat.widgets.radio.TrackStreamPager
import com.valrelor.beat.widgets.toolbar.NowPlayingToolbar

import com.nineoldandroids.animation.AnimatorSet
import com.nineoldandroids.animation.ObjectAnimator
import com.nostra13.universalimageloader.core.ImageLoader

import de.greenrobot.event.EventBus

import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.concurrent.CountDownLatch

/**
 * Most fields are public or internal because the callback and listener classes after this one read
 * and change them through a fragment reference. The lateinit views exist only after onCreateView.
 * mRadioChannelPlayParameters exists only after updateTrackPlayViews found parameters, and reading
 * it earlier throws. That is why onPause, currentChannel and creditChargeCallback test
 * isInitialized before touching it.
 */
class RadioTrackFragment : NowPlayingFragment() {

    /**
     * Set by usingChannelTheme when the channel has no theme images. From then on, every
     * PlayStateChangeEvent that finds a playable passes it here, so the background keeps following
     * the cover of each item played. No code in this class sets it back to null.
     */
    private var backgroundUpdateCallback: CompleteCallback<IBeatPlayable<*>>? = null

    private var beatStartGuide: BeatStartGuide? = null
    lateinit var blankChannelInfo: TextView
    lateinit var blankContainer: View
    lateinit var blankImageBtn: Button
    lateinit var blankImageView: ImageView
    /**
     * Handed to the channel display ad widget as its affectedViews in updateTrackPlayViews: the
     * play controller and the pager progress bar.
     */
    private lateinit var channelDaAffectedViews: Array<View?>
    var channelDisplayAdWidget: ChannelDisplayAdWidget? = null
    /**
     * Faded together by dimViews, for example to 0.05 while the comments dialog is open and back
     * to 1.0 when it closes. Entries may be null because several of the source fields are
     * nullable, and dimViews skips those.
     */
    lateinit var dimAffectedViews: Array<View?>
    var instreamDAWidget: InstreamDAWidget? = null
    lateinit var mRadioChannelPlayParameters: RadioChannelPlayParameters
    var mRadioPlayContext: RadioPlayContext? = null
    var mRadioSessionId: String? = null
    lateinit var nArtistAddedTextView: TextView
    lateinit var pagerAdapter: RadioPagerAdapter
    lateinit var playController: TrackPlayController
    var playerControlVoiceCaptionLatch: CountDownLatch? = null
    var radioChannelBackground: RadioChannelBackground? = null
    private lateinit var showChannelTemporaryButtonContainer: View
    private lateinit var showChannelTemporaryPauseButton: View
    private lateinit var showChannelTemporarySkipButton: View
    lateinit var showChannelVideoContainer: ShowChannelVideoContainer
    private lateinit var snsShareWidget: SnsShareWidget
    var starNowPopup: PopupWindow? = null
    lateinit var starShareWidgetAffectedViews: Array<View>
    /**
     * One slot per entry of starShareWidgetAffectedViews, in the same order. The array is sized
     * from that list in onCreateView, so the two must keep the same length.
     */
    lateinit var starShareWidgetAffectedViewsVisibility: IntArray
    lateinit var trackArtistContainer: View
    private lateinit var trackArtistInfoViewArrow: View
    var trackArtistTextView: TextView? = null
    private lateinit var trackBrandAudioContainer: View
    private var trackBrandAudioRemainTextView: TextView? = null
    lateinit var trackInfoTextViewContainer: View
    var trackTitleTextView: MarqueeTextView? = null
    lateinit var txtCreditInfo: TextView
    /**
     * True when updateTrackPlayViews got no fresh parameters from BeatApp and fell back to the
     * adapter's saved ones. The screen then rebuilds around the running playback instead of
     * restarting the channel. A slot or episode update forces it back to false.
     */
    private var isJustEnterChannel: Boolean = false

    /**
     * Lets only one in-stream ad request run at a time. requestInstreamAd sets it, and
     * InstreamAdCallback clears it on both success and error.
     */
    var isInstreamDALoading = false

    /**
     * Stays false until enableDisplayAds runs with an initialized widget. Until then
     * requestInstreamAd returns at once, and RequestPlayEvent does not re-enable display ads.
     */
    private var sessionPolicyLoaded = false
    /**
     * Once true, enableDisplayAds stops scheduling showChannelDisplayAd. Both the saved-ad path
     * and DisplayAdRequestCallback set it.
     */
    var channelDisplayAdShown = false
    /**
     * Limits the low-credit hint in the CreditPolicyUpdateEvent handler to one showing. The
     * ShowCreditInfoBalloon handler resets it, so the hint can appear again after the next charge.
     */
    private var adviceChargeCreditPopupShown = false
    /**
     * Recorded by creditChargeCallback before a charge: true when the current policy still had
     * credits above zero. The ShowCreditInfoBalloon handler uses it to pick the "extended" wording
     * and then clears it.
     */
    private var extendCredit = false
    /**
     * Ids of the channels returned for the session. initChannelToolbar replaces the list before
     * refilling it, and it is passed to ChannelActionSheet.
     */
    var mRadioChannels = ArrayList<Int>()

    var mRadioService: RadioService? = null

    lateinit var gaState: GAStateMachine

    /**
     * True only when the last credit policy used credits, showed choices and the build is not
     * global. While it is false, CreditPolicyUpdateEvent is ignored.
     */
    private var usingCredit: Boolean = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_radio_track, container, false)

        toolbar = v.findViewById<NowPlayingToolbar>(R.id.title_toolbar_now_playing)!!

        radioChannelBackground = v.findViewById<RadioChannelBackground>(R.id.fragment_radio_track_channel_background)!!
        radioChannelBackground!!.setImageLoader(null, 8000)

        showChannelVideoContainer = v.findViewById<ShowChannelVideoContainer>(R.id.fragment_radio_track_video)!!

        trackInfoTextViewContainer = v.findViewById<View>(R.id.fragment_radio_track_info_container)!!
        trackTitleTextView = v.findViewById<MarqueeTextView>(R.id.fragment_radio_track_title_marque_tv)!!
        trackTitleTextView!!.setMarquee(true)
        trackArtistContainer = v.findViewById<View>(R.id.fragment_radio_track_artist_container)!!
        trackArtistTextView = v.findViewById<TextView>(R.id.fragment_radio_track_artist_name_tv)!!
        trackArtistInfoViewArrow = v.findViewById<View>(R.id.fragment_radio_track_artist_info_arrow)!!
        trackBrandAudioContainer = v.findViewById<View>(R.id.fragment_radio_track_brand_audio_container)!!
        trackBrandAudioRemainTextView = v.findViewById<TextView>(R.id.fragment_radio_track_brand_audio_remain_time)!!

        trackViewPager = v.findViewById<TrackStreamPager>(R.id.fragment_radio_track_pager)!!

        blankContainer = v.findViewById<View>(R.id.fragment_radio_track_blank_container)!!
        blankImageView = v.findViewById<ImageView>(R.id.fragment_radio_track_blank_image)!!
        blankImageBtn = v.findViewById<Button>(R.id.fragment_radio_track_blank_button)!!

        initPopups(inflater)

        blankChannelInfo = v.findViewById<TextView>(R.id.fragment_radio_track_empty_channel_info)!!
        nArtistAddedTextView = v.findViewById<TextView>(R.id.fragment_radio_track_artist_channel_added)!!

        initStreamPager()

        // Each user swipe on the pager becomes a skip request to the player. PageChangeListener
        // builds its RadioHandler from trackViewPager at construction, so the pager must already
        // be found when this line runs.
        trackViewPager.addOnPageChangeListener(PageChangeListener(this))

        playController = v.findViewById<TrackPlayController>(R.id.fragment_radio_track_play_controller)!!
        showChannelTemporaryButtonContainer = v.findViewById<View>(R.id.fragment_radio_track_show_channel_video_button_container)!!
        showChannelTemporaryPauseButton = v.findViewById<View>(R.id.fragment_radio_track_show_channel_video_button_pause)!!
        showChannelTemporarySkipButton = v.findViewById<View>(R.id.fragment_radio_track_show_channel_video_button_skip)!!

        snsShareWidget = v.findViewById<SnsShareWidget>(R.id.fragment_radio_track_star_share)!!
        snsShareWidget.setType(SnsShareWidget.TYPE.TRACK)

        instreamDAWidget = v.findViewById<InstreamDAWidget>(R.id.fragment_radio_track_instream_da)!!
        channelDisplayAdWidget = v.findViewById<ChannelDisplayAdWidget>(R.id.fragment_radio_track_channel_da)!!
        beatStartGuide = v.findViewById<BeatStartGuide>(R.id.fragment_radio_track_beat_start_guide)!!
        txtCreditInfo = v.findViewById<TextView>(R.id.txt_credit_info)!!

        pagerTrackProgressBar = v.findViewById<TrackProgressBar>(R.id.pager_track_progress_bar)!!

        dimAffectedViews = arrayOf<View?>(
                trackTitleTextView,
                trackArtistTextView,
                trackViewPager,
                playController,
                channelDisplayAdWidget,
                pagerTrackProgressBar,
                trackArtistInfoViewArrow)
        // Unlike dimAffectedViews, this array holds non-null views, so the nullable widget fields
        // are unwrapped here. A layout without them fails at this point.
        starShareWidgetAffectedViews = arrayOf<View>(
                playController,
                channelDisplayAdWidget!!,
                pagerTrackProgressBar,
                beatStartGuide!!)
        starShareWidgetAffectedViewsVisibility = IntArray(starShareWidgetAffectedViews.size)
        channelDaAffectedViews = arrayOf<View?>(
                playController,
                pagerTrackProgressBar)

        txtCreditInfo!!.setOnClickListener(CreditInfoClickListener(this))

        initToolbar()
        initShowChannelVideoContainer()

        snsShareWidget.setAnimationListeners(FadeOutStarShareListener(this),
                FadeInStarShareListener(this))

        // The progress bar and the play controller take the width stored under
        // RADIO_CHANNEL_TRACK_ITEM_SIZE, so they line up with the pager item.
        val size = ViewSizeHelper.getInstance().getValue("RADIO_CHANNEL_TRACK_ITEM_SIZE")
        var params = pagerTrackProgressBar.getLayoutParams() as RelativeLayout.LayoutParams
        params.width = size
        pagerTrackProgressBar.setLayoutParams(params)

        params = playController!!.getLayoutParams() as RelativeLayout.LayoutParams
        params.width = size
        playController!!.setLayoutParams(params)

        // The adapter is a single shared instance. Its lastPlayedParameter and
        // channelBackgroundImageUrls therefore outlive this fragment, which is how re-entry finds
        // the previous channel. The background URLs are cleared on each view creation, so re-entry
        // cannot reuse images from before it.
        pagerAdapter = RadioPagerAdapter.getInstance()
        pagerAdapter!!.channelBackgroundImageUrls = null

        // The analytics state starts at RADIO. updateTrackPlayViews resets it and adds a DATA step
        // built from the channel name and id before each screen view is sent.
        gaState = GAStateMachine()
        gaState.transition(GAValue.STATE.RADIO)

        return v
    }

    /**
     * Builds the balloon that asks the user to star a track; StarNowPopupRunnable shows it. A
     * background drawable together with outside touchability lets ACTION_OUTSIDE reach
     * PopupTouchInterceptor, which then dismisses the balloon.
     */
    private fun initPopups(inflater: LayoutInflater) {
        val popupView = inflater.inflate(R.layout.popup_star_now_balloon, null)

        val balloonText = popupView.findViewById<TextView>(R.id.popup_star_now_balloon_text)!!

        balloonText.setText(Html.fromHtml(getString(R.string.star_now_will_add_to_star_channel)))

        starNowPopup = PopupWindow(popupView).apply {
            setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setTouchInterceptor(PopupTouchInterceptor(this@RadioTrackFragment))
            setTouchable(true)
            setBackgroundDrawable(ColorDrawable())
            setOutsideTouchable(true)
        }

    }

    /**
     * Appends channel ids to mRadioChannels and then refreshes the toolbar. With an expired cache
     * the ids come from the server and the toolbar updates later in the callback; otherwise the
     * cached list is read and the toolbar updates at once. The list is not cleared here, because
     * initChannelToolbar creates a fresh one before calling this.
     */
    fun updateUserChannelList(channel: RadioChannel) {
        if (CacheUtil.getInstance().isExpired("radio.channels")) {
            then(mRadioService!!.getChannels(mRadioSessionId), object : CompleteCallback<List<RadioChannel>>() {
                public override fun onSuccess(result: List<RadioChannel>) {
                    for (c in result) {
                        mRadioChannels.add(c.id)
                    }
                    updateChannelToolbar(channel)
                }
            })
        } else {
            val o = CacheUtil.getInstance().getCachedObject<Any>("radio.channels")
            for (c in (o as List<RadioChannel>)) {
                mRadioChannels.add(c.id)
            }
            updateChannelToolbar(channel)
        }
    }

    /**
     * The host activity must be a NowPlayingActivity, or the cast throws. The visibility flag on
     * BeatApp stays true from here until onDestroy.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        activity = getActivity() as NowPlayingActivity
        mRadioService = RadioService(activity)
        BeatApp.radioTrackFragmentVisible = true
    }

    /**
     * Removes a balloon still waiting on the pager and closes a shown one, so neither outlives the
     * fragment.
     */
    override fun onDestroy() {
        starNowPopupRunnable?.let { trackViewPager.removeCallbacks(it) }
        starNowPopup?.dismiss()
        BeatApp.radioTrackFragmentVisible = false
        super.onDestroy()
    }

    /**
     * Each resume runs updateTrackPlayViews(false), so parameters handed over while the screen was
     * hidden are picked up here.
     */
    override fun onResume() {
        super.onResume()

        isForeground = true
        updateTrackPlayViews(false)

        EventBus.getDefault().post(PlayHeadHideEvent(true))
    }

    /**
     * Finishing the activity leaves the now-playing screen and returns to the screen below it.
     */
    fun goToChannelFragment() {
        getActivity()?.finish()
    }

    /**
     * Sets up the track views, ads and guide for the current radio channel play parameters.
     */
    fun updateTrackPlayViews(slotOrEpisodeUpdate: Boolean) {
        // A fresh open carries new parameters, so isJustEnterChannel becomes false and the channel
        // restarts through playChannel. Coming back gets null here, reuses the parameters onPause
        // stored, and only rebuilds the views.
        val playParams = BeatApp.consumeRadioChannelPlayParameters()
        val lastParams = pagerAdapter!!.lastPlayedParameter
        isJustEnterChannel = playParams == null
        val params = playParams ?: lastParams

        // With neither new nor saved parameters there is nothing to show, so the screen closes.
        if (params == null) {
            goToChannelFragment()
            return
        }
        mRadioChannelPlayParameters = params

        // Everything below runs once the player service connects, and nothing happens if it comes
        // back null. mRadioPlayContext keeps its old value unless the service plays a radio
        // context.
        BeatApp.getInstance().getPlayerService(object : BeatApp.PlayerServiceAdapter() {
            public override fun onConnectedExpress(ps: IBeatPlayerService?) {
                ps?.let {
                    val playContext = ps.playContext
                    if (playContext is RadioPlayContext) {
                        mRadioPlayContext = playContext
                    }

                    if (mRadioPlayContext == null) {
                        Log.e(RadioTrackFragment::class.java.simpleName, "mRadioPlayContext == null @ updateTrackPlayViews()")
                    }

                    if (slotOrEpisodeUpdate) {
                        isJustEnterChannel = false
                    }

                    // Re-entry branch. The pager gets its adapter back, the background and toolbar
                    // are restored, credit is checked, and CurrentPlayableCallable moves the title
                    // and page to the stream playing now.
                    if (isJustEnterChannel) {
                        initPagerAdapter()

                        val channel = mRadioChannelPlayParameters!!.radioChannel
                        val channelId = channel.id
                        radioChannelBackground?.let { background ->
                            val pad = RadioPagerAdapter.getInstance()
                            // Saved background images are reused only when the shared adapter
                            // still holds this channel and at least one URL. The loader receives
                            // the list only if it has none, and is then restarted. Any other case
                            // rebuilds the background through usingChannelTheme.
                            if (channelId == pad.channel.id && pad.channelBackgroundImageUrls != null
                                    && pad.channelBackgroundImageUrls.size > 0) {
                                if (!background.imageLoader.isUrlListExist()) {
                                    if (channelId != pad.channel.id && pad.channelBackgroundImageUrls != null) {
                                        pad.channelBackgroundImageUrls.clear()
                                    }
                                    background.updateImageUrls(pad.channelBackgroundImageUrls)
                                }
                                background.imageLoader.start()
                            } else {
                                usingChannelTheme()
                            }
                        }

                        initChannelToolbar(channel)

                        checkNeedToShowChargeCreditDialog()

                        then(PlayerServiceHelper.getCurrentPlayable(), CurrentPlayableCallable(this@RadioTrackFragment))
                    } else {
                        // New parameters, or a slot or episode change, restart playback for the
                        // channel.
                        playChannel()
                    }

                    if (mRadioChannelPlayParameters != null && mRadioChannelPlayParameters!!.radioChannel != null) {
                        val channel = mRadioChannelPlayParameters!!.radioChannel
                        gaState.resetMachineState()
                        gaState.transition(GAValue.STATE.RADIO)
                        gaState.transition(GAValue.STATE.DATA,
                                GAStateMachine.convert(GAValue.STATE.DATA, GAHelper.getNameUnderBarIdString(channel.name, channel.id)))

                        GAHelper.getInstance().sendScreenView(gaState.peekTransition(GAValue.STATE.TERMINAL))
                    }

                    // The in-stream ad is hidden and emptied on every update. A new one comes only
                    // through requestInstreamAd.
                    instreamDAWidget!!.visibility = View.INVISIBLE
                    instreamDAWidget!!.clearWidget()

                    // A channel that is not playable gets no display ad at all.
                    if (!mRadioChannelPlayParameters!!.radioChannel.isPlayable) {
                        channelDisplayAdWidget!!.disable()
                        channelDisplayAdWidget!!.visibility = View.INVISIBLE
                    } else {
                        val widget = channelDisplayAdWidget!!
                        val affectedViews = channelDaAffectedViews
                        val radioSessionId = mRadioChannelPlayParameters!!.radioSessionId
                        // The slide start defaults to 44% of the display width, for example 475 on
                        // a 1080-pixel-wide display. Once stored, the saved value wins over a
                        // fresh computation, and the end point defaults to 0.
                        var from = (ScreenUtil.getDisplaySize().x * 0.44f).toInt()
                        if (ViewSizeHelper.getInstance().hasValue("RADIO_CHANNEL_DA_FROM")) {
                            from = ViewSizeHelper.getInstance().getValue("RADIO_CHANNEL_DA_FROM")
                        } else {
                            ViewSizeHelper.getInstance().putValue("RADIO_CHANNEL_DA_FROM", from)
                        }
                        val to: Int
                        if (ViewSizeHelper.getInstance().hasValue("RADIO_CHANNEL_DA_TO")) {
                            to = ViewSizeHelper.getInstance().getValue("RADIO_CHANNEL_DA_TO")
                        } else {
                            ViewSizeHelper.getInstance().putValue("RADIO_CHANNEL_DA_TO", 0)
                            to = 0
                        }
                        // forget stored offsets that are almost equal
                        if (Math.abs(from - to) < 30) {
                            ViewSizeHelper.getInstance().removeValue("RADIO_CHANNEL_DA_FROM")
                            ViewSizeHelper.getInstance().removeValue("RADIO_CHANNEL_DA_TO")
                        }
                        widget.affectedViews = affectedViews
                        widget.radioSessionId = radioSessionId
                        val slideFrom = ViewSizeHelper.getInstance().getValue("RADIO_CHANNEL_DA_FROM").toFloat()
                        val slideTo = ViewSizeHelper.getInstance().getValue("RADIO_CHANNEL_DA_TO").toFloat()
                        // The slide-up set moves the widget from the stored start to the stored
                        // end while fading its shadow and list in. The slide-down set plays the
                        // same in reverse. Both are rebuilt on each update from the stored values.
                        widget.slideUpAnimSet = AnimatorSet()
                        widget.slideUpAnimSet.playTogether(
                                ObjectAnimator.ofFloat(widget, "translationY", slideFrom, slideTo),
                                ObjectAnimator.ofFloat(widget.backgroundShadow, "alpha", 0.0f, 1.0f),
                                ObjectAnimator.ofFloat(widget.recyclerView, "alpha", 0.0f, 1.0f))
                        widget.slideUpAnimSet.addListener(ChannelDisplayAdWidget.ChannelDisplayAdWidgetSlideUpListener(widget))
                        widget.slideDownAnimSet = AnimatorSet()
                        widget.slideDownAnimSet.playTogether(
                                ObjectAnimator.ofFloat(widget, "translationY", slideTo, slideFrom),
                                ObjectAnimator.ofFloat(widget.backgroundShadow, "alpha", 1.0f, 0.0f),
                                ObjectAnimator.ofFloat(widget.recyclerView, "alpha", 1.0f, 0.0f))
                        widget.slideDownAnimSet.addListener(ChannelDisplayAdWidget.ChannelDisplayAdWidgetSlideDownListener(widget))
                        widget.titleContainer.setOnClickListener(ChannelDisplayAdWidget.ChannelDisplayAdWidgetTitleListener(widget))
                    }

                    // Binds the video container to the current toolbar and buttons again on every
                    // update.
                    initShowChannelVideoContainer()

                    if (isBeatStartGuideVisibleChannel()) {
                        makeBeatStartGuide(View.VISIBLE)
                    } else {
                        makeBeatStartGuide(View.INVISIBLE)
                    }
                }
            }
        })
    }

    override fun onPause() {
        super.onPause()

        isForeground = false

        // Saves the parameters into the shared adapter, where the next updateTrackPlayViews reads
        // them back as lastPlayedParameter. They are unset when the last update closed the screen
        // for lack of parameters.
        if (::mRadioChannelPlayParameters.isInitialized) {
            pagerAdapter!!.lastPlayedParameter = mRadioChannelPlayParameters
        }

        // Pauses the background loader and cancels the brand audio countdown, the delayed star
        // guide and the delayed display ad opening, so none of them touches views while the screen
        // is hidden.
        val imageLoader = radioChannelBackground!!.imageLoader
        imageLoader.paused = true
        imageLoader.running.set(false)

        uiRunnableHandler.removeCallbacks(brandAudioRunnable)
        uiRunnableHandler.removeCallbacks(starGuideRunnable)
        uiRunnableHandler.removeCallbacks(channelDisplayAdOpenRunnable)
    }

    override fun getPlayContext(): IBeatPlayContext<*>? {
        return mRadioPlayContext
    }

    /**
     * The pager drops its adapter on stop. Both paths of updateTrackPlayViews, re-entry and
     * playChannel, call initPagerAdapter, which sets it again.
     */
    override fun onStop() {
        super.onStop()

        if (radioChannelBackground != null) {
            radioChannelBackground!!.imageLoader.stop()
        }

        if (trackViewPager != null) {
            trackViewPager.setAdapter(null)
        }
    }

    /**
     * Runs only outside the global build. A channel with comments asks for its comment count, and
     * CommentsCountCallback later adds the balloon and the action button. An artist channel gets
     * its name and an edit button. Other non-instant channels get the name unless they use
     * episodes or slots, and get the action button only when they have no comments.
     */
    private fun updateChannelToolbar(channel: RadioChannel) {
        if (!BeatPreference.isGlobalVersion()) {
            if (channel.isCommentsAvailable) {
                then(mRadioService!!.getChannelCommentsCount(mRadioChannelPlayParameters!!.radioChannel.id),
                        CommentsCountCallback(this@RadioTrackFragment, channel))
            }
            if ("artist" == channel.channelType) {
                toolbar.setTitle(channel.name)
                toolbar.setEditMyArtist(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        showAddArtist()
                    }
                })
            } else if (!channel.isInstantChannel) {
                if (!isEpisodeChannel()) {
                    if (!channel.isUseSlots) {
                        toolbar.setTitle(channel.name)
                    }
                }

                if (!channel.isCommentsAvailable) {
                    toolbar.setInfoButton(R.drawable.icon_mix_more, object : View.OnClickListener {
                        public override fun onClick(v: View) {
                            ChannelActionSheet.show(activity, channel, mRadioChannels)
                        }
                    })
                }
            }
        }
    }

    /**
     * For an instant channel, the first source decides the title. An artist source resolves the
     * artist name through ArtistTitleHandler and links the info button to the artist page. A mix
     * source starts the ChannelMixHandler chain. Without sources only the channel name is set, and
     * the method returns before the credit and channel-list work.
     */
    fun initChannelToolbar(channel: RadioChannel?) {
        channel?.let {
            if (it.isInstantChannel) {
                val sources = it.getSources()
                if (sources != null && sources.size > 0 && sources.get(0) != null) {
                    val source: BeatModel = sources[0]
                    if (source is Artist) {
                        val artistId = source.getId()
                        ArtistResolver.i(activity).getArtistByArtistId(artistId, ArtistTitleHandler(this, it))
                        toolbar.setInfoButton(R.drawable.btn_track_info, ArtistInfoClickListener(this, artistId))
                    } else if (source is Mix) {
                        MixResolver.i(activity).getMix(source.getId(), ChannelMixHandler(this, it))
                    }
                } else {
                    toolbar.setTitle(java.lang.String.valueOf(it.getName()))
                    return
                }
            }
            if (!BeatPreference.isGlobalVersion()) {
                val playController = this.playController!!
                val callback: RadioHelper.RadioCreditCallback = RadioTrackFragmentCreditCallback(this, it)
                // The credit listeners are attached only when the play controller has a context
                // and a credit menu wrapper.
                if (playController.getContext() != null && playController.radioCreditMenuWrapper != null) {
                    callback.requestUpdateCreditStatus()
                    playController.wrapperRemainedHeart.setOnClickListener(
                            TrackPlayController.RemainedHeartClickListener(playController, callback))
                    playController.wrapperRemainedCredit.setOnClickListener(
                            TrackPlayController.RemainedCreditClickListener(playController, callback))
                }
            }

            // A fresh list, then the channel list is loaded right away only when a session id is
            // already known. Otherwise RadioSessionIdCallback receives the requested id.
            mRadioChannels = ArrayList<Int>()
            if (checkUseCachedRadioSessionId(RadioSessionIdCallback(this, it))) {
                updateUserChannelList(it)
            }
        }
    }

    /**
     * Restarts the channel from scratch. Swiping is locked until RadioFirstSound or RadioHandler
     * unlocks it, the pager is emptied with lastPosition at 0 so PageChangeListener judges
     * direction from the first page, and a new RadioPlayContext is built from the parameters. The
     * pager and controller stay hidden until a count check or the channel load shows them.
     */
    private fun playChannel() {
        trackViewPager.setPreventScroll(true)

        pagerAdapter!!.clear()
        pagerAdapter!!.lastPosition = 0

        trackTitleTextView!!.setText("")
        trackArtistTextView!!.setText("")

        initPagerAdapter()

        mRadioPlayContext = RadioPlayContext(
                mRadioChannelPlayParameters!!.radioChannel,
                mRadioChannelPlayParameters!!.radioSessionId,
                mRadioChannelPlayParameters!!.owner,
                mRadioChannelPlayParameters!!.initiatedBy)

        blankContainer.visibility = View.INVISIBLE
        trackViewPager.visibility = View.INVISIBLE
        playController!!.visibility = View.INVISIBLE

        // Artist channels play only after ArtistCountCallback confirms enough artists. Starred
        // channels other than 157 play only after StarCountCallback confirms at least one star;
        // without a current user nothing further happens here. All other channels fetch a session
        // id and load directly.
        if (isCurrentChannelType("artist")) {
            then(mRadioService!!.getChannelArtistsCount(
                    mRadioChannelPlayParameters!!.radioSessionId, mRadioChannelPlayParameters!!.radioChannel.id),
                    ArtistCountCallback(this))
        } else if (!isCurrentChannelId(157) && isCurrentChannelType("starred")) {
            val user: UserContent? = UserResolver.i(activity).getCurrentUser()
            if (user != null) {
                nArtistAddedTextView.visibility = View.INVISIBLE
                then(MusicService(activity).getStarredTracksCount(user.getUserId()),
                        StarCountCallback(this))
            }
        } else {
            if (isCurrentChannelType("instant_mix") || isCurrentChannelType("instant_artist")) {
                val toastContent = ToastContent(ToastContent.TYPE.CHANNEL)
                toastContent.title = getString(R.string.shuffle_play_started)
                BeatToastDialog.showToast(toastContent)
            }
            // A non-empty id from the server replaces the stored one before the channel loads; an
            // empty result keeps the old id.
            then(mRadioService!!.getRadioSessionId(), object : CompleteCallback<String>() {
                public override fun onSuccess(sid: String?) {
                    if (!TextUtils.isEmpty(sid)) {
                        mRadioChannelPlayParameters!!.radioSessionId = sid
                    }

                    applyChannelPlayParameters(mRadioChannelPlayParameters!!)
                }
            })
        }

        // Update episode.
        val episode = mRadioChannelPlayParameters!!.episode
        // The episode list is requested with the session id held at this moment, before any new id
        // above arrives. EpisodesCallback fills in the first episode when none was chosen.
        then(mRadioService!!.getEpisodes(mRadioChannelPlayParameters!!.radioSessionId,
                mRadioChannelPlayParameters!!.radioChannel.id.toString()), EpisodesCallback(this, episode))
    }

    /**
     * The forced-episode flag is read and then cleared on the stored parameters, so only this one
     * load honours it. A forced episode resets the stored podcast position to 0 and 0 and sets
     * lockPodCastSave. An unforced podcast takes its episode from the position kept in
     * preferences.
     */
    fun applyChannelPlayParameters(parameters: RadioChannelPlayParameters) {
        trackViewPager.setVisibility(View.VISIBLE)
        val channel = parameters.radioChannel
        val isPodcast = "podcast" == channel.channelType
        val forceEpisode = parameters.forceEpisode
        mRadioChannelPlayParameters!!.forceEpisode = false
        if (forceEpisode) {
            BeatApp.lockPodCastSave = true
            BeatPreference.setShouldPlayPodCastStream(channel.id, 0, 0)
        }
        if (isPodcast && !forceEpisode) {
            parameters.episode = BeatPreference.getShouldPlayPodCastEpisode(channel.id).first as Int
        }
        mRadioService!!.getChannelWithCoverInfo(parameters.radioSessionId, channel.id, parameters.owner,
                parameters.trackId, parameters.restart, if (isPodcast) 100 else 15, parameters.forceTrack,
                parameters.episode, parameters.slot, RadioChannelLoadCallback(this, parameters, isPodcast))
    }

    /**
     * The touch listener closes the share widget on any touch and passes ACTION_UP to the video
     * container while a show channel video plays. It returns false so the pager still scrolls.
     */
    private fun initPagerAdapter() {
        pagerAdapter!!.radioSessionId = mRadioChannelPlayParameters!!.radioSessionId
        pagerAdapter!!.channel = mRadioChannelPlayParameters!!.radioChannel

        trackViewPager.setAdapter(pagerAdapter)

        trackViewPager.setOnTouchListener(object : View.OnTouchListener {
            public override fun onTouch(v: View, event: MotionEvent): Boolean {
                if (snsShareWidget.isShown()) {
                    snsShareWidget.hide()
                }

                if (ShowChannelVideoContainer.isPlaying()) {
                    when (event.getAction()) {
                        MotionEvent.ACTION_UP -> {
                            showChannelVideoContainer.whenTouched()
                        }
                    }
                }

                return false
            }
        })
    }

    private fun initShowChannelVideoContainer() {
        showChannelVideoContainer.setNavHeaderAndShowChannelUi(
                toolbar,
                showChannelTemporaryButtonContainer,
                showChannelTemporaryPauseButton,
                showChannelTemporarySkipButton)
    }

    /**
     * Refreshes the radio credit menu, requesting a radio session id first when none is cached.
     * The play controller is hidden when no session id can be obtained.
     */
    fun refreshRadioCreditMenu(channelId: Int, callable: CompleteCallable<RadioSessionPolicy>?) {

        // Runs only when no session id was cached. An empty id hides the play controller; a real
        // id is stored and the policy check goes on.
        val currentAttemptCallableWrapper = object : CompleteCallable<String> {
            public override fun onComplete(result: String?, error: Throwable?) {
                if (playController != null) {
                    if (TextUtils.isEmpty(result)) {
                        playController!!.visibility = View.GONE
                    } else {
                        mRadioSessionId = result
                        updateRadioCreditPolicy(channelId, callable)
                    }
                }
            }
        }

        if (checkUseCachedRadioSessionId(currentAttemptCallableWrapper)) {
            updateRadioCreditPolicy(channelId, callable)
        }

    }

    /**
     * Asks the server for the credit policy of this session and channel, then sets up the
     * controller. The passed callable is called only when credits apply, choices are shown and the
     * build is not global, so the unlock dialog from RadioChannelCreditMenuCallback can only
     * appear in that case. The remaining setup runs whatever the policy.
     */
    fun updateRadioCreditPolicy(channelId: Int, callable: CompleteCallable<RadioSessionPolicy>?) {
        BeatApp.getInstance().then(mRadioService!!.checkCreditPolicy(mRadioSessionId, channelId),
                object : CompleteCallable<RadioSessionPolicy> {
                    public override fun onComplete(policy: RadioSessionPolicy?, error: Throwable?) {
                        if (playController != null) {
                            if (policy != null && policy.useCredits() && policy.isShowChoices &&
                                    !BeatPreference.isGlobalVersion()) {
                                usingCredit = true
                                playController!!.updateRadioCredit(policy.getCredits())
                                if (callable != null) {
                                    callable.onComplete(policy, null)
                                }
                            } else {
                                usingCredit = false
                            }
                            playController!!.setViewByPlayContext(mRadioPlayContext, usingCredit)

                            // The voice caption button is hidden first. Only updateVoiceState
                            // shows it again, so channel 150 and instant channels keep it hidden.
                            playController!!.setVoiceCaptionBtnVisibility(View.GONE)
                            if (isCurrentChannelId(150)) {
                                toolbar.setTitle(mRadioChannelPlayParameters!!.radioChannel.name)
                                toolbar.setInfoButton(R.drawable.icon_mix_more, ChannelActionClickListener(this@RadioTrackFragment))
                            } else if (!mRadioChannelPlayParameters!!.radioChannel.isInstantChannel) {
                                val dialogStateListener = DialogStateListener(this@RadioTrackFragment)
                                if (isEpisodeChannel()) {
                                    setEpisodeText(dialogStateListener)
                                } else if (mRadioChannelPlayParameters!!.radioChannel.isUseSlots) {
                                    setSlotText(dialogStateListener)
                                }

                                // voice caption setting
                                if (mRadioPlayContext != null) {
                                    updateVoiceState(BeatPreference.isRadioNarrationEnabled(mRadioPlayContext!!.channelId))
                                }

                                // for Play controller - state of voice caption button
                                playController!!.setVoiceCaptionBtnOnClickListener(VoiceCaptionClickListener(this@RadioTrackFragment))
                            }
                            // Passing null reapplies the player's own repeat mode to the button
                            // instead of changing it.
                            setRepeatMode(null)
                            playController!!.setRepeatBtnOnClickListener(RepeatToggleClickListener(this@RadioTrackFragment))
                        }
                    }
                })
    }

    /**
     * Looks for a session id in the cache while it is valid, then in preferences. If both are
     * empty, a new id is requested, the callable receives it later, and false is returned. True
     * means mRadioSessionId is usable now, so callers run their follow-up only on true.
     */
    private fun checkUseCachedRadioSessionId(calable: CompleteCallable<String>?): Boolean {
        var returnValue: Boolean

        if (!CacheUtil.getInstance().isExpired("radio.session.id")) {
            mRadioSessionId = CacheUtil.getInstance().getCachedObject<String>("radio.session.id")
        } else {
            mRadioSessionId = BeatPreference.getRadioSessionId()
        }

        if (TextUtils.isEmpty(mRadioSessionId)) {
            then(mRadioService!!.getRadioSessionId(), calable)
            returnValue = false
        } else {
            returnValue = true
        }
        return returnValue
    }

    /**
     * Channel 150 is skipped. A null listener is replaced with a new DialogStateListener before
     * the episode list is requested.
     */
    private fun setEpisodeText(dialogStateListener: BeatDialogFragment.OnDialogStateChangeListener?) {
        if (!isCurrentChannelId(150)) {
            then(mRadioService!!.getEpisodes(mRadioChannelPlayParameters!!.radioSessionId,
                    mRadioChannelPlayParameters!!.radioChannel.id), EpisodeListCallback(this@RadioTrackFragment, dialogStateListener ?: DialogStateListener(this@RadioTrackFragment)))
        }
    }

    fun setSlotText(dialogStateListener: BeatDialogFragment.OnDialogStateChangeListener?) {
        if (!isCurrentChannelId(150)) {
            then(mRadioService!!.getSlots(mRadioChannelPlayParameters!!.radioSessionId,
                    mRadioChannelPlayParameters!!.radioChannel.id), SlotCallback(this@RadioTrackFragment, dialogStateListener ?: DialogStateListener(this@RadioTrackFragment)))
        }
    }

    /**
     * Only show, public_radio and channels channels show the voice caption button, with the image
     * matching enabled; every other case hides it.
     */
    fun updateVoiceState(enabled: Boolean) {
        val channel = mRadioChannelPlayParameters!!.radioChannel
        if (channel != null) {
            val type = channel.channelType
            if (type.equals("show") || type.equals("public_radio") || type.equals("channels")) {
                playController!!.setVoiceCaptionBtnVisibility(View.VISIBLE)
                playController!!.setVoiceCaptionBtnEnableImage(enabled)
                return
            }
        }
        playController!!.setVoiceCaptionBtnVisibility(View.GONE)
    }

    /**
     * With no mode given, the player's mode is kept only if it is SINGLE, and anything else
     * becomes NONE. For example, a player on SINGLE stays SINGLE, and one on any other mode is set
     * to NONE. Without a player service nothing changes.
     */
    fun setRepeatMode(repeatMode: RepeatMode?) {
        try {
            val ps = BeatApp.getInstance().playerServiceSync
            var nextMode = repeatMode
            if (nextMode == null) {
                nextMode = if (ps != null && RepeatMode.SINGLE.code == ps.repeat) RepeatMode.SINGLE else RepeatMode.NONE
            }
            if (ps != null) {
                ps.setRepeat(nextMode.code)
                playController!!.setRepeatBtnImage(nextMode)
            }
        } catch (re: RemoteException) {
            Log.e(RadioTrackFragment::class.java.simpleName, re.toString() + " @setRepeatMode")
        }

    }

    /**
     * A show channel video or the global build turns any request into GONE. A visible guide also
     * needs a current user with an id, a guide step other than 3, and TimeUtil.isElapsedOverDay
     * false for the account's creation time with 4. Step 0 shows the starting overlay, with skip
     * help only on podcasts. Later steps show the heart guide and ask the server for the quest
     * status.
     */
    fun makeBeatStartGuide(visibility: Int) {
        var v = visibility
        if (ShowChannelVideoContainer.isPlaying() || BeatPreference.isGlobalVersion()) {
            v = View.GONE
        }
        if (v == View.VISIBLE) {
            val beatStartGuide = this.beatStartGuide
            if (beatStartGuide != null) {
                if (isBeatStartGuideVisibleChannel()) {
                    val c = currentChannel
                    if (c != null) {
                        // The quest flag is set as soon as a current channel is known, even when
                        // the checks below end up hiding the guide.
                        UserService.isUserOnBeatStartQuest = true
                        beatStartGuide.isBeatStartChannel = 150 == c.id

                        val beatStartStep = BeatPreference.getBeatStartGuideStep()
                        if (!BeatPreference.isGlobalVersion() &&
                                beatStartGuide.currentUser != null &&
                                !TextUtils.isEmpty(beatStartGuide.currentUser.userId) &&
                                beatStartStep != 3 &&
                                !TimeUtil.isElapsedOverDay(beatStartGuide.currentUser.createdAt.time, 4)) {
                            if (beatStartStep == 0) {
                                beatStartGuide.visibility = View.VISIBLE
                                beatStartGuide.beatStartGuideBg.setVisibility(View.VISIBLE)
                                beatStartGuide.heartGuideContainer.setVisibility(View.GONE)
                                if ("podcast" == c.channelType) {
                                    beatStartGuide.starAndSkipGuideView.setVisibility(View.INVISIBLE)
                                    beatStartGuide.skipGuideContainer.setVisibility(View.VISIBLE)
                                } else {
                                    beatStartGuide.starAndSkipGuideView.setVisibility(View.VISIBLE)
                                    beatStartGuide.skipGuideContainer.setVisibility(View.INVISIBLE)
                                }
                            } else {
                                beatStartGuide.starAndSkipGuideView.setVisibility(View.GONE)
                                beatStartGuide.skipGuideContainer.setVisibility(View.GONE)
                                beatStartGuide.beatStartGuideBg.setVisibility(View.GONE)
                                beatStartGuide.heartGuideContainer.setVisibility(View.VISIBLE)

                                beatStartGuide.getStarQuestFuture = beatStartGuide.radioService.getQuestStatus(beatStartGuide.radioSessionId)
                                BeatApp.getInstance().then(beatStartGuide.getStarQuestFuture,
                                        BeatStartGuide.BeatStartGuideQuestCallback(beatStartGuide))
                            }

                        } else {
                            beatStartGuide.hide()
                        }
                    }
                }
            }
        } else {
            if (beatStartGuide != null && beatStartGuide!!.isShown) {
                beatStartGuide!!.hide()
            }
        }
    }

    private fun isCurrentChannelType(type: String): Boolean {
        val currentChannel = currentChannel
        return currentChannel != null && currentChannel.channelType.equals(type)
    }

    /**
     * currentChannel only guards against unset parameters. The id compared is the parameters'
     * channel id.
     */
    fun isCurrentChannelId(id: Int): Boolean {
        val channel = currentChannel
        return channel != null && id == mRadioChannelPlayParameters!!.radioChannel.id
    }

    /**
     * Null until updateTrackPlayViews has set the parameters, so the channel type and id checks
     * are false before then.
     */
    private val currentChannel: RadioChannel?
        get() = if (::mRadioChannelPlayParameters.isInitialized) mRadioChannelPlayParameters.radioChannel else null

    /**
     * Handles a back press inside this fragment.

     * @return true if nothing in this fragment consumed the back press.
     */
    fun callOnBackPressed(): Boolean {
        // The first open layer takes the back press: the in-stream ad, then the open display ad,
        // then the status window. While the pager is locked, back passes through only when the
        // blank container is showing, for example on an artist channel with too few artists.
        var r = false
        if (instreamDAWidget!!.getVisibility() == View.VISIBLE) {
            instreamDAWidget!!.hide()
        } else if (channelDisplayAdWidget!!.isOpen) {
            channelDisplayAdWidget!!.close(false, true)
        } else if (trackViewPager.preventScroll) {
            if (blankContainer.visibility == View.VISIBLE) {
                r = true
            }
        } else if (playController!!.playStatusInfoWindow.isShowing()) {
            playController!!.playStatusInfoWindow.dismiss()
        } else {
            r = true
        }
        return r
    }

    /**
     * Sets the title area for the stream now shown. Music streams bind the progress bar, show the
     * thumb only on podcasts, and fill title and artist. Video caption streams hide the artist row
     * and start the video container instead. A brand audio ad shows its name and starts the
     * countdown. Anything else just stops the progress bar.
     */
    fun radioStreamPagerStabilizer(stream: AbstractStream?) {

        trackTitleTextView!!.setVisibility(View.VISIBLE)
        if (stream is RadioStream) {
            trackArtistContainer.setVisibility(View.VISIBLE)
            trackBrandAudioContainer.setVisibility(View.INVISIBLE)

            val rs = stream as RadioStream
            pagerTrackProgressBar.setVisibility(if (channelDisplayAdWidget!!.isOpen) View.INVISIBLE else View.VISIBLE)
            val progressBar = pagerTrackProgressBar
            if (rs == null) {
                progressBar.seekBar.removeCallbacks(progressBar.updateRunnable)
            } else {
                progressBar.stream = rs
                if (rs.isPodcast) {
                    progressBar.showThumb()
                } else {
                    progressBar.hideThumb()
                }
                progressBar.seekBar.post(progressBar.updateRunnable)
            }

            // Caption video streams hide the artist row and the controller.
            // CommentVisibilityChangeEvent passes the same visibility on to the comment views.
            val visibility = if (rs.isVideoCaption) View.INVISIBLE else View.VISIBLE
            trackTitleTextView!!.setVisibility(View.VISIBLE)
            trackArtistContainer.setVisibility(visibility)

            EventBus.getDefault().post(CommentVisibilityChangeEvent(visibility))

            // The controller stays hidden on channel 150 and under an open display ad, whatever
            // the stream.
            playController!!.setVisibility(if (isCurrentChannelId(150) || channelDisplayAdWidget!!.isOpen) View.INVISIBLE else visibility)

            if (!rs.isVideoCaption) {
                trackTitleTextView!!.setText(rs.name)
                val artistName = rs.getArtistName()
                trackArtistTextView!!.setText(artistName)
                trackArtistInfoViewArrow.visibility = (if (TextUtils.isEmpty(artistName)) View.INVISIBLE else View.VISIBLE)
            }

            if (rs.isVideoCaption) {
                val widget = channelDisplayAdWidget!!
                // The display ad widget's visibility is saved when a caption video starts and
                // restored by the next ordinary stream. -1 marks nothing saved, since View
                // visibilities are 0, 4 and 8.
                widget.savedVisibility = widget.getVisibility()
                val videoContainer = showChannelVideoContainer
                val radioChannel = mRadioChannelPlayParameters!!.radioChannel
                if (radioChannel == null) {
                    videoContainer.channelId = -1
                } else {
                    videoContainer.channelId = radioChannel.id
                }
                ShowChannelVideoPlayer.getInstance().uiCallback = videoContainer.uiCallback
                val player = ShowChannelVideoPlayer.getInstance()
                videoContainer.videoButtons = if (player.buttons == null) ArrayList() else player.buttons

                videoContainer.uiCallback.onVideoSizeChanged(
                        ShowChannelVideoPlayer.getInstance().getVideoWidth(),
                        ShowChannelVideoPlayer.getInstance().getVideoHeight())

                if (ShowChannelVideoPlayer.getInstance().isPlaying()) {
                    videoContainer.viewFadeInAnimator.start()
                }
                videoContainer.postDelayed(ShowChannelVideoContainer.ShowChannelVideoContainerRunnable(videoContainer), 700)

                // During a caption video the audio CPC dialog is removed and the start guide is
                // hidden.
                EventBus.getDefault().post(RemoveRadioAudioCpcDialog())
                makeBeatStartGuide(View.GONE)
            } else {
                if (showChannelVideoContainer.visibility == View.VISIBLE) {
                    showChannelVideoContainer.viewFadeOutAnimator.start()
                }
                showChannelTemporaryButtonContainer.visibility = (View.INVISIBLE)
                val widget = channelDisplayAdWidget!!
                if (widget.savedVisibility >= 0) {
                    widget.setVisibility(widget.savedVisibility)
                    widget.savedVisibility = -1
                }

                if (isBeatStartGuideVisibleChannel()) {
                    makeBeatStartGuide(View.VISIBLE)
                }
            }
        } else if (stream is RadioAdStreamCompat) { /* Brand Audio Ad */
            pagerTrackProgressBar.stop()
            val rs = stream as RadioAdStreamCompat
            if (rs.isAudioAdSubType("brand")) {
                trackArtistContainer.setVisibility(View.INVISIBLE)
                trackBrandAudioContainer.setVisibility(View.VISIBLE)
                pagerTrackProgressBar.setVisibility(View.INVISIBLE)
                trackTitleTextView!!.setText(rs.getName())
                // The countdown is removed before it is posted, so only one loop runs even when
                // this method is called twice for the same ad.
                uiRunnableHandler.removeCallbacks(brandAudioRunnable)
                uiRunnableHandler.post(brandAudioRunnable)
            }
        } else {
            pagerTrackProgressBar.stop()
        }
    }

    /**
     * Channel theme images take priority as the background. Without any, the background follows
     * the cover of each playing item through backgroundUpdateCallback, starting with the current
     * one.
     */
    fun usingChannelTheme() {
        val channel = mRadioChannelPlayParameters!!.radioChannel
        val whiteList = channel.themeBackgroundUrls

        if (whiteList != null && whiteList.size > 0) {
            setThemes(whiteList)
            StringBuilder("using channel background:: ").append(TextUtil.join(whiteList, ",\n"))
        } else {
            backgroundUpdateCallback = BackgroundPlayableCallback(this)
            then(PlayerServiceHelper.getCurrentPlayable(), backgroundUpdateCallback)
        }
    }

    /**
     * Each theme URL is turned into a cover URL sized to the display, in the same order.
     */
    fun setThemes(urls: List<String>) {
        val resizedUrls = ArrayList<String>()
        for (urlBeforeResize in urls) {
            resizedUrls.add(ImageHelper.getAlbumCoverUrlBySize(
                    urlBeforeResize, ScreenUtil.getDisplaySize().x, ScreenUtil.getDisplaySize().y))
        }
        updateChannelBackground(resizedUrls)
    }

    /**
     * The URLs are also stored in the shared adapter, so re-entry into the same channel can reuse
     * them without rebuilding.
     */
    fun updateChannelBackground(urls: List<String>?) {
        if (radioChannelBackground != null) {
            RadioPagerAdapter.getInstance().channelBackgroundImageUrls = urls
            radioChannelBackground!!.updateImageUrls(urls)
        }
    }

    private fun isEpisodeChannel(): Boolean {
        return isCurrentChannelType("show") || isCurrentChannelType("public_radio") || isCurrentChannelType("podcast")
    }

    fun isBeatStartGuideVisibleChannel(): Boolean {
        return !isCurrentChannelType("starred") && !isCurrentChannelType("artist")
    }

    /**
     * Marks the episode as forced and saves the parameters where the next updateTrackPlayViews
     * finds them. With no new parameters from BeatApp it takes these, slotOrEpisodeUpdate turns
     * re-entry off, playChannel runs, and applyChannelPlayParameters then honours the forced
     * episode once.
     */
    fun setForceEpisode(episodeNo: Int) {
        mRadioChannelPlayParameters!!.episode = episodeNo
        mRadioChannelPlayParameters!!.forceEpisode = true

        pagerAdapter!!.lastPlayedParameter = mRadioChannelPlayParameters
        setEpisodeText(null)
        updateTrackPlayViews(true)
    }

    /**
     * Asks the ad policy for this channel, passing the played time and today's played time from
     * BeatPlaybackService. The ad debug flag is read for this placement. Both result and error are
     * handed to the callback; a null callback drops them.
     */
    private fun requestAd(adPlacement: String, callback: CompleteCallback<RadioAd>?) {
        then(mRadioService!!.checkAdNewPolicy(
                mRadioChannelPlayParameters!!.radioSessionId,
                mRadioChannelPlayParameters!!.radioChannel.id.toString(),
                BeatPlaybackService.getPlayedTime(),
                BeatPlaybackService.getTodayPlayedTime(),
                -1,
                BeatPreference.isAdDebugMode(BeatApp.getInstance(), adPlacement),
                adPlacement),
                object : CompleteCallable<RadioAd> {
                    public override fun onComplete(radioAd: RadioAd?, e: Throwable?) {
                        if (callback != null) {
                            callback.onComplete(radioAd, e)
                        }
                    }
                })
    }

    /**
     * Carries skip requests from PageChangeListener to the player service. It holds the pager only
     * weakly, so a queued message does not keep a destroyed pager in memory.
     */
    class RadioHandler(radioStreamPager: TrackStreamPager) : Handler() {
        private val radioStreamPagerWeakRef: WeakReference<TrackStreamPager>

        init {
            radioStreamPagerWeakRef = WeakReference(radioStreamPager)
        }

        /**
         * msg.arg1 is the page the user swiped to, and setKeepIndex receives it before the skip.
         * For example, a swipe from page 2 to page 3 arrives as what 5 and arg1 3, so
         * setKeepIndex(3) is called and then nextAnyway. When the player does not play a radio
         * context, the message is dropped.
         */
        public override fun handleMessage(msg: Message) {
            var isNextAllowed = false
            val ps = BeatApp.getInstance().getPlayerServiceSync()
            try {
                var rpc: RadioPlayContext? = null
                if (ps.getPlayContext() is RadioPlayContext) {
                    rpc = ps.getPlayContext() as RadioPlayContext
                }
                if (rpc != null) {
                    // bit 4 of msg.what lets the player move, bit 1 chooses next over previous
                    if ((msg.what and 4) != 0) {
                        isNextAllowed = true
                    }

                    // Without permission to move, the pager snaps back to the player's current
                    // index and swiping is unlocked again.
                    if (!isNextAllowed) {
                        val radioStreamPager = radioStreamPagerWeakRef.get()
                        if (radioStreamPager != null) {
                            radioStreamPager.setCurrentItem(rpc.currentIndex.get(), true)
                            radioStreamPager.setPreventScroll(false)
                        }
                    } else {

                        val nav: Int
                        if ((msg.what and 1) != 0) {
                            nav = 1
                        } else {
                            nav = 2
                        }

                        if (nav == 1) {
                            ps.setKeepIndex(msg.arg1)
                            try {
                                ps.nextAnyway()
                            } catch (re: RemoteException) {
                                re.printStackTrace()
                            }

                        } else {
                            ps.setKeepIndex(msg.arg1)
                            try {
                                ps.prev(true)
                            } catch (re: RemoteException) {
                                re.printStackTrace()
                            }

                        }

                    }

                }

            } catch (re: RemoteException) {
                re.printStackTrace()
            }

        }
    }

    /**
     * An in-stream ad is requested only when none is loading, the session policy has loaded, no
     * show channel video or welcome ad is up, and the display ad widget was last touched more than
     * 10 seconds ago. For example, a touch 4 seconds ago skips the request.
     */
    private fun requestInstreamAd(refresh: Boolean) {
        if (isInstreamDALoading
                || !sessionPolicyLoaded
                || ShowChannelVideoContainer.isPlaying()
                || FullScreenDaActivity.isWelcomeDAVisible
                || !TimeUtil.isElapsedOverSeconds(channelDisplayAdWidget!!.touchedAt, 10)) {
            return
        }

        isInstreamDALoading = true
        requestAd("channel_play", InstreamAdCallback(this, refresh))
    }

    /**
     * A display ad saved for this channel is reused without a request. It becomes visible only
     * while the widget's current channel matches, and it opens only if a person had opened it
     * before; otherwise it shows closed.
     */
    private fun showChannelDisplayAd() {
        val channelId = mRadioChannelPlayParameters!!.radioChannel.id

        if (ChannelDisplayAdWidget.getSavedMetaAd(channelId) == null) {
            requestAd("channel_display", DisplayAdRequestCallback(this, channelId))
        } else {
            channelDisplayAdShown = true
            channelDisplayAdWidget!!.isEnable = true

            val widget = channelDisplayAdWidget!!
            if (ChannelDisplayAdWidget.currentChannelId == channelId) {
                ChannelDisplayAdWidget.metaOpenExposed = true
                widget.setRecyclerView()
                widget.setVisibility(View.VISIBLE)
                if (ChannelDisplayAdWidget.wasOpenedByHuman) {
                    widget.open(true, false)
                } else {
                    widget.close(true, false)
                }
            }
        }
    }

    fun requestPlayerService() {
        BeatApp.getInstance().getPlayerService(PlayerServiceCallback(this))
    }

    /**
     * RemainedHeartsCallable writes the remaining heart count into the controller and passes the
     * number on to callable.
     */
    fun loadUserInfo(callable: CompleteCallable<in Int>?) {
        BeatApp.getInstance().then(UserService(activity).getRemainPoints(), RemainedHeartsCallable(this, callable))
    }

    fun createRadioTrackClickListener(): View.OnClickListener {
        return RadioTrackClickListener(this)
    }

    fun showMixes(userId: String?, mixContent: MixContent, list: List<MixContent>) {
        UserResolver.i(activity).getUser(userId, UserMixesHandler(this, mixContent, list))
    }

    /**
     * Opens the artist editor of the playing artist channel.
     */
    fun showAddArtist() {
        ChannelArtistsFragment.showDialog(getActivity() as BeatActivity,
                mRadioChannelPlayParameters.radioSessionId,
                mRadioChannelPlayParameters.radioChannel)
    }

    /**
     * Brings the title area and the pager to the stream that plays now, as on re-entry.
     */
    fun updateRadioStreamPlayable(playable: RadioStreamPlayable) {
        // Without a play context the title area is updated, but the pager stays where it is.
        radioStreamPagerStabilizer(playable.radioStream)
        val context = mRadioPlayContext
        if (context != null) {
            trackViewPager.setCurrentItem(context.currentIndex.get(), false)
        }
    }

    /**
     * Each listed view fades to the given alpha over 500 ms.
     */
    fun dimViews(alpha: Float) {
        for (view in dimAffectedViews) {
            if (view != null) {
                ObjectAnimator.ofFloat(view, "alpha", alpha).setDuration(500L).start()
            }
        }
    }

    /**
     * Shows a single cover as the background and clears the shared theme list, so re-entry does
     * not bring back older theme images. An empty URL, or the one already shown, does not restart
     * the image load.
     */
    fun updateChannelBackgroundImage(url: String?) {
        if (radioChannelBackground != null) {
            RadioPagerAdapter.getInstance().channelBackgroundImageUrls = null
            val background = radioChannelBackground!!
            val imageLoader = background.imageLoader
            if (!TextUtils.isEmpty(url) && url != imageLoader.prevImgUrl) {
                imageLoader.stop()
                ImageLoader.getInstance().cancelDisplayTask(imageLoader.imageView)
                ImageLoader.getInstance().displayImage(url, imageLoader.imageView, imageLoader.options.build(),
                        ImageHelper.InfiniteImageLoader.DisplayImageListener(imageLoader))
                imageLoader.prevImgUrl = url
            }
            background.imageLoader.updateImageSource(null)
        }
    }

    fun notifyRadioSessionCreditCharged() {
        val ps = BeatApp.getInstance().getPlayerServiceSync()
        if (ps != null) {
            try {
                ps.radioSessionCreditCharged()
            } catch (re: RemoteException) {
                re.printStackTrace()
            }
        }
    }

    /**
     * The anchor is held weakly, so a pending balloon does not keep a detached star button alive.
     * Before showing, the track id is cached without expiry, and the RadioFirstSound handler then
     * skips any track whose id matches it.
     */
    inner class StarNowPopupRunnable(anchor: View, private val trackId: String) : Runnable {
        private val anchorRef: WeakReference<View>

        init {
            anchorRef = WeakReference(anchor)
        }

        public override fun run() {
            val anchor = anchorRef.get()
            if (anchor != null && isAdded && starNowPopup != null) {
                CacheUtil.getInstance().put("radio.star.on.demand.track.id", StringCache(trackId, NeverExpire.get()))
                // The y offset of minus twice the anchor height lifts the balloon above the
                // button. For example, a 48-pixel button gives -96, which puts the balloon's top
                // one button height above the button's top.
                starNowPopup!!.showAsDropDown(anchor, 0, -2 * anchor.height)
            }
        }
    }

    /**
     * First sound from a channel unlocks swiping and posts a fake drag once the pager has items.
     * On channel 33, while the first page shows, the first track is looked up. If it is not
     * starred and was not ballooned before, the balloon is scheduled 500 ms later on that page's
     * star button.
     */
    fun onEventMainThread(e: RadioFirstSound) {
        trackViewPager.setPreventScroll(false)
        uiRunnableHandler.post(object : Runnable {
            public override fun run() {
                if (trackViewPager != null &&
                        pagerAdapter != null &&
                        pagerAdapter!!.count > 0) {
                    trackViewPager.doFakeDrag()
                }
            }
        })
        if (33 == e.channelId && trackViewPager.getCurrentItem() == 0) {
            val trackId = pagerAdapter!!.getItem(0).id
            if (!TextUtils.isEmpty(trackId)) {
                val trackResolver = TrackResolver.i(getActivity())
                trackResolver.getTrackById(trackId, object : BaseResolver.AlbumListWithTotalCountResultHandler<Any?> {
                    public override fun onSuccess(result: Any?) {
                        val content = result as TrackContent?
                        if (isAdded && content != null && trackViewPager != null) {
                            if (!content.isStarred) {
                                val trackId = content.id
                                if (!TextUtils.isEmpty(trackId)) {
                                    val cachedTrackId = CacheUtil.getInstance().getCachedObject<String>("radio.star.on.demand.track.id")
                                    if (TextUtils.isEmpty(cachedTrackId) || trackId != cachedTrackId) {
                                        val currentView: RadioStreamView? = trackViewPager.getViewByPosition(0)
                                        if (currentView != null) {
                                            val starBtnView = currentView.getStarBtnView()
                                            if (starBtnView != null) {
                                                // Any earlier pending balloon is removed first, so
                                                // at most one is waiting.
                                                trackViewPager.removeCallbacks(starNowPopupRunnable)
                                                starNowPopupRunnable = StarNowPopupRunnable(starBtnView, trackId)
                                                trackViewPager.postDelayed(starNowPopupRunnable, 500)
                                            }
                                        }

                                    }
                                }
                            }

                        }
                    }

                    public override fun onError(e: Throwable) {}
                })
            }
        }
    }

    /**
     * Ignores events that are not for a radio context or arrive while the fragment is hidden. When
     * playback runs, the current playable is fetched to move the page, refresh titles and click
     * targets, and lock swiping during ads. Otherwise the screen closes, unless another context is
     * playing or swiping is locked.
     */
    fun onEventMainThread(e: PlayStateChangeEvent?) {
        if (e == null || e.playContext == null || e.playContext !is RadioPlayContext || !isVisible) {
            return
        }

        if (e.isPlaying()) {
            mRadioPlayContext = (e.playContext as RadioPlayContext?)

            then(PlayerServiceHelper.getCurrentPlayable(), object : CompleteCallable<IBeatPlayable<*>> {
                public override fun onComplete(playable: IBeatPlayable<*>?, e: Throwable?) {
                    var AdIsPlaying = false
                    if (e != null || playable == null) {
                        trackViewPager.setPreventScroll(false)
                    } else {
                        StringBuilder("play streamId --> ").append(playable.trackId)
                        if (playable is RadioStreamPlayable) {
                            val radioStream = playable as RadioStreamPlayable
                            playController!!.setVisibility(
                                    if (!isCurrentChannelId(150) && !channelDisplayAdWidget!!.isOpen) View.VISIBLE else View.INVISIBLE)
                            var repeatState = RepeatMode.NONE.code
                            try {
                                val ps = BeatApp.getInstance().playerServiceSync
                                repeatState = ps.repeat
                                if (mRadioPlayContext == null) {
                                    val playContext = ps.getPlayContext()
                                    if (playContext is RadioPlayContext) {
                                        mRadioPlayContext = playContext
                                    }
                                }
                            } catch (re: RemoteException) {
                                Log.e(RadioTrackFragment::class.java.simpleName, re.toString())
                                re.printStackTrace()
                            }

                            if (mRadioPlayContext != null) {
                                radioStreamPagerStabilizer(radioStream.radioStream)
                                if (radioStream.isAd) {
                                    // For an ad, the page goes to the index after the current one
                                    // when repeat is off, and to the current index otherwise. For
                                    // example, index 3 with repeat NONE shows page 4.
                                    trackViewPager.setCurrentItem(
                                            if (repeatState == RepeatMode.NONE.code)
                                                mRadioPlayContext!!.currentIndex.get() + 1
                                            else
                                                mRadioPlayContext!!.currentIndex.get(), false)
                                } else {
                                    val nextIndex = mRadioPlayContext!!.currentIndex.get()
                                    // While the adapter is fast skipping, the page is not moved
                                    // here.
                                    if (pagerAdapter != null && !pagerAdapter!!.isFastSkipping) {
                                        trackViewPager.setCurrentItem(nextIndex, false)
                                    }

                                    val s = mRadioPlayContext!!.currentStream
                                    if (s != null && trackTitleTextView != null && trackArtistTextView != null) {
                                        radioStreamPagerStabilizer(s)

                                        val isAd = s is RadioAdStreamCompat
                                        val streamClickListener = StreamClickListener(
                                                this@RadioTrackFragment,
                                                isAd,
                                                s)
                                        trackTitleTextView!!.setOnClickListener(streamClickListener)
                                        trackArtistTextView!!.setOnClickListener(streamClickListener)
                                    }
                                }
                            }
                            AdIsPlaying = radioStream.isAd
                        }

                        // Ads lock swiping and hide the progress bar. Any other playable unlocks
                        // swiping and may request an in-stream ad.
                        if (AdIsPlaying) {
                            trackViewPager.setPreventScroll(true)
                            pagerTrackProgressBar.stop()
                            pagerTrackProgressBar.visibility = View.INVISIBLE
                        } else {
                            trackViewPager.setPreventScroll(false)
                            requestInstreamAd(false)
                        }

                        if (backgroundUpdateCallback != null) {
                            backgroundUpdateCallback!!.onComplete(playable, null)
                        }

                    }
                }
            })
        } else if (mRadioPlayContext == null ||
                e.playContext.getContextId().equals(mRadioPlayContext!!.contextId) && !trackViewPager.preventScroll) {
            EnqueteHelper.getInstance().isRadioPaused = (true)

            goToChannelFragment()
        }
        // On channel 33 the star balloon closes as soon as playback runs.
        if (isCurrentChannelId(33) && starNowPopupRunnable != null &&
                starNowPopup != null) {
            if (e.isPlaying() && starNowPopup!!.isShowing()) {
                starNowPopup!!.dismiss()
            }
        }

        // Every event that passes the first check also re-runs the credit check, even after the
        // close above.
        checkNeedToShowChargeCreditDialog()
    }

    /**
     * Display ads need an initialized widget. The session policy counts as loaded from here on,
     * and the first showing is scheduled 3 seconds later until an ad has been shown.
     */
    fun enableDisplayAds() {
        if (channelDisplayAdWidget != null && channelDisplayAdWidget!!.isInitialized()) {
            sessionPolicyLoaded = true

            if (!channelDisplayAdShown && isAdded) {
                channelDisplayAdWidget!!.postDelayed(object : Runnable {
                    public override fun run() {
                        showChannelDisplayAd()
                    }
                }, 3000)
            }
        }
    }

    /**
     * Starts the credit chain: a session id, then the credit policy, then
     * RadioChannelCreditMenuCallback, which either enables display ads or opens the unlock dialog.
     */
    private fun checkNeedToShowChargeCreditDialog() {
        refreshRadioCreditMenu(mRadioChannelPlayParameters!!.radioChannelId, RadioChannelCreditMenuCallback(this))
    }

    private fun finishNowPlyingActivity() {
        if (activity != null && activity.showing) {
            activity.finish()
        }
    }

    fun onEventMainThread(e: PagerItemAddedAtEvent?) {
        if (e == null || !isVisible || mRadioPlayContext == null) {
            return
        }

        val position = e.position
        val stream = e.stream

        // Only a music stream added at the playing index changes the title and artist; other
        // positions and ads are ignored.
        if (position == mRadioPlayContext!!.currentIndex.get() && stream is RadioStream) {
            val rs = (stream as RadioStream?)
            trackTitleTextView!!.setText(rs!!.name)
            trackArtistTextView!!.setText(rs.artistName)
        }
    }

    fun onEventMainThread(e: TrackStarStatusEvent?) {
        if (e == null || e.track == null || e.track.id == null) {
            return
        }

        // The session id comes from the cache, then from the current parameters, then from
        // preferences. Feedback is sent only when one is found.
        var currentRadioSessionId = CacheUtil.getInstance().getCachedObject<String>("radio.session.id")
        if (TextUtils.isEmpty(currentRadioSessionId)) {
            if (::mRadioChannelPlayParameters.isInitialized) {
                currentRadioSessionId = mRadioChannelPlayParameters.radioSessionId
            }
            if (TextUtils.isEmpty(currentRadioSessionId)) {
                currentRadioSessionId = BeatPreference.getRadioSessionId()
            }
        }

        if (getActivity() != null && !TextUtils.isEmpty(currentRadioSessionId) &&
                isBeatStartGuideVisibleChannel()) {
            then(RadioService(BeatApp.getInstance()).sendStarFeedback(currentRadioSessionId!!),
                    object : CompleteCallback<Boolean>() {
                        // A true reply opens the star guide dialog for beat_start; an error hides
                        // the start guide instead.
                        public override fun onSuccess(result: Boolean?) {
                            if (isBeatStartGuideVisibleChannel() && !BeatPreference.isGlobalVersion() &&
                                    result != null && result) {
                                BeatStartStarGuideDialog.createDialog(getActivity() as BeatActivity, "beat_start")
                            }
                        }

                        public override fun onError(exception: Throwable) {
                            Log.e(RadioTrackFragment::class.java.simpleName, "Error on RadioService#sendStarFeedback()", exception)
                            makeBeatStartGuide(View.INVISIBLE)
                            super.onError(exception)
                        }
                    })
        }

        if (isBeatStartGuideVisibleChannel() && !BeatPreference.isGlobalVersion()) {
            if (isCurrentChannelId(150)) {
                makeBeatStartGuide(View.VISIBLE)
            } else if (e.track.isStarred) {
                makeBeatStartGuide(View.GONE)
                uiRunnableHandler.removeCallbacks(starGuideRunnable)
                uiRunnableHandler.postDelayed(starGuideRunnable, 8500)
                snsShareWidget.setTrackContent(e.track)
                snsShareWidget.removeCallbacks(snsShareWidget.hideRunnable)
                snsShareWidget.hideAnimator.cancel()
                snsShareWidget.showAnimator.start()
                snsShareWidget.postDelayed(snsShareWidget.hideRunnable, 8000)
            } else {
                uiRunnableHandler.removeCallbacks(starGuideRunnable)
                snsShareWidget.hide()

                makeBeatStartGuide(View.VISIBLE)
            }
        }
    }

    private val starGuideRunnable = object : Runnable {
        override fun run() {
            if (isBeatStartGuideVisibleChannel()) {
                makeBeatStartGuide(View.VISIBLE)
            }
        }
    }

    /**
     * A visible event requests a fresh in-stream ad after the event's delay and stops the progress
     * bar, but only while the screen is visible and in the foreground. Any other visibility hides
     * the widget.
     */
    fun onEventMainThread(e: InstreamDaWidgetVisibilityChangeEvent) {
        val delay = e.delay
        if (e.visibility == View.VISIBLE) {
            if (instreamDAWidget != null && isVisible && isForeground) {
                instreamDAWidget!!.postDelayed(object : Runnable {
                    public override fun run() {
                        requestInstreamAd(true)
                    }
                }, delay.toLong())

                if (pagerTrackProgressBar != null) {
                    pagerTrackProgressBar.stop()
                }
            }
        } else {
            instreamDAWidget!!.hide()
        }
    }

    /**
     * For the current channel, type 2 restarts it, which reruns the artist count check; other
     * types are ignored.
     */
    fun onEventMainThread(e: ChannelArtistsUpdatedEvent) {
        if (mRadioChannelPlayParameters!!.radioChannel != null
                && mRadioChannelPlayParameters!!.radioChannel.id == e.channelId) {
            when (e.type) {
                2 -> playChannel()
                else -> {
                }
            }
        }
    }

    private var starNowPopupRunnable: StarNowPopupRunnable? = null

    /**
     * Counts down a brand audio ad. While the player plays an ad and the fragment is added, it
     * shows the seconds left as (duration - position) / 1000 and runs itself again 950 ms later.
     * For example, 30000 and 12000 give 18. Below one second it shows the finish-soon text and
     * stops. The loop also ends when playback stops or the ad is over.
     */
    private var brandAudioRunnable: Runnable = object : Runnable {
        public override fun run() {
            BeatApp.getInstance().getPlayerService(object : BeatApp.PlayerServiceAdapter() {
                public override fun onConnectedExpress(ps: IBeatPlayerService?) {
                    if (ps!!.isPlaying() && !(trackBrandAudioRemainTextView == null ||
                            !isAdded)) {
                            val playable = ps.getCurrentPlayable()
                            if (playable is RadioStreamPlayable && playable.isAd) {
                                val rs = playable

                                // If the ad views were not set up yet, for example after re-entry,
                                // the artist row is hidden and the ad name and countdown area are
                                // shown here.
                                if (trackBrandAudioContainer.visibility != View.VISIBLE) {
                                    val stream = rs.radioStream

                                    if (stream is RadioAdStreamCompat) {
                                        val ad = stream as RadioAdStreamCompat?

                                        trackArtistContainer.visibility = (View.INVISIBLE)

                                        trackTitleTextView!!.text = ad!!.name

                                        trackBrandAudioContainer.visibility = (View.VISIBLE)
                                        pagerTrackProgressBar.visibility = (View.INVISIBLE)
                                    }
                                }

                                val duration = rs.duration
                                val position = ps.position
                                val remain = ((duration - position) / 1000).toFloat()
                                trackBrandAudioRemainTextView!!.visibility = (View.VISIBLE)
                                if (remain < 1.0) {
                                    trackBrandAudioRemainTextView!!.text = getString(R.string.brand_audio_finish_soon)
                                } else {
                                    val finish = String.format(getString(R.string.brand_audio_finish_n_secs), remain.toInt())
                                    trackBrandAudioRemainTextView!!.text = Html.fromHtml(finish)
                                    uiRunnableHandler.postDelayed(brandAudioRunnable, 950)
                                }
                            }
                        }
                    }
                })
            }
    }

    /**
     * Type 0 locks swiping, type 1 unlocks it, and other types change nothing.
     */
    fun onEventMainThread(e: VideoAdEvent) {
        if (trackViewPager != null) {
            if (e.type == 0) {
                trackViewPager.setPreventScroll(true)
            } else if (e.type == 1) {
                trackViewPager.setPreventScroll(false)
            }
        }
    }

    fun onEventMainThread(e: TrackDislikeEvent) {
        TrackDislikeResultDialog.show(getActivity(), e.type)
    }

    fun onEventMainThread(e: NextPodCastEpisodeEvent) {
        setForceEpisode(e.episode)
    }

    /**
     * Scheduled by ChannelDisplayOpenEvent and removed in onPause.
     */
    private var channelDisplayAdOpenRunnable = object : Runnable {
        public override fun run() {
            if (isAdded && channelDisplayAdWidget != null) {
                channelDisplayAdWidget!!.open(false, false)
            }
        }
    }

    fun onEventMainThread(e: ChannelDisplayOpenEvent) {
        if (isAdded && channelDisplayAdWidget != null && uiRunnableHandler != null) {
            uiRunnableHandler.postDelayed(channelDisplayAdOpenRunnable, e.delay.toLong())
        }
    }

    /**
     * Handed to UnlockFullListeningDialog. Each charge request first records in extendCredit
     * whether credits were left, which later picks the wording of the credit balloon.
     */
    var creditChargeCallback: UnlockFullListeningDialog.CreditChargeCallback = object : UnlockFullListeningDialog.CreditChargeCallback {
        override fun requestPlayRadioWithAd() {
            val policy = BeatApp.getCurrentRadioCreditPolicy()
            extendCredit = policy != null && policy.credits > 0.0
            if (mRadioPlayContext != null && mRadioSessionId != null && ::mRadioChannelPlayParameters.isInitialized) {
                val playerService = BeatApp.getInstance().getPlayerServiceSync()

                try {
                    var playContext: RadioPlayContext? = null
                    if (playerService.getPlayContext() is RadioPlayContext) {
                        playContext = playerService.getPlayContext() as RadioPlayContext
                    }

                    if (playContext != null) {
                        // The ad placement is set on the player's radio context before skipping,
                        // so the next item is played with that placement.
                        playContext.radioAdPlacement = "radio_entrance"
                        try {
                            playerService.nextAnyway()
                        } catch (re: RemoteException) {
                            re.printStackTrace()
                        }

                    }
                } catch (re: RemoteException) {
                    re.printStackTrace()
                }

            }
        }

        override fun requestPlayRadioByConsumeHeart(quantity: Int) {
            val policy = BeatApp.getCurrentRadioCreditPolicy()
            extendCredit = (policy != null && policy.credits > 0.0)
            if (mRadioPlayContext != null && mRadioSessionId != null &&
                    ::mRadioChannelPlayParameters.isInitialized) {

                BeatApp.getInstance().then(mRadioService!!.chargeRadioCredit(
                        quantity, mRadioSessionId),
                        ChargeRadioCreditCallback(this@RadioTrackFragment, quantity))
            }
            // Display ads are enabled right after the charge request, without waiting for its
            // result.
            enableDisplayAds()
        }

        override fun showChargeCreditDialogAgain() {
            checkNeedToShowChargeCreditDialog()
        }

        // Closes the screen when there is no player service or no radio context. A preview is
        // stopped and cleared before closing. A radio context that is not a preview keeps the
        // screen open. A remote error also closes it.
        override fun cancelChargeCredit() {
            val ps = BeatApp.getInstance().getPlayerServiceSync()
            if (ps == null) {
                finishNowPlyingActivity()
                return
            }

            val playContext: IBeatPlayContext<*>?
            try {
                playContext = ps.getPlayContext()
                if (playContext !is RadioPlayContext) {
                    finishNowPlyingActivity()
                    return
                } else {
                    if (ps.isPreviewMode()) {
                        // force stopping
                        ps.stopForce()
                        ps.clearPlayContext()
                    } else {
                        return
                    }
                }

            } catch (re: RemoteException) {
                re.printStackTrace()
            }

            finishNowPlyingActivity()
        }

        override fun noticeExceedMaxChargeableCredit(maxSeconds: Int) {
            // TimeUtil.getUnitConversedTime turns maxSeconds into the text placed in
            // try_charge_later.
            val unitConversedTime = TimeUtil.getUnitConversedTime(1000, 60000, maxSeconds)
            val message = activity.getString(R.string.try_charge_later, unitConversedTime)

            BeatAlertDialog.Builder(activity)
                    .setTitle(R.string.exceed_max_chargeable_credit)
                    .setMessage(message)
                    .setNegativeButton(R.string.confirm, DismissClickListener(this@RadioTrackFragment))
                    .show()
        }
    }

    /**
     * Handler() binds to the looper of the thread that constructs the fragment. The posted
     * runnables change views.
     */
    internal var uiRunnableHandler = Handler()

    fun onEventMainThread(e: CreditPolicyUpdateEvent?) {
        if (e == null || playController == null ||
                BeatPreference.isGlobalVersion() || !usingCredit) {
            return
        }

        playController!!.updateRadioCredit(e.credit)

        // Below or at 300 credits the charge hint shows once for 3 seconds. For example, a first
        // update with 250 shows it, and later updates do not until a ShowCreditInfoBalloon resets
        // the flag.
        if (!adviceChargeCreditPopupShown && e.credit <= 300.0 &&
                !adviceChargeCreditPopupShown && txtCreditInfo != null &&
                !BeatPreference.isGlobalVersion()) {
            txtCreditInfo!!.setText(R.string.click_button_to_charge_credit)
            txtCreditInfo!!.setVisibility(View.VISIBLE)
            txtCreditInfo!!.postDelayed(HideCreditInfoDelayedRunnable(this), 3000)
            adviceChargeCreditPopupShown = true
        }
    }

    fun onEventMainThread(e: ShowCreditInfoBalloon?) {
        if (e == null || txtCreditInfo == null) {
            return
        }

        val isByAd = e.isEarnedByAd
        val quantity = e.getQuantity()

        // Shows the balloon only while the credit menu is visible, outside the global build. The
        // flag below is reset either way.
        if (txtCreditInfo != null && playController!!.radioCreditMenuWrapper.visibility == View.VISIBLE &&
                !BeatPreference.isGlobalVersion()) {
            var txtCharge: String
            if (isByAd) {
                txtCharge = getString(
                        if (extendCredit) R.string.play_radio_session_by_ad_extended else R.string.play_radio_session_by_ad,
                        quantity)
                txtCreditInfo!!.setText(Html.fromHtml(txtCharge))
            } else {
                // For hearts, the text uses quantity * 5 and a time. For example, 4 hearts give 20
                // and time2String(2, 3600000), while 1 heart gives 5 and time2String(30, 60000).
                val time = if (quantity > 1) TimeUtil.time2String(quantity / 2, 3600000)
                else TimeUtil.time2String(30, 60000)
                txtCharge = getString(
                        if (extendCredit) R.string.play_radio_session_by_heart_extended else R.string.play_radio_session_by_heart,
                        quantity * 5, time)
                txtCreditInfo!!.setText(Html.fromHtml(txtCharge))
            }
            extendCredit = false
            txtCreditInfo!!.setVisibility(View.VISIBLE)

            txtCreditInfo!!.postDelayed(HideCreditInfoRunnable(this), 3000)
        }
        adviceChargeCreditPopupShown = false
    }

    fun onEventMainThread(e: RequestPlayEvent?) {
        if (e != null && e.playContext is RadioPlayContext) {
            if (sessionPolicyLoaded) {
                enableDisplayAds()
            }
        }
    }

    /**
     * isForeground is shared by all instances. onResume and onPause set it, and the in-stream ad
     * event checks it.
     */
    companion object {

        /**
         * Reloads the channel with the changed slot or episode.
         */
        @JvmStatic
        fun refreshRadioChannel(fragment: RadioTrackFragment, slotOrEpisodeUpdate: Boolean) {
            fragment.updateTrackPlayViews(slotOrEpisodeUpdate)
        }

        @JvmField var isForeground = false
    }
}

/**
 * Updates the comment balloon with the loaded comment count and shows the channel action button.
 */
internal class CommentsCountCallback(
    private val fragment: RadioTrackFragment,
    private val radioChannel: RadioChannel
) : CompleteCallback<Any?>() {
    override fun onSuccess(result: Any?) {
        // Any non-null count, 0 included, stores the count on the channel and adds the balloon.
        // The action button is added here because updateChannelToolbar leaves it out on channels
        // with comments.
        val count = result as Int?
        if (count != null) {
            fragment.mRadioChannelPlayParameters.radioChannel.setCommentsCount(count)
            fragment.toolbar.setReplyBalloon(TextUtil.abbrNumStr(count), CommentsButtonClickListener(fragment))
            fragment.toolbar.setInfoButton(R.drawable.icon_mix_more, ChannelActionClickListener())
        }
    }

    private inner class ChannelActionClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            ChannelActionSheet.show(fragment.activity, radioChannel, fragment.mRadioChannels)
        }
    }
}

/**
 * Handler for getting Channel Mix
 */
internal class ChannelMixHandler(
    private val fragment: RadioTrackFragment,
    private val radioChannel: RadioChannel
) : BaseResolver.AlbumListWithTotalCountResultHandler<Any?> {
    override fun onSuccess(content: Any?) {
        val mixContent = content as MixContent?
        if (fragment.toolbar == null) {
            return
        }

        if (mixContent == null) {
            fragment.toolbar.setTitle(java.lang.String.valueOf(radioChannel.getName()))
        } else {
            val createdBy = mixContent.getCreatedBy()
            val resultHandler = MixOwnerHandler(mixContent, createdBy)
            val currentUser = UserResolver.i(fragment.activity).getCurrentUser()
            // The fragment's own mix, or one without an owner or current user, looks in the user's
            // own mixes; anyone else's looks in that owner's booth mixes. Either list goes to
            // MixOwnerHandler, which then calls showMixes.
            if (currentUser == null || createdBy == null || createdBy.equals(currentUser.getUserId())) {
                MixResolver.i(fragment.activity).getMyMixes(true, true, resultHandler)
            } else {
                MixResolver.i(fragment.activity).getBoothMixes(createdBy, resultHandler)
            }
        }
    }

    override fun onError(error: Throwable?) {
        if (fragment.toolbar != null) {
            fragment.toolbar.setTitle(java.lang.String.valueOf(radioChannel.getName()))
        }
    }

    private inner class MixOwnerHandler(
        private val mixResult: MixContent,
        private val owner: String?
    ) : BaseResolver.AlbumListWithTotalCountResultHandler<Any?> {
        override fun onSuccess(content: Any?) {
            @Suppress("UNCHECKED_CAST")
            val mixResultList = content as List<MixContent>?
            if (fragment.toolbar == null) {
                return
            }

            if (mixResultList == null) {
                fragment.toolbar.setTitle(java.lang.String.valueOf(mixResult.getName()))
            } else {
                fragment.showMixes(owner, mixResult, mixResultList)
            }
        }

        override fun onError(error: Throwable?) {
            if (fragment.toolbar != null) {
                fragment.toolbar.setTitle(java.lang.String.valueOf(mixResult.getName()))
            }
        }
    }
}

/**
 * Handler for getting Artist Title
 */
internal class ArtistTitleHandler(
    private val fragment: RadioTrackFragment,
    private val radioChannel: RadioChannel
) : BaseResolver.AlbumListWithTotalCountResultHandler<Any?> {
    override fun onSuccess(content: Any?) {
        val artistContent = content as ArtistContent?
        if (fragment.toolbar == null) {
            return
        }

        // Without artist content the channel name stays as the title.
        if (artistContent == null) {
            fragment.toolbar.setTitle(java.lang.String.valueOf(radioChannel.getName()))
        } else {
            fragment.toolbar.setTitle(artistContent.getName())
        }
    }

    override fun onError(error: Throwable?) {
        if (fragment.toolbar == null) {
            return
        }
        fragment.toolbar.setTitle(java.lang.String.valueOf(radioChannel.getName()))
    }
}

/**
 * Opens the page of the artist behind an instant artist channel.
 */
internal class ArtistInfoClickListener(
    private val fragment: RadioTrackFragment,
    private val artistId: String
) : View.OnClickListener {
    override fun onClick(v: View) {
        ArtistInfoActivity.start(fragment.activity, artistId)
    }
}

/**
 * Handler for getting the mix owner; shows the owner's name and links to the mix info.
 */
internal class UserMixesHandler(
    private val fragment: RadioTrackFragment,
    private val mixResult: MixContent,
    private val mixResultList: List<MixContent>
) : BaseResolver.AlbumListWithTotalCountResultHandler<Any?> {
    override fun onSuccess(content: Any?) {
        val user = content as UserContent?
        if (fragment.toolbar == null || !fragment.isAdded()) {
            return
        }

        if (user != null) {
            // offset is the index of the playing mix in the list, matched by id, and 0 if none
            // matches. For example, ids a, b and c with b playing give 1. Both the title and the
            // info button open MixInfoActivity at that index.
            var offset = 0
            for (mix in mixResultList) {
                if (mix.getId().equals(mixResult.getId())) {
                    offset = mixResultList.indexOf(mix)
                    break
                }
            }
            fragment.toolbar.setWrapperTitle(fragment.getString(R.string.now_playing_mix, user.getName()),
                java.lang.String.valueOf(mixResult.getName()), WrapperTitleClickListener(offset))
            fragment.toolbar.setInfoButton(R.drawable.btn_track_info, InfoButtonClickListener(offset))
        } else {
            fragment.toolbar.setTitle(java.lang.String.valueOf(mixResult.getName()))
        }
    }

    override fun onError(error: Throwable?) {
        if (fragment.toolbar != null) {
            fragment.toolbar.setTitle(java.lang.String.valueOf(mixResult.getName()))
        }
    }

    private inner class WrapperTitleClickListener(private val offset: Int) : View.OnClickListener {
        override fun onClick(v: View) {
            MixInfoActivity.start(fragment.activity, mixResultList, offset)
        }
    }

    private inner class InfoButtonClickListener(private val offset: Int) : View.OnClickListener {
        override fun onClick(v: View) {
            MixInfoActivity.start(fragment.activity, mixResultList, offset)
        }
    }
}

/**
 * Opens the channel comments dialog and dims the background while it is shown.
 */
internal class CommentsButtonClickListener(
    private val fragment: RadioTrackFragment
) : View.OnClickListener {
    override fun onClick(v: View) {
        val activity = fragment.getActivity()
        val radioChannel = fragment.mRadioChannelPlayParameters.radioChannel
        // The dialog is told whether a show channel video is playing.
        ChannelCommentsFragment.showDialog(activity, radioChannel, ShowChannelVideoContainer.isPlaying(),
            CommentDialogListener())
    }

    private inner class CommentDialogListener : ChannelCommentsFragment.OnCommentDialogListener {
        override fun onOpen() {
            fragment.dimViews(0.05f)
            GAHelper.getInstance()
                .sendScreenView(fragment.gaState.peekTransition(GAValue.STATE.CHAT))
        }

        override fun onDismiss() {
            fragment.dimViews(1.0f)
        }

        /**
         * Each written comment sends a social analytics event from the current CHAT step.
         */
        override fun onWrite() {
            if (fragment.mRadioChannelPlayParameters.radioChannel != null) {
                GAHelper.getInstance()
                    .sendEvent(fragment.gaState.peekTransition(GAValue.STATE.CHAT),
                        GAValue.EVENT_CATEGORY.SOCIAL, "comment",
                        fragment.gaState.peekTransition(GAValue.STATE.TERMINAL),
                        GAHelper.NO_EVENT_VALUE, 0)
            }
        }
    }
}

internal class CurrentPlayableCallable(
    private val fragment: RadioTrackFragment
) : CompleteCallable<Any?> {
    /**
     * Only a radio stream playable returned without error moves the title and pager.
     */
    override fun onComplete(result: Any?, error: Throwable?) {
        val playable = result as IBeatPlayable<*>?
        if (playable != null && error == null && playable is RadioStreamPlayable) {
            fragment.updateRadioStreamPlayable(playable)
        }
    }
}

/**
 * Receives the number of artists added; the artist channel is playable from five artists on.
 */
internal class ArtistCountCallback(
    private val fragment: RadioTrackFragment
) : CompleteCallback<Any?>() {
    override fun onSuccess(result: Any?) {
        val count = result as Int?
        if (count != null && count >= 5) {
            fragment.playController.setVisibility(View.VISIBLE)
            fragment.mRadioChannelPlayParameters.radioChannel.setIsPlayable(true)
            fragment.pagerTrackProgressBar.setVisibility(View.VISIBLE)
            fragment.trackArtistContainer.setVisibility(View.VISIBLE)
            fragment.blankContainer.setVisibility(View.INVISIBLE)
            fragment.blankChannelInfo.setVisibility(View.INVISIBLE)
            fragment.nArtistAddedTextView.setVisibility(View.INVISIBLE)
            fragment.applyChannelPlayParameters(fragment.mRadioChannelPlayParameters)
        } else if (fragment.isAdded()) {
            try {
                BeatApp.getInstance().getPlayerServiceSync().stop()
                BeatApp.getInstance().getPlayerServiceSync().clearPlayContext()
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
            fragment.mRadioChannelPlayParameters.radioChannel.setIsPlayable(false)
            fragment.playController.setVisibility(View.INVISIBLE)
            fragment.pagerTrackProgressBar.setVisibility(View.INVISIBLE)
            fragment.trackArtistContainer.setVisibility(View.INVISIBLE)
            fragment.blankChannelInfo.setVisibility(View.VISIBLE)
            fragment.nArtistAddedTextView.setVisibility(View.VISIBLE)
            fragment.blankContainer.setVisibility(View.VISIBLE)
            fragment.blankImageView.setImageResource(R.drawable.icon_artist)
            fragment.blankImageBtn.setText(fragment.getString(R.string.add_artist))
            fragment.blankImageBtn.setOnClickListener(AddArtistClickListener())
            val artistCount = count ?: 0
            val guides = fragment.getResources().getStringArray(R.array.artist_channel_guide_more)
            // The guide line follows the count: 0 or less uses the first entry, 1 the second, and
            // 2 to 4 the third, each formatted with the count. A null count counts as 0.
            val guide = if (artistCount <= 0) guides[0] else if (artistCount == 1) guides[1] else guides[2]
            fragment.nArtistAddedTextView.setText(String.format(guide, artistCount))
            // Swiping unlocks here because playChannel locked it and no first sound will follow.
            fragment.trackViewPager.setPreventScroll(false)
        }
    }

    private inner class AddArtistClickListener : View.OnClickListener {
        override fun onClick(view: View) {
            fragment.showAddArtist()
        }
    }
}

/**
 * Receives the number of stars; without any the star channel shows a landing button instead.
 */
internal class StarCountCallback(
    private val fragment: RadioTrackFragment
) : CompleteCallback<Any?>() {
    override fun onSuccess(result: Any?) {
        val count = result as Int?
        if (count != null && count > 0) {
            fragment.mRadioChannelPlayParameters.radioChannel.setIsPlayable(true)
            fragment.playController.setVisibility(View.VISIBLE)
            fragment.pagerTrackProgressBar.setVisibility(View.VISIBLE)
            fragment.blankContainer.setVisibility(View.INVISIBLE)
            fragment.blankChannelInfo.setVisibility(View.INVISIBLE)
            fragment.applyChannelPlayParameters(fragment.mRadioChannelPlayParameters)
        } else {
            fragment.mRadioChannelPlayParameters.radioChannel.setIsPlayable(false)
            fragment.playController.setVisibility(View.INVISIBLE)
            fragment.pagerTrackProgressBar.setVisibility(View.INVISIBLE)
            fragment.blankContainer.setVisibility(View.VISIBLE)
            fragment.blankImageBtn.setText(fragment.getString(R.string.find_music))
            fragment.blankImageView.setImageResource(R.drawable.img_star_g)
            fragment.blankImageBtn.setOnClickListener(FindMusicClickListener())
            fragment.blankChannelInfo.setVisibility(View.VISIBLE)
            fragment.blankChannelInfo.setText(fragment.getString(R.string.star_channel_guide_info))
        }
    }

    private inner class FindMusicClickListener : View.OnClickListener {
        override fun onClick(view: View) {
            CPCHelper.launchCpcLanding(fragment.getActivity(), "bpc://landing?type=play_radio&channel_id=150", null)
        }
    }
}

/**
 * Receives the loaded channel, fills the pager with its prefetched streams and requests playback.
 */
internal class RadioChannelLoadCallback(
    private val fragment: RadioTrackFragment,
    private val radioChannelPlayParameters: RadioChannelPlayParameters,
    private val isPodCast: Boolean
) : CompleteCallback<RadioChannel>() {
    override fun onSuccess(result: RadioChannel?) {
        val channel = result
        if (channel != null) {
            // The loaded channel replaces the one in the parameters and the play context, and
            // takes the owner as its curator. The pager is emptied and refilled with the
            // prefetched streams, if there are any.
            channel.setCuratedBy(radioChannelPlayParameters.owner)
            fragment.mRadioChannelPlayParameters.setRadioChannel(channel)
            fragment.initChannelToolbar(channel)
            fragment.mRadioPlayContext!!.radioChannel = channel
            fragment.pagerAdapter.clear()
            val prefetchStreams: List<RadioStream>? = channel.getPrefetchStreams()
            if (prefetchStreams != null && prefetchStreams.size > 0) {
                channel.setEpisode(radioChannelPlayParameters.episode)
                fragment.pagerAdapter.addAll(prefetchStreams, channel, true)
            }
            BeatApp.getInstance().selectedRadioChannelId = channel.getId()
            // A visual ad from the parameters plays instead of the request to play, and it is
            // cleared so it plays only once.
            if (radioChannelPlayParameters.ad != null) {
                fragment.mRadioPlayContext!!.playVisualAd(radioChannelPlayParameters.ad)
                fragment.mRadioChannelPlayParameters.ad = null
            } else {
                if (isPodCast) {
                    val shouldPlayPodCastStream: Pair<*, *> = BeatPreference.getShouldPlayPodCastStream(channel.getId())
                    // A podcast starts one before its stored position. For example, 3 gives index
                    // 2, and the 0 stored for a forced episode gives -1.
                    fragment.mRadioPlayContext!!.setCurrentIndex((shouldPlayPodCastStream.first as Int) - 1)
                }
                EventBus.getDefault().post(Events.RequestPlayEvent(fragment.mRadioPlayContext!!))
            }
            // The requested track and force flag are cleared, so they apply to this load only.
            fragment.mRadioChannelPlayParameters.trackId = ""
            fragment.mRadioChannelPlayParameters.forceTrack = false
            BeatApp.getInstance()
                .then(LogService(BeatApp.getInstance())
                    .logEvent("radio", "play_channel", java.lang.String.valueOf(channel.getId()), null, false), null)
        }
    }
}

internal class RemainedHeartsCallable(
    private val fragment: RadioTrackFragment,
    private val callable: CompleteCallable<in Int>?
) : CompleteCallable<Any?> {
    /**
     * The hearts count is the second value of the pair, and 0 when there is none. The controller
     * shows it only when it has a credit menu wrapper, and callable receives it either way.
     */
    override fun onComplete(result: Any?, error: Throwable?) {
        val remainedHearts = result as Pair<*, *>?
        val heartsCount = if (remainedHearts != null) remainedHearts.second as Int else 0
        val controller: TrackPlayController = fragment.playController
        if (controller.radioCreditMenuWrapper != null) {
            controller.txtRemainedHearts.setText(heartsCount.toString())
        }
        if (callable != null) {
            callable.onComplete(heartsCount, null)
        }
    }
}

internal class HideCreditInfoDelayedRunnable(
    private val fragment: RadioTrackFragment
) : Runnable {
    /**
     * Posted 3 seconds after the low-credit hint appears.
     */
    override fun run() {
        if (fragment.txtCreditInfo != null) {
            fragment.txtCreditInfo.setVisibility(View.GONE)
        }
    }
}

internal class HideCreditInfoRunnable(
    private val fragment: RadioTrackFragment
) : Runnable {
    /**
     * Posted 3 seconds after the credit balloon appears.
     */
    override fun run() {
        if (fragment.txtCreditInfo != null) {
            fragment.txtCreditInfo.setVisibility(View.GONE)
        }
    }
}

/**
 * Turns a user's swipe into a skip through RadioHandler: forward to the next stream, back to the
 * previous one. Pages moved by code (setCurrentItem, fake drags) leave the player alone.
 */
internal class PageChangeListener(private val fragment: RadioTrackFragment) : ViewPager.SimpleOnPageChangeListener() {
    private val radioHandler = RadioTrackFragment.RadioHandler(fragment.trackViewPager)
    private var isTouched = false

    override fun onPageSelected(position: Int) {
        val adapter = fragment.pagerAdapter
        // Direction is measured against the last selected page, and pages moved by code update
        // lastPosition too. For example, lastPosition 2 and position 3 give forward, sent as what
        // 5 with arg1 3; position 1 would send what 4.
        val forward = position > adapter.lastPosition
        adapter.lastPosition = position
        if (isTouched) {
            isTouched = false
            // Swiping stays locked until the player has followed.
            fragment.trackViewPager.setPreventScroll(true)
            radioHandler.sendMessage(Message.obtain(radioHandler, if (forward) 5 else 4, position, 0))
        }
    }

    override fun onPageScrollStateChanged(state: Int) {
        // Only real drags count as a touch; the fake drag started on first sound does not.
        // Returning to idle clears the flag, so a swipe that settles on the same page sends
        // nothing.
        if (state == ViewPager.SCROLL_STATE_DRAGGING && !fragment.trackViewPager.isFakeDragging()) {
            isTouched = true
        } else if (state == ViewPager.SCROLL_STATE_IDLE) {
            isTouched = false
        }
    }
}

internal class CreditInfoClickListener(private val fragment: RadioTrackFragment) : View.OnClickListener {
    /**
     * A tap on the balloon hides it before its timer does.
     */
    override fun onClick(v: View) {
        fragment.txtCreditInfo.setVisibility(View.GONE)
    }
}

/**
 * A touch outside the star balloon closes it.
 */
internal class PopupTouchInterceptor(private val fragment: RadioTrackFragment) : View.OnTouchListener {
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
            fragment.starNowPopup?.dismiss()
            return true
        }
        return false
    }
}

/**
 * The title and artist of an ad open its landing; those of a track open the track's page.
 */
internal class StreamClickListener(
    private val fragment: RadioTrackFragment,
    private val isAd: Boolean,
    private val stream: AbstractStream
) : View.OnClickListener {
    override fun onClick(v: View) {
        if (isAd) {
            CPCHelper.launchCpcLanding(v.getContext(), (stream as RadioAdStreamCompat).getLandingUrl(), null)
        } else if (stream is RadioStream && !stream.isCaptionStream()) {
            TrackInfoActivity.start(v.getContext(), stream.getTrackId())
        }
    }
}

/**
 * Opens the page of the track that plays now.
 */
internal class RadioTrackClickListener(private val fragment: RadioTrackFragment) : View.OnClickListener {
    override fun onClick(v: View) {
        // The stream is read at click time, so the click follows whatever plays now.
        val stream = fragment.mRadioPlayContext?.currentStream
        if (stream != null) {
            StreamClickListener(fragment, stream is RadioAdStreamCompat, stream).onClick(v)
        }
    }
}

/**
 * Takes the radio play context from the player service.
 */
internal class PlayerServiceCallback(private val fragment: RadioTrackFragment) : BeatApp.PlayerServiceAdapter() {
    override fun onConnectedExpress(ps: IBeatPlayerService?) {
        // Keeps the fragment's context unchanged unless the service plays a radio context.
        val playContext = ps?.getPlayContext()
        if (playContext is RadioPlayContext) {
            fragment.mRadioPlayContext = playContext
        }
    }
}

/**
 * Shows the in-stream ad that came back, and lets the next request through either way.
 */
internal class InstreamAdCallback(
    private val fragment: RadioTrackFragment,
    private val refresh: Boolean
) : CompleteCallback<RadioAd>() {
    override fun onSuccess(ad: RadioAd?) {
        // The loading flag is cleared first, so the next request may run even if this ad cannot be
        // shown.
        fragment.isInstreamDALoading = false
        if (ad != null && fragment.isAdded() && fragment.instreamDAWidget != null) {
            fragment.instreamDAWidget!!.show(ad, refresh, null, null)
        }
    }

    override fun onError(tr: Throwable) {
        fragment.isInstreamDALoading = false
    }
}

/**
 * Puts the channel display ad that came back into the widget, which saves it for the channel.
 */
internal class DisplayAdRequestCallback(
    private val fragment: RadioTrackFragment,
    private val channelId: Int
) : CompleteCallback<RadioAd>() {
    override fun onSuccess(ad: RadioAd?) {
        val widget = fragment.channelDisplayAdWidget
        if (ad == null || widget == null || !fragment.isAdded()) {
            return
        }
        // Marking the ad shown stops enableDisplayAds from scheduling further showings.
        fragment.channelDisplayAdShown = true
        widget.isEnable = true
        widget.setAd(ad, channelId)
        widget.setVisibility(View.VISIBLE)
    }
}

/**
 * With credit left the session plays and its display ads may load; without, the unlock dialog
 * offers the ways to charge.
 */
internal class RadioChannelCreditMenuCallback(private val fragment: RadioTrackFragment) : CompleteCallable<RadioSessionPolicy> {
    override fun onComplete(policy: RadioSessionPolicy?, error: Throwable?) {
        if (policy == null || !fragment.isAdded()) {
            return
        }
        // Credits above zero that have not expired let the session play with display ads. Anything
        // else loads the hearts and offers the unlock dialog, with credits cut to a whole number.
        // For example, an expired 12.7 is shown as 12.
        if (policy.getCredits() > 0.0 && !policy.isCreditExpired()) {
            fragment.enableDisplayAds()
        } else {
            fragment.loadUserInfo(CompleteCallable<Int> { hearts, _ ->
                val activity = fragment.getActivity()
                if (fragment.isAdded() && activity is BeatActivity) {
                    UnlockFullListeningDialog.show(activity, policy, hearts ?: 0, policy.getCredits().toInt(), false,
                            fragment.creditChargeCallback)
                }
            })
        }
    }
}

/**
 * After a charge with hearts the player hears of the new credit, the balloon tells the user and
 * the credit menu and hearts are read again.
 */
internal class ChargeRadioCreditCallback(
    private val fragment: RadioTrackFragment,
    private val quantity: Int
) : CompleteCallback<Boolean>() {
    override fun onSuccess(charged: Boolean?) {
        // A reply other than true changes nothing.
        if (charged != true) {
            return
        }
        fragment.notifyRadioSessionCreditCharged()
        EventBus.getDefault().post(Events.ShowCreditInfoBalloon(false, quantity))
        fragment.loadUserInfo(null)
        fragment.refreshRadioCreditMenu(fragment.mRadioChannelPlayParameters.radioChannelId, null)
    }

    override fun onError(tr: Throwable) {
        BeatToastDialog.showError(BeatApp.getInstance().getString(R.string.toast_server_error))
    }
}

/**
 * Shows the cover of the playing item as the channel background.
 */
internal class BackgroundPlayableCallback(private val fragment: RadioTrackFragment) : CompleteCallback<IBeatPlayable<*>>() {
    override fun onSuccess(playable: IBeatPlayable<*>?) {
        // The playing item's cover, sized to the display, becomes the single background image.
        if (playable != null && fragment.isAdded()) {
            fragment.updateChannelBackgroundImage(ImageHelper.getAlbumCoverUrlBySize(playable.getCoverUrl(),
                    ScreenUtil.getDisplaySize().x, ScreenUtil.getDisplaySize().y))
        }
    }
}

/**
 * Resolves "no episode chosen" (a negative number) to the first episode listed for the channel.
 */
internal class EpisodesCallback(
    private val fragment: RadioTrackFragment,
    private val episode: Int
) : CompleteCallback<List<RadioEpisode>>() {
    override fun onSuccess(episodes: List<RadioEpisode>?) {
        // A negative episode means none was chosen, so it becomes the number of the first listed
        // episode. For example, -1 with episodes numbered 7 and 6 gives 7.
        if (episode < 0 && episodes != null && episodes.size > 0 && fragment.isAdded()) {
            fragment.mRadioChannelPlayParameters.episode = episodes[0].no
        }
    }
}
