/*
 * Shows the detail page for one track, given the "track_id" intent extra. The track is looked up
 * first, and its success callback then starts separate loads for the album, artists, stargazers,
 * reviews and a display ad; each load fills its own section when its callback returns. A progress
 * dialog stays up until the background cover image finishes, fails or is cancelled, and only then
 * is the scroll view made visible. Scrolling sets the toolbar's background alpha and posts
 * HomeScrollEvent and HomeScrollIdleEvent. Star and purchase events reload the stargazers or
 * remove the toolbar buy button.
 */
package com.valrelor.beat.activities.musicinfo

import com.valrelor.beat.utils.register
import com.valrelor.beat.utils.unregister
import com.valrelor.beat.utils.px
import com.valrelor.beat.utils.color
import com.valrelor.beat.utils.string
import com.valrelor.beat.utils.dimen
import com.valrelor.beat.utils.buyTrack

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.util.Pair
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.valrelor.beat.BeatApp
import com.valrelor.beat.Events.HomeScrollEvent
import com.valrelor.beat.Events.HomeScrollIdleEvent
import com.valrelor.beat.Events.TrackBuyEvent
import com.valrelor.beat.Events.TrackStarStatusEvent
import com.valrelor.beat.R
import com.valrelor.beat.activities.BeatActivity
import com.valrelor.beat.activities.ReviewViewActivity
import com.valrelor.beat.activities.paging.ReviewPagingActivity
import com.valrelor.beat.activities.paging.UserPagingActivity
import com.valrelor.beat.api.model.RadioAd
import com.valrelor.beat.api.services.RadioService
import com.valrelor.beat.concurrent.CompleteCallable
import com.valrelor.beat.helpers.AdvertisingHelper
import com.valrelor.beat.helpers.ImageHelper
import com.valrelor.beat.helpers.ga.GAHelper
import com.valrelor.beat.helpers.ga.GAStateMachine
import com.valrelor.beat.helpers.ga.GAValue
import com.valrelor.beat.preference.BeatPreference
import com.valrelor.beat.provider.contents.AlbumContent
import com.valrelor.beat.provider.contents.ArtistContent
import com.valrelor.beat.provider.contents.ReviewContent
import com.valrelor.beat.provider.contents.TrackContent
import com.valrelor.beat.provider.contents.UserContent
import com.valrelor.beat.provider.resolvers.AlbumResolver
import com.valrelor.beat.provider.resolvers.ArtistResolver
import com.valrelor.beat.provider.resolvers.BaseResolver
import com.valrelor.beat.provider.resolvers.ReviewResolver
import com.valrelor.beat.provider.resolvers.TrackResolver
import com.valrelor.beat.provider.resolvers.UserResolver
import com.valrelor.beat.services.BeatPlaybackService
import com.valrelor.beat.utils.TextUtil
import com.valrelor.beat.widgets.BeatProgressDialog
import com.valrelor.beat.widgets.ProfileImageView
import com.valrelor.beat.widgets.ReviewDialogFragment
import com.valrelor.beat.widgets.StickyScrollView
import com.valrelor.beat.widgets.TrackDisplayAdWidget
import com.valrelor.beat.widgets.TrackReviewItemView
import com.valrelor.beat.widgets.musicinfo.TrackActionView
import com.valrelor.beat.widgets.observable.ObservableScrollView
import com.valrelor.beat.widgets.toolbar.TitleToolbar
import com.nostra13.universalimageloader.core.assist.FailReason
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener
import de.greenrobot.event.EventBus

class TrackInfoActivity : BeatActivity() {

    /**
     * Page size for the starred-users request, which asks for page 1.
     */
    private val PER_PAGE_STARGAZERS: Int = 10
    /**
     * Page size for the reviews request, which starts at 0, unlike the stargazer request's 1.
     */
    private val PER_PAGE_REVIEWS: Int = 3

    lateinit var scrollView: StickyScrollView
    lateinit var titleToolbar: TitleToolbar
    lateinit var background: ImageView
    lateinit var trackActionView: TrackActionView
    lateinit var trackDaContainer: LinearLayout
    lateinit var trackDaView: TrackDisplayAdWidget

    /**
     * Stays null unless updateTrackInfo adds the buy button; the TrackBuyEvent handler passes this
     * value to removeAdditionalButton.
     */
    var btnAdditionalBuy: ImageButton? = null
    lateinit var progressDialog: BeatProgressDialog

