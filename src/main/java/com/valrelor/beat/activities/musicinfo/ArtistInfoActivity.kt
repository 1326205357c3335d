/*
 * Shows an artist's page. The artist is looked up by the id passed in the intent, and on success
 * six independent loads fill the header, popular tracks, recent album, fans, three album groups
 * and similar artists. Each load's callback fills its own section and then calls fixScroll, so
 * content that arrives late does not move what the user is reading. Separately, a radio session id
 * is fetched to decide whether to show a shuffle button, which starts an instant radio channel. In
 * the non-global version, a display ad may be inserted into the popular track list. Scrolling
 * fades in the toolbar background and posts scroll events on the default EventBus, and fan-status
 * events for this artist reload the fans section.
 */
package com.valrelor.beat.activities.musicinfo

import com.valrelor.beat.utils.color
import com.valrelor.beat.utils.dimen
import com.valrelor.beat.utils.px
import com.valrelor.beat.utils.register
import com.valrelor.beat.utils.string
import com.valrelor.beat.utils.unregister
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.text.TextUtils
import android.util.Pair
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.valrelor.beat.BeatApp
import com.valrelor.beat.Events
import com.valrelor.beat.R
import com.valrelor.beat.activities.BeatActivity
import com.valrelor.beat.activities.ImageShowActivity
import com.valrelor.beat.activities.NowPlayingActivity
import com.valrelor.beat.activities.paging.AlbumPagingActivity
import com.valrelor.beat.activities.paging.UserPagingActivity
import com.valrelor.beat.adapters.MusicAlbumsAdapter
import com.valrelor.beat.api.model.RadioAd
import com.valrelor.beat.api.model.RadioChannel
import com.valrelor.beat.api.services.RadioService
import com.valrelor.beat.concurrent.CompleteCallable
import com.valrelor.beat.dialogs.action.TrackActionSheet
import com.valrelor.beat.helpers.AdvertisingHelper
import com.valrelor.beat.helpers.ImageHelper
import com.valrelor.beat.helpers.RadioHelper
import com.valrelor.beat.helpers.beans.RadioChannelPlayParameters
import com.valrelor.beat.helpers.ga.GAHelper
import com.valrelor.beat.helpers.ga.GAStateMachine
import com.valrelor.beat.helpers.ga.GAValue
import com.valrelor.beat.preference.BeatPreference
import com.valrelor.beat.provider.contents.AlbumContent
import com.valrelor.beat.provider.contents.ArtistContent
import com.valrelor.beat.provider.contents.TrackContent
import com.valrelor.beat.provider.contents.UserContent
import com.valrelor.beat.provider.resolvers.AlbumResolver
import com.valrelor.beat.provider.resolvers.ArtistResolver
import com.valrelor.beat.provider.resolvers.BaseResolver
import com.valrelor.beat.provider.resolvers.TrackResolver
import com.valrelor.beat.provider.resolvers.UserResolver
import com.valrelor.beat.services.BeatPlaybackService
import com.valrelor.beat.services.impl.RemotePlayableTrack
import com.valrelor.beat.services.impl.context.RadioPlayContext
import com.valrelor.beat.services.impl.context.RemoteTrackPlayContext
import com.valrelor.beat.utils.ScreenUtil
import com.valrelor.beat.utils.TextUtil
import com.valrelor.beat.widgets.BeatProgressDialog
import com.valrelor.beat.widgets.CircleImageView
import com.valrelor.beat.widgets.NonScrollableGridView
import com.valrelor.beat.widgets.StickyScrollView
import com.valrelor.beat.widgets.TrackDisplayAdWidget
import com.valrelor.beat.widgets.musicinfo.ArtistActionView
import com.valrelor.beat.widgets.musicinfo.ArtistItemView
import com.valrelor.beat.widgets.observable.ObservableScrollView
import com.valrelor.beat.widgets.toolbar.TitleToolbar
import com.valrelor.beat.widgets.tracks.TrackItemView
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener
import com.nostra13.universalimageloader.core.assist.FailReason
import de.greenrobot.event.EventBus

/**
 * Album lists live in fields so that the grid adapters built in updateAlbums wrap the same lists
 * that the load callbacks append to.
 */
class ArtistInfoActivity : BeatActivity() {