    /**
     * Null until the track lookup succeeds. Most reads use safe calls, but the lyrics and
     * review-count click handlers use !!. Those handlers are only attached after the track has
     * been assigned.
     */
    var track: TrackContent? = null
    var album: AlbumContent? = null
    var artists: List<ArtistContent> = ArrayList()
    private var stargazers: List<UserContent> = ArrayList()
    /**
     * Total count reported with the response. It can be larger than stargazers, which holds at
     * most PER_PAGE_STARGAZERS entries.
     */
    private var stargazersCount: Int = 0
    var reviews: List<ReviewContent> = ArrayList()
    /**
     * Server total, like stargazersCount. reviews holds at most PER_PAGE_REVIEWS items.
     */
    var reviewsCount: Int = 0

    /**
     * Read from the "show_review" extra. When it is true, checkInitialScroll pins the page to the
     * bottom after each section update.
     */
    private var showReview: Boolean = false

    companion object {
        fun start(context: Context, trackId: String?) {
            start(context, trackId, false)
        }

        fun start(context: Context, trackId: String?, showReview: Boolean) {
            context.startActivity(createIntent(context, trackId, showReview))
        }

        /**
         * Omits "show_review", so onCreate's getBoolean reads Bundle's default of false.
         */
        fun createIntent(context: Context, trackId: String?): Intent {
            val intent: Intent = Intent(context, TrackInfoActivity::class.java)
            intent.putExtra("track_id", trackId)
            return intent
        }

        fun createIntent(context: Context, trackId: String?, showReview: Boolean): Intent {
            val intent: Intent = createIntent(context, trackId)
            intent.putExtra("show_review", showReview)
            return intent
        }
    }