    /**
     * Contains every section; updateRecent makes it visible.
     */
    private lateinit var scrollView: StickyScrollView
    private lateinit var titleToolbar: TitleToolbar
    lateinit var background: ImageView
    lateinit var artistActionView: ArtistActionView
    private lateinit var lvPopularTracks: LinearLayout
    private lateinit var btnArtistShuffle: View
    private lateinit var progressDialog: BeatProgressDialog

    /**
     * Last offset reported by the scroll listener. fixScroll scrolls back to it after each section
     * changes the content height.
     */
    var lastScrollY = 0

    /**
     * Only the first three of these tracks are shown until the "more" row is tapped.
     */
    private val PER_PAGE_TRACKS = 20
    private val PER_PAGE_FANS = 10

    /**
     * Stays null until the lookup in onCreate succeeds, which is why every section load is started
     * from that success handler.
     */
    var artist: ArtistContent? = null
    /**
     * Filled only by loadAlbums callbacks. An empty list hides its container in updateAlbums.
     */
    val regularAlbums = ArrayList<AlbumContent>()
    val nonRegularAlbums = ArrayList<AlbumContent>()
    val etcAlbums = ArrayList<AlbumContent>()
    /**
     * Total count taken from the first element of the result pair, not fans.size. It picks the
     * empty-state text and the plural form.
     */
    private var fansCount = 0
    private val fans = ArrayList<UserContent>()

    companion object {
        // Stores the id under "artist_id", the key onCreate reads back.
        fun start(context: Context, artistId: String?) {
            val i = Intent(context, ArtistInfoActivity::class.java)
            i.putExtra("artist_id", artistId)
            context.startActivity(i)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_artistinfo)

        scrollView = findViewById(R.id.scroll_view) as StickyScrollView
        titleToolbar = findViewById(R.id.title_toolbar) as TitleToolbar
        background = findViewById(R.id.background) as ImageView
        artistActionView = findViewById(R.id.artist_action_view) as ArtistActionView
        lvPopularTracks = findViewById(R.id.lv_popular_tracks) as LinearLayout
        btnArtistShuffle = findViewById(R.id.btn_artist_shuffle)

        progressDialog = BeatProgressDialog(this)
        // This dialog is dismissed from updateRecent: at once when there is no recent album,
        // otherwise once the cover load ends. A failed artist lookup dismisses it and closes the page.
        progressDialog.show()

        // Used both for the artist lookup and for the shuffle check, which runs independently of
        // that lookup.
        val artistId = intent.extras.getString("artist_id")
        // All section loads need the artist's id, so they start only on success. On error nothing
        // loads, the progress dialog is dismissed and the page closes.
        ArtistResolver.getInstance(this).getArtistByArtistId(artistId, object : BaseResolver.AlbumListWithTotalCountResultHandler<Any>{
            override fun onSuccess(data: Any?) {
                artist = data as ArtistContent?

                updateArtist()
                loadTracks()
                loadRecentAlbum()
                loadFans()
                loadAlbums()
                loadSimilarArtists()
            }

            override fun onError(e: Throwable?) {
                progressDialog.dismiss()
                finish()
            }
        })

        // load shufflePlayAvailability
        val radioService = RadioService(this)

        // The shuffle check runs only with a non-empty session id. Otherwise the shuffle button is
        // left as the layout defines it.
        val radioSessionIdFuture = radioService.getRadioSessionId()
        then(radioSessionIdFuture, CompleteCallable<String> { radioSessionId, e ->
            if (!TextUtils.isEmpty(radioSessionId)) {
                checkShufflePlayAvailability(artistId, radioSessionId, radioService)
            }
        })

        // The toolbar starts fully transparent over the header and becomes opaque as the page
        // scrolls.
        titleToolbar.setBackgroundAlpha(0F)
        scrollView.setOnScrollChangedListener(object: ObservableScrollView.OnScrollChangedListener
        {
            override fun onScrollChanged(y:Int, oldY: Int)
            {
                // Alpha grows linearly with offset: if px(120) is 360, y = 180 gives 0.5. Math.max
                // keeps a negative offset at 0.
                val backgroundAlpha = Math.max(0F, y * 1.0f / px(120))
                titleToolbar.setBackgroundAlpha(backgroundAlpha)
                lastScrollY = y

                // Posts the change in offset, e.g. scrolling from 100 to 130 posts 30.
                EventBus.getDefault().post(Events.HomeScrollEvent(y - oldY))
            }
        })
        // Returning false leaves touch handling to the scroll view. Lifting or cancelling a touch
        // posts an idle event.
        scrollView.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                when (event!!.action) {
                    MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> EventBus.getDefault().post(Events.HomeScrollIdleEvent())
                }
                return false
            }
        })

        // Paired with unregister in onDestroy, so events stop reaching this activity once it is
        // destroyed.
        register()
    }

    override fun onDestroy() {
        unregister()

        super.onDestroy()
    }

    /**
     * Asks the radio service whether an "artist" shuffle is available. Only a non-null true shows
     * the button; false or null hides it.
     */
    private fun checkShufflePlayAvailability(artistId : String, radioSessionId: String, radioService: RadioService) {
        val shufflePlayAvailabilityFuture = radioService.getShuffledPlayAvailability(radioSessionId,
                "artist", artistId)

        then(shufflePlayAvailabilityFuture, CompleteCallable<Boolean> { shufflePlayAvailability ,e ->
            if (shufflePlayAvailability != null && shufflePlayAvailability) {
                btnArtistShuffle.visibility = View.VISIBLE
                btnArtistShuffle.setOnClickListener { v ->
                    startShufflePlay(artistId, radioSessionId, radioService)
                }
            } else {
                btnArtistShuffle.visibility = View.GONE
            }
        })
    }

    private fun startShufflePlay(artistId : String, radioSessionId: String, radioService: RadioService) {
        // Requests an instant channel of type "artist"; a null channel means nothing plays.
        val future = radioService.getInstantChannel(radioSessionId, "artist", artistId)
        then(future, CompleteCallable<RadioChannel> { radioChannel, ex ->
            if (radioChannel != null) {
                playChannel(radioChannel, radioSessionId, radioService)
            }
        })
    }

    private fun playChannel(channel: RadioChannel, radioSessionId: String, radioService: RadioService) {
        // The constructor gets fixed arguments. The channel, session id and SYSTEM initiator are
        // set afterwards, and the parameters are stored on BeatApp before the now-playing screen
        // is opened.
        val param = RadioChannelPlayParameters(null, -1, null, true, null, true, false)
        param.setRadioChannel(channel)
        param.setRadioSessionId(radioSessionId)
        param.setInitiatedBy(RadioPlayContext.InitiatedBy.SYSTEM)
        BeatApp.setRadioChannelPlayParameters(param)
        NowPlayingActivity.startRadioPlayContextActivity()
    }

    private fun updateArtist() {
        // A fresh state machine is built per artist; its DATA state carries the name and id
        // combined by GAHelper, and the screen view is sent for the ARTIST transition.
        gaState = GAStateMachine()
        gaState.transition(GAValue.STATE.DATA,
                GAStateMachine.convert(GAValue.STATE.DATA,
                        GAHelper.getNameUnderBarIdString(artist?.getName(), artist?.getArtistId())))
        GAHelper.getInstance().sendScreenView(gaState.peekTransition(GAValue.STATE.ARTIST))

        // A null artist falls back to an empty name and 0 albums. The count picks the plural form,
        // e.g. 1 and 3 may use different strings.
        val name = artist?.getName() ?: ""
        val albumCount = artist?.getAlbumsCount() ?: 0

        // The same text is used as the toolbar subtitle and as the header's album count.
        val subtitle = resources.getQuantityString(R.plurals.num_of_album, albumCount, albumCount)

        titleToolbar.setTitle(name)
        titleToolbar.setSubtitle(subtitle)

        artistActionView.setArtist(artist)

        (findViewById(R.id.txt_name) as TextView).text = name
        (findViewById(R.id.txt_album_count) as TextView).text = subtitle

        val artistImage = findViewById(R.id.iv_artist) as CircleImageView
        // The round header image and the full background below load the same artist image URL.
        ImageHelper.displayAlbumCover(artist?.getArtistImageUrl(), artistImage, px(135))
        artistImage.setOnClickListener {
            ImageShowActivity.start(this, artist?.getArtistImageUrl())
        }

        ImageLoader.getInstance().displayImage(artist?.getArtistImageUrl(), background)

        fixScroll()
    }

    private fun loadRecentAlbum() {
        // An error is handled like "no recent album", so updateRecent runs either way and the
        // progress dialog is always dismissed.
        val recentAlbumHandler = AlbumResolver.getInstance(this)
        recentAlbumHandler.getRecentArtistAlbum(artist?.getArtistId(), object: BaseResolver.AlbumListWithTotalCountResultHandler<Any> {
            override fun onSuccess(data: Any?) {
                val album = data as AlbumContent?
                updateRecent(album)
            }

            override fun onError(e: Throwable?) {
                updateRecent(null)
            }
        })
    }

    private fun updateRecent(album: AlbumContent?) {
        // With no album, the recent section is hidden and the page is revealed at once.
        if (album == null) {
            findViewById<View>(R.id.recent_album_container).visibility = View.GONE
            progressDialog.dismiss()
            scrollView.visibility = View.VISIBLE
        } else {
            // The count is converted to Int only to choose the plural form; the raw value is the
            // format argument. For example, 12 tracks gives the track-count text, a middle-dot
            // separator, then the release string.
            val tracksCount = album.getTracksCount()
            (findViewById(R.id.txt_album_title) as TextView).text = album.getName()
            (findViewById(R.id.txt_album_info) as TextView).text =
                    resources.getQuantityString(R.plurals.track_count, tracksCount.toInt(), tracksCount) + "\u30fb" + album.getReleasedString()

            // the page is shown once the recent album cover load ends
            ImageHelper.displayAlbumCover(album, findViewById(R.id.iv_cover_small) as ImageView, object : SimpleImageLoadingListener() {
                // A completed, failed or cancelled cover load reveals the page. The scroll view
                // stays hidden until one of these runs.
                override fun onLoadingComplete(imageUri: String?, view: View?, loadedImage: Bitmap?) {
                    progressDialog.dismiss()
                    scrollView.visibility = View.VISIBLE
                }

                override fun onLoadingFailed(imageUri: String?, view: View?, failReason: FailReason?) {
                    progressDialog.dismiss()
                    scrollView.visibility = View.VISIBLE
                }

                override fun onLoadingCancelled(imageUri: String?, view: View?) {
                    progressDialog.dismiss()
                    scrollView.visibility = View.VISIBLE
                }
            })
            // Tapping the recent album opens its detail page by album id.
            findViewById<View>(R.id.album_container).setOnClickListener {
                AlbumInfoActivity.start(this, album.getAlbumId())
            }

            fixScroll()
        }
    }

    private fun loadTracks() {
        // Requests page 1 of popular tracks. A null result becomes an empty list, which hides the
        // popular section.
        val resolver = TrackResolver.create(this)
        resolver.getPopularArtistTracks(artist?.getArtistId(), 1, PER_PAGE_TRACKS, object : BaseResolver.AlbumListWithTotalCountResultHandler<Any> {
            override fun onSuccess(data: Any?) {
                val result = data as Pair<Int, MutableList<TrackContent>>?
                val tracks = result?.second?.toMutableList() ?: ArrayList()

                updatePopularTracks(tracks)
                // The ad is inserted at row index 1, so it is only requested when at least one
                // track row exists.
                if (tracks.size > 0) {
                    checkTrackDisplayAd()
                }
            }

            override fun onError(e: Throwable?) {

            }
        })
    }

    private fun checkTrackDisplayAd() {
        // Track banner ads are requested only in the non-global version.
        if(!BeatPreference.isGlobalVersion()) {
            val radioSessionId = RadioService(this).getRadioSessionId()
            BeatApp.getInstance().then(radioSessionId, CompleteCallable<String> { sessionId, error ->
                checkTrackDisplayAd(sessionId)
            })
        }
    }

    private fun checkTrackDisplayAd(radioSessionId: String) {
        // The advertising id is optional: a failure continues the ad check with null.
        AdvertisingHelper.getAdvertisingId(object : AdvertisingHelper.Callback {
            override fun onSuccess(advertisingId: String?) {
                checkTrackDisplayAd(radioSessionId, advertisingId)
            }

            override fun onFailed(e: Exception?) {
                checkTrackDisplayAd(radioSessionId, null)
            }
        })
    }

    private fun checkTrackDisplayAd(radioSessionId: String, advertisingId: String?) {
        // The request sends total and today's played time, a fixed -1, the debug flag for the
        // "artist_track_banner" placement and the placement name itself.
        val adFuture = RadioService(this).with(advertisingId).checkAdNewPolicy(radioSessionId,
                BeatPlaybackService.getPlayedTime(),
                BeatPlaybackService.getTodayPlayedTime(),
                -1, BeatPreference.isAdDebugMode(this, "artist_track_banner"), true, "artist_track_banner")

        BeatApp.getInstance().then(adFuture, CompleteCallable<RadioAd> { displayAd, error ->
            if (displayAd != null) {
                showTrackDisplayAd(displayAd)
            }
        })
    }

    private fun showTrackDisplayAd(displayAd: RadioAd) {
        val adView = TrackDisplayAdWidget(this, TrackDisplayAdWidget.Style.NormalMediumStyle)
        // When the ad reports it is cleared, its widget is removed from the track list.
        adView.setDisplayAd(displayAd, object : AdvertisingHelper.OnClearAdListener {
            override fun onClear(contextcode: Map<String, Any>?) {
                lvPopularTracks.removeView(adView)
            }
        })

        val pixel = ScreenUtil.toPx(10f)
        adView.setPadding(pixel, 0, pixel, 0)

        // Index 1 places the banner between the first and second track rows, because
        // updatePopularTracks has already filled the list.
        lvPopularTracks.addView(adView, 1)
    }

    private fun updatePopularTracks(tracks: MutableList<TrackContent>) {
        // An empty list hides the whole popular section.
        if (tracks.size == 0) {
            findViewById<View>(R.id.popular_container).visibility = View.GONE
        } else {
            val moreTracks = ArrayList<TrackItemView>()

            // Clears earlier rows so that a repeated call does not duplicate them.
            lvPopularTracks.removeAllViews()

            for ((index, track) in tracks.withIndex()) {
                val trackItemView = TrackItemView(this, TrackItemView.TrackItemViewStyle.NewArtistStyleWithAlbum)
                trackItemView.setTrack(track)
                // Plays only if the track is available, as read from the loop's track. The global
                // version plays through the radio with "124"; otherwise a play request is posted
                // on the EventBus.
                trackItemView.setOnClickTrackListener(TrackItemView.OnClickTrackListener { _, trackContent ->
                    if (track.isAvailable()) {
                        if (BeatPreference.isGlobalVersion()) {
                            RadioHelper.playSongOnRadio(this, trackContent.getId(), "124")
                        } else {
                            EventBus.getDefault().post(Events.RequestPlayEvent(
                                    RemoteTrackPlayContext(trackContent.getId(), RemotePlayableTrack(trackContent).getPlayableId())))
                        }
                    }
                })
                // The option sheet offers buy, gift, download, delete and add-to-mix.
                trackItemView.setOnShowOptionMenuListener(TrackItemView.OnClickTrackListener { view, _ ->
                    view.showOptionMenu(this, intArrayOf(TrackActionSheet.OPTION_BUY, TrackActionSheet.OPTION_GIFT,
                            TrackActionSheet.OPTION_DOWNLOAD, TrackActionSheet.OPTION_DELETE, TrackActionSheet.OPTION_ADD_TO_MIX))
                })
                trackItemView.setOnPlayingStarButtonClickListener(TrackItemView.OnClickTrackListener { _, trackContent ->
                    toggleStar(trackContent)
                })

                // Rows 0 to 2 are added right away and later rows are held in moreTracks. For
                // example, 20 tracks show 3 rows plus "more", with 17 held.
                if (index <= 2) {
                    lvPopularTracks.addView(trackItemView)

                    // The "more" row is added after the third track only when more than three
                    // tracks exist.
                    if (index == 2 && tracks.size > 3) {
                        val moreView = TextView(this)
                        moreView.setTextColor(color(R.color.restricted_gray))
                        moreView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
                        moreView.setText(string(R.string.more))
                        moreView.gravity = Gravity.CENTER
                        moreView.setPadding(0, 0, 0, px(2))
                        moreView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.btn_see_more_down)
                        val p = TypedValue()
                        // Uses the theme's selectableItemBackground as the row's touch feedback.
                        theme.resolveAttribute(R.attr.selectableItemBackground, p, true)
                        moreView.setBackgroundResource(p.resourceId)
                        moreView.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dimen(R.dimen.actionbar_compat_height))
                        // By the time it is tapped, the loop has finished filling moreTracks. The
                        // tap appends the held rows in order and removes the "more" row, so this
                        // runs only once.
                        moreView.setOnClickListener {

                            for(tmp in moreTracks) {
                                lvPopularTracks.addView(tmp)
                            }

                            lvPopularTracks.removeView(moreView)
                        }
                        lvPopularTracks.addView(moreView)
                    }

                } else {
                    moreTracks.add(trackItemView)
                }
            }

            fixScroll()
        }
    }

    private fun toggleStar(track: TrackContent) {
        // Chooses unstar or star from the track's current starred flag. The handlers here do not
        // update any view.
        if (track.isStarred()) {
            TrackResolver.create(this).unstarTrack(track.getId(), object: BaseResolver.AlbumListWithTotalCountResultHandler<Any> {
                override fun onSuccess(data: Any?) {
                    val newTrack = data as TrackContent
                }

                override fun onError(e: Throwable?) {

                }
            })
        } else {
            TrackResolver.create(this).starTrack(track.getId(), object: BaseResolver.AlbumListWithTotalCountResultHandler<Any> {
                override fun onSuccess(data: Any?) {
                    val newTrack = data as TrackContent
                }

                override fun onError(e: Throwable?) {

                }
            })
        }
    }

    private fun loadAlbums() {
        // One request per type for page 1, four albums each. Responses can arrive in any order,
        // and each one updates only its own group.
        val types = arrayOf("regular", "non-regular", "appear-on")
        for(type in types) {
            val resolver = AlbumResolver.getInstance(this)
            resolver.getAlbumsByArtistIdAndType(artist?.getArtistId(), type, 1, 4,
            object: BaseResolver.AlbumListWithTotalCountResultHandler<Any> {
                override fun onSuccess(data: Any?) {
                    val result = data as Pair<Int, MutableList<AlbumContent>>?
                    val count = result?.first ?: 0
                    val albums = result?.second ?: ArrayList()

                    // "appear-on" and any other type go into etcAlbums.
                    when(type) {
                        "regular" -> this@ArtistInfoActivity.regularAlbums.addAll(albums)
                        "non-regular" -> this@ArtistInfoActivity.nonRegularAlbums.addAll(albums)
                        else -> etcAlbums.addAll(albums)
                    }

                    // Passes the server's total count, which can exceed the four albums fetched.
                    updateAlbums(type, count)
                }

                override fun onError(e: Throwable?) {

                }
            })
        }
    }

    private fun updateAlbums(type: String, count: Int) {
        // The clicked album is read from the grid's adapter at the tapped position.
        val clickListener = AdapterView.OnItemClickListener { parent, _, position, _ ->
            val album = parent?.adapter?.getItem(position) as AlbumContent
            AlbumInfoActivity.start(this, album.getAlbumId())
        }

        val gridView : NonScrollableGridView
        val title: String
        val countView : TextView
        // Each call builds a new adapter over the shared list for the given type and wires the
        // matching count view.
        when (type) {
            "regular" -> {
                gridView = findViewById(R.id.lv_regulars) as NonScrollableGridView
                gridView.adapter = MusicAlbumsAdapter(this, regularAlbums, true)
                gridView.onItemClickListener = clickListener
                countView = findViewById(R.id.txt_regular_count) as TextView
                title = string( R.string.regular_albums)
            }
            "non-regular" -> {
                gridView = findViewById(R.id.lv_non_regulars) as NonScrollableGridView
                gridView.adapter = MusicAlbumsAdapter(this, nonRegularAlbums, true)
                gridView.onItemClickListener = clickListener
                countView = findViewById(R.id.txt_non_regular_count) as TextView
                title = string( R.string.non_regular_albums)
            }
            else -> {
                gridView = findViewById(R.id.lv_etc) as NonScrollableGridView
                gridView.adapter = MusicAlbumsAdapter(this, etcAlbums, true)
                gridView.onItemClickListener = clickListener
                countView = findViewById(R.id.txt_etc_count) as TextView
                title = string( R.string.etc_albums)
            }
        }

        // The count view opens a paged album list for this artist and type, using the same title
        // and subtitle.
        val subtitle = resources.getQuantityString(R.plurals.num_of_album, count, count)
        countView.text = subtitle
        countView.setOnClickListener {
            val artistId = artist?.getArtistId() ?: ""
            AlbumPagingActivity.start(this, title, subtitle, artistId, type, false)
        }

        // All three containers are rechecked on every callback. A group whose response has not
        // arrived yet has an empty list and stays hidden.
        findViewById<View>(R.id.regulars_container).visibility = if (regularAlbums.size == 0) View.GONE else View.VISIBLE
        findViewById<View>(R.id.non_regulars_container).visibility = if (nonRegularAlbums.size == 0) View.GONE else View.VISIBLE
        findViewById<View>(R.id.etc_container).visibility = if (etcAlbums.size == 0) View.GONE else View.VISIBLE

        fixScroll()
    }

    private fun loadSimilarArtists() {
        val resolver = ArtistResolver.getInstance(this)
        // A null result becomes an empty list, which hides the similar-artists section.
        resolver.getSimilarArtist(artist?.getArtistId(), object: BaseResolver.AlbumListWithTotalCountResultHandler<Any> {
            override fun onSuccess(data: Any?) {
                val similarArtists = data as MutableList<ArtistContent>?
                updateSimilarArtists(similarArtists?.toMutableList() ?: ArrayList())
            }

            override fun onError(e: Throwable?) {

            }
        })
    }

    private fun updateSimilarArtists(similarArtists: MutableList<ArtistContent>) {
        if(similarArtists.size == 0) {
            findViewById<View>(R.id.similar_container).visibility = View.GONE
        } else {
            val lvSimilarArtists = findViewById(R.id.lv_similar_artists) as LinearLayout
            // Clears earlier rows before adding one view per similar artist.
            lvSimilarArtists.removeAllViews()
            for (similar in similarArtists) {
                val similarView = ArtistItemView(this)
                similarView.setArtist(similar)
                lvSimilarArtists.addView(similarView)
            }

            fixScroll()
        }
    }

    /**
     * Called after the artist loads and again on a matching fan-status event. Clearing fans first
     * makes a reload replace the list instead of appending to it.
     */
    fun loadFans() {
        val resolver = UserResolver.create(this)
        resolver.getFansOfArtist(artist?.getArtistId(), 1, PER_PAGE_FANS, object: BaseResolver.AlbumListWithTotalCountResultHandler<Any> {
            override fun onSuccess(data: Any?) {
                val result = data as Pair<Int, MutableList<UserContent>>?
                fansCount = result?.first ?: 0

                fans.clear()
                fans.addAll(result?.second ?: ArrayList())

                updateFans()
            }

            override fun onError(e: Throwable?) {

            }
        })
    }

    private fun updateFans() {
        val lvFans = findViewById(R.id.lv_fans) as LinearLayout
        lvFans.removeAllViews()
        // With no fans, a single prompt as wide as the display replaces the avatar row.
        if (fansCount == 0) {
            val textView = android.widget.TextView(this)
            textView.setTextColor(color(R.color.restricted_gray))
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
            textView.setText(string(R.string.be_fan_first))
            textView.gravity = Gravity.CENTER
            textView.layoutParams = LinearLayout.LayoutParams(ScreenUtil.getDisplaySize().x, LinearLayout.LayoutParams.WRAP_CONTENT)
            lvFans.addView(textView)
        } else {
            for (user in fans) {
                val fan = com.valrelor.beat.widgets.ProfileImageView(this)

                // Each avatar is a px(56) square with px(4) margins on the left and right.
                val lp = LinearLayout.LayoutParams(px(56), px(56))
                lp.setMargins(px(4), 0, px(4), 0)
                fan.setLayoutParams(lp)

                fan.setUser(user)
                lvFans.addView(fan)
            }
        }

        // TextUtil.numStr formats the number shown, and fansCount picks the plural form.
        val fanDesc = resources!!.getQuantityString(R.plurals.n_people, fansCount, TextUtil.numStr(fansCount))
        val fansCountView = findViewById(R.id.txt_fans_count) as TextView
        fansCountView.text = fanDesc
        fansCountView.setOnClickListener {
            val artistId = artist?.getArtistId() ?: ""

            // Opens a paged user list that is given the "user.get_fans_of_artist" method name and
            // the "artist_id" parameter key for this artist.
            UserPagingActivity.start(this, string( R.string.fans), fanDesc, "user.get_fans_of_artist", "artist_id", artistId)
        }
        fixScroll()
    }

    /**
     * Ignored until the artist has loaded. Only events whose artist id matches the loaded artist
     * trigger a reload of the fans section.
     */
    fun onEventMainThread(e: Events.FanArtistStatusEvent) {
        if(artist != null && e.artistId != null) {
            val artistId = e.artistId
            if(artistId.equals(artist?.getArtistId())) {
                loadFans()
            }
        }
    }

    /**
     * Restores the last offset the scroll listener saw, after a section's content has changed.
     */
    fun fixScroll() {
        scrollView.scrollTo(0, lastScrollY)
    }
}