    override fun onCreate(savedInstance: Bundle?) {
        super<BeatActivity>.onCreate(savedInstance)
        setContentView(R.layout.activity_trackinfo)

        scrollView = findViewById(R.id.scroll_view) as StickyScrollView
        titleToolbar = findViewById(R.id.title_toolbar) as TitleToolbar
        background = findViewById(R.id.background) as ImageView
        trackActionView = findViewById(R.id.track_action_view) as TrackActionView
        trackDaContainer = findViewById(R.id.track_da_container) as LinearLayout
        trackDaView = findViewById(R.id.track_da_widget) as TrackDisplayAdWidget

        // Shown before any load starts. It is dismissed by the cover-image listener, or by the
        // podcast and error paths that finish the activity.
        progressDialog = BeatProgressDialog(this)
        progressDialog.show()

        val trackId: String = getIntent().getExtras().getString("track_id")
        showReview = getIntent().getExtras().getBoolean("show_review")

        // Every later load needs the track's ids, so all of them are started only from this
        // success callback. updateTrackInfo runs first so the header is filled before the other
        // sections.
        TrackResolver.create(this).getTrackByTrackId(trackId, object : BaseResolver.AlbumListWithTotalCountResultHandler<Any> {
            override fun onSuccess(response: Any?) {
                track = response as TrackContent?
                // Podcasts have no track info page
                if (track?.isPodcast ?: false) {
                    progressDialog.dismiss()
                    finish()
                } else {
                    updateTrackInfo()
                    loadAlbum()
                    loadArtists()
                    loadStargazers()
                    loadReviews()
                    checkTrackDisplayAd()
                }
            }

            // A failed lookup closes the page rather than leaving it empty behind the dialog.
            override fun onError(error: Throwable?) {
                progressDialog.dismiss()
                finish()
            }
        })

        // Starts fully transparent so the cover shows through until the page is scrolled.
        titleToolbar.setBackgroundAlpha(0f)
        scrollView.setOnScrollChangedListener(object : ObservableScrollView.OnScrollChangedListener {
            override fun onScrollChanged(newY: Int, oldY: Int) {
                // Fade the toolbar background in over the first 120dp of scrolling
                val alpha: Float = Math.max(0f, newY / px(120).toFloat()).toFloat()
                // Example: if px(120) gives 360, a newY of 180 yields alpha 0.5. Only the lower
                // end is clamped by Math.max, so a newY of 720 passes 2.0 to setBackgroundAlpha.
                titleToolbar.setBackgroundAlpha(alpha)
                // Posts the scroll delta, which is positive when scrolling down and negative when
                // scrolling up.
                EventBus.getDefault().post(HomeScrollEvent(newY - oldY))
            }
        })
        scrollView.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View?, event: MotionEvent?): Boolean {
                when (event?.action) {
                    // Lifting the finger or cancelling the gesture marks scrolling as idle. All
                    // other actions pass through without posting.
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> EventBus.getDefault().post(HomeScrollIdleEvent())
                }
                // Returning false leaves the event unconsumed, so the scroll view still handles
                // its own scrolling.
                return false
            }
        })
        // Called last in onCreate, and paired with unregister in onDestroy. The onEventMainThread
        // handlers below follow the greenrobot EventBus naming convention for delivery on the main
        // thread.
        register()
    }

    override fun onDestroy() {
        unregister()
        super<BeatActivity>.onDestroy()
    }

    /**
     * Wraps the single track id in a list for the list-based buyTrack utility.
     */
    private fun buyTrack() {
        val ids: ArrayList<String?> = arrayListOf(track?.id)
        buyTrack(ids)
    }

    /**
     * First step of the ad chain: radio session id, then advertising id, then the policy check,
     * then showing the ad. The global version skips the whole chain.
     */
    private fun checkTrackDisplayAd() {
        if (BeatPreference.isGlobalVersion()) {
            return
        }
        val radioService: RadioService = RadioService(this)
        val testPromise = radioService.getRadioSessionId()

        // Goes on only when there is no error and the result is a non-null String. Otherwise the
        // ad container is left as it is.
        BeatApp.getInstance().then(testPromise, CompleteCallable<Any> {result, error ->
            if (error == null) (result as String?)?.let { checkTrackDisplayAd(it) }
        })
    }

    private fun checkTrackDisplayAd(radioSessionId: String) {
        // Both outcomes continue the chain; a failed advertising-id lookup simply passes null.
        AdvertisingHelper.getAdvertisingId( object : AdvertisingHelper.Callback {
            override fun onSuccess(advertisingId: String?) {
                checkTrackDisplayAd(radioSessionId, advertisingId)
            }

            override fun onFailed(e: Exception?) {
                checkTrackDisplayAd(radioSessionId, null)
            }
        })
    }

    private fun checkTrackDisplayAd(radioSessionId: String, advertisingId: String?) {
        val radioService: RadioService = RadioService(this).with(advertisingId)
        // The same "track_album_banner" key selects the debug-mode preference and is passed as the
        // ad placement.
        val testPromise = radioService.checkAdNewPolicy(
                radioSessionId,
                BeatPlaybackService.getPlayedTime(),
                BeatPlaybackService.getTodayPlayedTime(),
                -1,
                BeatPreference.isAdDebugMode(this, "track_album_banner"),
                true,
                "track_album_banner")

        BeatApp.getInstance().then(testPromise, CompleteCallable<Any> {result, error ->
            val ad: RadioAd? = result as RadioAd?
            if (ad != null) {
                trackDaContainer.setVisibility(View.VISIBLE)
                trackDaView.setDisplayAd(ad, object : AdvertisingHelper.OnClearAdListener {
                    // Hides the container again once the widget reports the ad cleared.
                    override fun onClear(logMap: MutableMap<String, Any>?) {
                        trackDaContainer.setVisibility(View.GONE)
                    }
                })
            }
        })
    }

    private fun loadAlbum() {
        val albumResolver: AlbumResolver = AlbumResolver.getInstance(this)
        // Errors are ignored, so on failure the album section keeps its layout defaults.
        albumResolver.getAlbumByAlbumId(track?.albumId, object : BaseResolver.AlbumListWithTotalCountResultHandler<Any> {
            override fun onSuccess(response: Any?) {
                album = response as AlbumContent?
                updateAlbumInfo()
            }

            override fun onError(error: Throwable?) {
            }
        })
    }

    private fun loadArtists() {
        val resolver: ArtistResolver = ArtistResolver.getInstance(this)
        resolver.getTrackArtists(track?.id, object : BaseResolver.AlbumListWithTotalCountResultHandler<Any> {
            override fun onSuccess(response: Any?) {
                // A null response keeps the current list instead of replacing it.
                artists = response as List<ArtistContent>? ?: artists
                updateArtists()
            }

            override fun onError(error: Throwable?) {

            }
        })
    }

    /**
     * Chooses the artist ids to navigate to. If the track has featuring artist names, it takes the
     * main and featuring ids. Otherwise it keeps loaded artists whose name appears in
     * coverArtistNames. This relies on artists being loaded, and the listener that calls this
     * method is only set in updateArtists after the load. Example: two cover artists and no
     * featuring artists gives two ids, so ArtistSelectActivity opens.
     */
    private fun loadArtistsAndGo() {
        val artistIds: ArrayList<String> = ArrayList()
        val featuringCount: Int = track?.featuringArtistNames?.size ?: 0
        if (featuringCount > 0) {
            artistIds.addAll(track?.artistIds ?: ArrayList<String>())
            artistIds.addAll(track?.featuringArtistIds ?: ArrayList<String>())
        } else {
            for (artist in artists) {
                if (track?.coverArtistNames?.contains(artist.name) ?: false) {
                    artistIds.add(artist.artistId)
                }
            }
        }
        if (artistIds.size <= 1) {
            // With zero or one collected id, the page opens track.artistId directly rather than
            // the collected id.
            ArtistInfoActivity.start(this, track?.artistId)
        } else {
            val intent: Intent = Intent(this, ArtistSelectActivity::class.java).apply {
                putStringArrayListExtra("artist_ids", artistIds)
            }
            startActivity(intent)
        }
    }

    private fun loadReviews() {
        val resolver: ReviewResolver = ReviewResolver.forContext(this)
        // Asks for the first PER_PAGE_REVIEWS reviews. The response is read as a Pair of the total
        // count and the list.
        resolver.getReviewsByTrack(track?.id, 0, PER_PAGE_REVIEWS, object : BaseResolver.AlbumListWithTotalCountResultHandler<Any> {
            override fun onSuccess(response: Any?) {
                val pair: Pair<Int,List<ReviewContent>>? = response as Pair<Int,List<ReviewContent>>?
                reviewsCount = pair?.first ?: 0
                reviews = pair?.second ?: ArrayList<ReviewContent>()
                updateReviews()
            }

            override fun onError(t: Throwable?) {
            }
        })
    }

    private fun updateAlbumInfo() {
        // A null album or tracksCount gives 0, which still formats through the plural resource.
        val tracksCount: Int = album?.tracksCount?.toInt() ?: 0
        (findViewById(R.id.txt_album_title) as TextView).setText(album?.name)
        (findViewById(R.id.txt_album_info) as TextView).setText(resources.getQuantityString(R.plurals.track_count, tracksCount, tracksCount) + "・" + (album?.releasedString ?: ""))
        // The click opens the album using whatever album is loaded when the tap happens.
        findViewById<View>(R.id.album_container).setOnClickListener {
            AlbumInfoActivity.start(this@TrackInfoActivity, album?.albumId)
        }
        checkInitialScroll()
    }

    private fun updateArtists() {
        findViewById<View>(R.id.txt_artist).setOnClickListener {
            loadArtistsAndGo()
        }
        checkInitialScroll()
    }

    private fun updateReviews() {
        // Cleared first so a repeated call rebuilds the list instead of appending duplicate rows.
        val reviewsView: LinearLayout = findViewById(R.id.lv_reviews) as LinearLayout
        reviewsView.removeAllViews()
        // The branch tests the server total, not the list size. A zero count shows a centred
        // prompt to write the first review.
        if (reviewsCount == 0) {
            val guideText: TextView = TextView(this)
            guideText.setTextColor(color(R.color.restricted_gray))
            guideText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
            guideText.setText(string(R.string.write_review_first))
            guideText.setGravity(Gravity.CENTER)
            guideText.setLayoutParams(LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    dimen(R.dimen.action_container_height)))
            reviewsView.addView(guideText)
        } else {
            for (review in reviews) {
                val reviewView: TrackReviewItemView = TrackReviewItemView(this)
                reviewView.setReview(review)
                reviewView.setOnClickListener {
                    ReviewViewActivity.start(this@TrackInfoActivity, review.id, false)
                }
                reviewsView.addView(reviewView)
            }
        }

        // TextUtil.numStr formats the number for display, while the raw count picks the plural
        // form.
        val reviewStr: String = resources.getQuantityString(R.plurals.n_ea_comments, reviewsCount, TextUtil.numStr(reviewsCount))
        val reviewText = findViewById(R.id.txt_review_count) as TextView
        reviewText.setText(reviewStr)
        reviewText.setOnClickListener {
            // track is non-null here because updateReviews is only reached after the track lookup
            // succeeded.
            ReviewPagingActivity.start(this@TrackInfoActivity, track!!)
        }
        checkInitialScroll()
    }

    private fun updateStargazers() {
        // A zero count hides the whole section. In that branch checkInitialScroll is not called.
        if (stargazersCount == 0) {
            findViewById<View>(R.id.stargazers_container).setVisibility(View.GONE)
        } else {
            findViewById<View>(R.id.stargazers_container).setVisibility(View.VISIBLE)
            val stargazersView: LinearLayout = findViewById(R.id.lv_stargazers) as LinearLayout
            // Cleared before rebuilding, because loadStargazers runs again on each matching
            // TrackStarStatusEvent.
            stargazersView.removeAllViews()
            for (stargazer in stargazers) {
                val stargazerView: ProfileImageView = ProfileImageView(this)
                // Each avatar is 56 square plus a 4 margin on each side, so every slot takes
                // px(64) of width.
                var lp: LinearLayout.LayoutParams = LinearLayout.LayoutParams(
                        px(56),
                        px(56))
                lp.leftMargin = px(4)
                lp.rightMargin = px(4)
                stargazerView.setLayoutParams(lp)
                stargazerView.setUser(stargazer)
                stargazersView.addView(stargazerView)
            }

            val stargazerStr: String = resources.getQuantityString(R.plurals.n_people, stargazersCount, TextUtil.numStr(stargazersCount))
            val stargazerText = findViewById(R.id.txt_star_count) as TextView
            stargazerText.setText(stargazerStr)
            stargazerText.setOnClickListener {
                // Opens the full liker list by passing the API method name and a flat key-value
                // array. A null track id becomes an empty string.
                UserPagingActivity.start(this@TrackInfoActivity,
                        string(R.string.track_likers), stargazerStr,
                        "user.get_starred_users", arrayOf("track_id", track?.id ?: ""))
            }
            checkInitialScroll()
        }
    }

    private fun updateTrackInfo() {
        // Starts a fresh analytics state for this track, keyed by its name and artist id, and
        // sends the song screen view.
        gaState = GAStateMachine()
        gaState?.transition(GAValue.STATE.DATA, GAStateMachine.convert(GAValue.STATE.DATA, GAHelper.getNameUnderBarIdString(track?.name, track?.artistId)))
        GAHelper.getInstance().sendScreenView(gaState?.peekTransition(GAValue.STATE.SONG))

        val artistNames: List<String> = track?.coverArtistNames ?: ArrayList<String>()
        val artistNameCount: Int = artistNames.size
        // More than two artists: show the first two and the number of the rest
        var artistText: String = if (artistNameCount <= 2) {
            track?.coverArtistNamesString ?: ""
        } else {
            // Example: names [A, B, C, D] have a count of 4, so the string gets A, B and 2 for the
            // remaining artists.
            getString(R.string.n_people_more, artistNames[0], artistNames[1], artistNameCount - 2)
        }

        var featuring: String? = track?.featuringArtistNamesString
        // Example: "A, B" with featuring "C" becomes "A, B (feat. C)". Nothing is appended when
        // featuring is null or empty.
        if (!TextUtils.isEmpty(featuring)) {
            artistText = artistText + " (feat. " + featuring + ")"
        }

        titleToolbar.setTitle(track?.name ?: "")
        titleToolbar.setSubtitle(artistText)

        // The buy button is added only for tracks not yet bought, and never in the global version.
        // Its reference is kept for removal after a purchase.
        if (!(track?.isBought ?: false) && !BeatPreference.isGlobalVersion()) {
            btnAdditionalBuy = titleToolbar.addAdditionalImageButton(R.drawable.icon_music_buy, View.OnClickListener {
                buyTrack()
            })
        }

        val title: TextView = findViewById(R.id.txt_title) as TextView
        title.setText(track?.name)
        // The advisory icon is suppressed in the global version. The padding below, however,
        // depends only on isParentalAdvisory.
        title.setCompoundDrawablesWithIntrinsicBounds(if (track?.isParentalAdvisory ?: false && !BeatPreference.isGlobalVersion()) R.drawable.icon_19_39 else 0, 0, 0, 0)
        title.setCompoundDrawablePadding(if (track?.isParentalAdvisory ?: false) px(6) else 0)
        // The artist label is hidden when the combined text is empty. The duration is multiplied
        // by 1000 before timestampToText, converting seconds to milliseconds.
        val artist: TextView = findViewById(R.id.txt_artist) as TextView
        artist.setText(artistText)
        if (TextUtils.isEmpty(artistText)) {
            artist.setVisibility(View.GONE)
        }
        (findViewById(R.id.txt_length) as TextView).setText(TextUtil.timestampToText(((track?.duration
                ?: 0) * 1000).toLong()))

        // Empty or null lyrics show the no-lyrics string and hide the zoom button.
        val hasLyrics: Boolean = !TextUtils.isEmpty(track?.lyrics)
        (findViewById(R.id.txt_lyrics) as TextView).setText(
                if (hasLyrics) track?.lyrics else string(R.string.no_lyrics))
        findViewById<View>(R.id.btn_zoom).setVisibility(if (hasLyrics) View.VISIBLE else View.GONE)

        ImageHelper.displayAlbumCover(track, findViewById(R.id.iv_cover) as ImageView)
        ImageHelper.displayAlbumCover(track, findViewById(R.id.iv_cover_small) as ImageView)
        // Only the background load controls the reveal. Success, failure and cancellation each
        // dismiss the dialog and show the scroll view, so no outcome leaves the page hidden.
        ImageHelper.displayAlbumCover(track, background, object : SimpleImageLoadingListener() {
            override fun onLoadingComplete(imageUri: String?, view: View?, loadedImage: Bitmap?) {
                progressDialog.dismiss()
                scrollView.setVisibility(View.VISIBLE)
                checkInitialScroll()
            }

            override fun onLoadingFailed(imageUri: String?, view: View?, failReason: FailReason?) {
                progressDialog.dismiss()
                scrollView.setVisibility(View.VISIBLE)
                checkInitialScroll()
            }

            override fun onLoadingCancelled(imageUri: String?, view: View?) {
                progressDialog.dismiss()
                scrollView.setVisibility(View.VISIBLE)
                checkInitialScroll()
            }
        })
        // Hands the loaded track to the action bar view.
        trackActionView.setTrack(track)

        // Without lyrics, no click listener is set on the lyrics button.
        if (hasLyrics) {
            findViewById<View>(R.id.btn_lyrics).setOnClickListener {
                LyricsActivity.start(this, track!!, true)
            }
        }

        // Passes the current track to the review dialog. No reload of reviews is started from
        // here.
        findViewById<View>(R.id.btn_write_review).setOnClickListener { ReviewDialogFragment.createDialog(this, track) }
        checkInitialScroll()
    }

    /**
     * Public because the TrackStarStatusEvent handler also calls it to refresh the section after a
     * star change.
     */
    public fun loadStargazers() {
        val resolver: UserResolver = UserResolver.create(this)
        resolver.getStarredUsers(track?.id, 1, PER_PAGE_STARGAZERS, object : BaseResolver.AlbumListWithTotalCountResultHandler<Any> {
            override fun onSuccess(response: Any?) {
                val pair: Pair<Int, List<UserContent>>? = response as Pair<Int, List<UserContent>>?
                stargazersCount = pair?.first ?: 0
                stargazers = pair?.second ?: ArrayList<UserContent>()
                updateStargazers()
            }

            override fun onError(error: Throwable?) {
            }
        })
    }

    // Opened to show reviews: keep the page scrolled to the bottom as content loads
    public fun checkInitialScroll() {
        // Posting defers the scroll until the current call returns, so views just added can be
        // laid out before fullScroll measures the content height. Each section update calls this,
        // so the page stays at the bottom as sections arrive.
        if (showReview) {
            Handler().post(object: Runnable {
                override fun run() {
                    scrollView.fullScroll(ScrollView.FOCUS_DOWN)
                }
            })
        }
    }

    public fun onEventMainThread(e: TrackStarStatusEvent) {
        // Compares ids, so events for other tracks are ignored. With no track loaded, the
        // comparison against null is false.
        if (e.track.getId().equals(track?.id)) {
            loadStargazers()
        }
    }

    public fun onEventMainThread(e: TrackBuyEvent) {
        // Only a purchase that includes this track removes the button. When btnAdditionalBuy was
        // never created, null is passed.
        if (e.getBoughtTrackIds().contains(track?.id)) {
            titleToolbar.removeAdditionalButton(btnAdditionalBuy)
        }
    }
}
