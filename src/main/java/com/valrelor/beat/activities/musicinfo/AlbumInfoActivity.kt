/*
 * Shows one album, either local or remote, as a list of tracks. The album header sits above the
 * list, and the footer below it holds likers and the artist's major albums. onCreate builds the
 * list, shows a progress dialog and resolves the album. The album callback then sets up the
 * adapter, the scroll listeners and the header, and starts loadFooterData, loadMajorAlbums and
 * loadTracks(0). loadTracks pages in tracks as the list bottom is reached. On the first page it
 * also fetches a banner ad and resolves the artist, which feeds getArtistId, sendGALog and the
 * artist links. Check state lives in two id lists, one for local albums and one for remote ones,
 * and that state drives the shuffle button. EventBus events refresh the likers and remove the buy
 * button.
 */
package com.valrelor.beat.activities.musicinfo

import com.valrelor.beat.utils.buyTrack
import com.valrelor.beat.utils.inflate
import com.valrelor.beat.utils.px
import com.valrelor.beat.utils.register
import com.valrelor.beat.utils.string
import com.valrelor.beat.utils.unregister
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.util.Pair
import android.view.LayoutInflater
import android.view.View
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.valrelor.beat.BeatApp
import com.valrelor.beat.Events
import com.valrelor.beat.R
import com.valrelor.beat.activities.BeatActivity
import com.valrelor.beat.activities.ImageShowActivity
import com.valrelor.beat.activities.paging.AlbumPagingActivity
import com.valrelor.beat.activities.paging.UserPagingActivity
import com.valrelor.beat.adapters.MusicAlbumsAdapter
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
import com.valrelor.beat.provider.contents.TrackContent
import com.valrelor.beat.provider.contents.UserContent
import com.valrelor.beat.provider.resolvers.AlbumResolver
import com.valrelor.beat.provider.resolvers.ArtistResolver
import com.valrelor.beat.provider.resolvers.BaseResolver
import com.valrelor.beat.provider.resolvers.TrackResolver
import com.valrelor.beat.provider.resolvers.UserResolver
import com.valrelor.beat.services.BeatPlaybackService
import com.valrelor.beat.services.impl.AbstractBeatPlayContext
import com.valrelor.beat.services.impl.context.LocalAlbumPlayContext
import com.valrelor.beat.services.impl.context.RemoteAlbumPlayContext
import com.valrelor.beat.services.impl.context.RemoteListPlayContext
import com.valrelor.beat.utils.ScreenUtil
import com.valrelor.beat.utils.TextUtil
import com.valrelor.beat.widgets.BeatProgressDialog
import com.valrelor.beat.widgets.NonScrollableGridView
import com.valrelor.beat.widgets.ProfileImageView
import com.valrelor.beat.widgets.SquareImageView
import com.valrelor.beat.widgets.musicinfo.AlbumActionView
import com.valrelor.beat.widgets.observable.ObservableListView
import com.valrelor.beat.widgets.observable.ObservableScrollViewCallbacks
import com.valrelor.beat.widgets.toolbar.TitleToolbar
import com.valrelor.beat.widgets.tracks.BaseAlbumTrackListAdapter
import com.valrelor.beat.widgets.tracks.LocalAlbumTrackAdapter
import com.valrelor.beat.widgets.tracks.RemoteAlbumTrackAdapter
import com.valrelor.beat.widgets.tracks.TrackItemView
import com.nostra13.universalimageloader.core.assist.FailReason
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener
import de.greenrobot.event.EventBus

/**
 * Most state is filled in by asynchronous resolver callbacks, so fields like album and adapter are
 * only usable once the album lookup started in onCreate has succeeded.
 */
class AlbumInfoActivity : BeatActivity() {
    
    /**
     * Number of liker avatars requested on the first likers page.
     */
    private val PER_PAGE_LIKERS = 10
    /**
     * Remote page size for tracks; loadTracks turns a page number into an offset of page times
     * this value.
     */
    private val PER_PAGE_TRACKS = 25

    val TAG = "AlbumInfoActivity"
    private var artistId: String? = null

    /**
     * Read from the "is_local_album" extra; it picks the resolver calls, the adapter type, the id
     * type of checked tracks and the play context used by shuffle.
     */
    var isLocalAlbum = false

    lateinit var txtArtist: TextView
    lateinit var background: ImageView
    lateinit var lvTracks: ObservableListView
    lateinit var titleToolbar: TitleToolbar
    
    /**
     * The list handed to the track adapter; the paging check and the buy logic count and scan it
     * after each page arrives.
     */
    val tracks = ArrayList<TrackContent>()
    /**
     * Last requested track page; the scroll listener increments it before calling loadTracks, and
     * page 0 marks the first load.
     */
    var page = 0
    /**
     * Set when a track request starts and cleared when a non-null page arrives, so the scroll
     * listener does not request the same next page twice.
     */
    var loading = false
    /**
     * Becomes false once the tracks list holds at least the album's reported track count.
     */
    var hasMoreTracks = true

    lateinit var adapter: BaseAlbumTrackListAdapter
    lateinit var albumActionView: AlbumActionView
    private lateinit var majorsContainer: View

    /**
     * Null until the first page shows that some track is not bought; the TrackBuyEvent handler
     * removes this button from the toolbar.
     */
    private var btnAdditionalBuy: ImageButton? = null

    /**
     * Spinner row kept hidden until a page reports more tracks, and removed from the list for good
     * once none remain.
     */
    private lateinit var loadingFooter: View
    
    private lateinit var likersContainer: View

    lateinit var albumHeader: View
    lateinit var albumFooter: View

    lateinit var progressDialog: BeatProgressDialog

    /**
     * Only one of these two lists is used for a given album: local track ids are stored as Long
     * and remote ones as String, because the two play contexts take different id types.
     */
    val localAlbumCheckedTrackIds = ArrayList<Long>()
    val remoteAlbumCheckedTrackIds = ArrayList<String>()

    /**
     * Builds the views and starts the album lookup; everything that needs the album happens in the
     * result handler.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_albuminfo)
        lvTracks = findViewById(R.id.lv_tracks) as ObservableListView
        titleToolbar = findViewById(R.id.title_toolbar) as TitleToolbar
        background = findViewById(R.id.background) as ImageView

        // Header and footer are inflated with no parent because the ListView adds them as its own
        // rows below.
        albumHeader = inflate(R.layout.header_albuminfo, null)
        albumFooter = inflate(R.layout.footer_albuminfo, null)
        likersContainer = albumFooter.findViewById(R.id.likers_container)
        majorsContainer = albumFooter.findViewById(R.id.majors_container)

        txtArtist = albumHeader.findViewById(R.id.txt_artist) as TextView
        loadingFooter = LayoutInflater.from(this).inflate(R.layout.loading_footer, null)
        loadingFooter.visibility = View.GONE

        // Header and footers are attached before the adapter is set in the album callback, and the
        // loading footer sits above the album footer.
        lvTracks.addHeaderView(albumHeader)
        lvTracks.addFooterView(loadingFooter)
        lvTracks.addFooterView(albumFooter)

        // The dialog stays up until the album cover load ends or the lookup fails.
        progressDialog = BeatProgressDialog(this)
        progressDialog.show()

        // The same extra holds a media id for local albums and an album id for remote ones.
        albumId = intent.extras.getString("album_id")
        isLocalAlbum = intent.extras.getBoolean("is_local_album")

        // One handler serves both lookups; a null album or an error closes the activity.
        val albumListWithTotalCountResultHandler = object : BaseResolver.AlbumListWithTotalCountResultHandler<Any> {
            override fun onSuccess(result: Any?) {
                val album = result as AlbumContent?
                if (album == null) {
                    progressDialog.dismiss()
                    finish()
                } else {
                    this@AlbumInfoActivity.album = album
                    // A missing track count becomes 0, which also makes hasMoreTracks false after
                    // the first page.
                    val trackCount = album!!.getTracksCount()?.toInt() ?: 0

                    titleToolbar.setTitle(album.getName() ?: "")
                    // The subtitle ends with the separator even when the cover artist name is
                    // empty, so updateTitleToolbar can append artist names taken from the tracks.
                    titleToolbar.setSubtitle(resources.getQuantityString(R.plurals.track_count, trackCount, trackCount) + " ・ " + (album.getCoverArtistName() ?: ""))
                    // The progress dialog closes and the list appears when the background cover
                    // load ends, whether it completes, fails or is cancelled.
                    ImageHelper.displayAlbumCover(album, background, object : SimpleImageLoadingListener() {
                        override fun onLoadingComplete(imageUri: String?, view: View?, loadedImage: Bitmap?) {
                            progressDialog.dismiss()
                            lvTracks.visibility = View.VISIBLE
                        }

                        override fun onLoadingFailed(imageUri: String?, view: View?, failReason: FailReason?) = onLoadingComplete(imageUri, view, null)

                        override fun onLoadingCancelled(imageUri: String?, view: View?) = onLoadingComplete(imageUri, view, null)
                    })

                    // The concrete adapter follows isLocalAlbum; both share the activity's tracks
                    // list and the album.
                    adapter = (if (isLocalAlbum) LocalAlbumTrackAdapter(this@AlbumInfoActivity, this@AlbumInfoActivity.tracks, album, TrackItemView.TrackItemViewStyle.NewAlbumStyle) else RemoteAlbumTrackAdapter(this@AlbumInfoActivity, this@AlbumInfoActivity.tracks, album, TrackItemView.TrackItemViewStyle.NewAlbumStyle)) as BaseAlbumTrackListAdapter
                    // Checking or unchecking keeps the action view's selection and the matching id
                    // list in step, then relabels the shuffle button with the number of checked
                    // tracks, or with the plain shuffle text when none are checked.
                    adapter.setOnTrackCheckedListener(object : BaseAlbumTrackListAdapter.OnTrackCheckedListener {
                        override fun onChecked(trackId: String) {
                            albumActionView.selectedTracks.add(trackId)
                            albumActionView.updateCheck()
                            if (isLocalAlbum) {
                                // Local track ids must be numeric strings here, since toLong
                                // throws otherwise.
                                localAlbumCheckedTrackIds.add(trackId.toLong())
                            } else {
                                remoteAlbumCheckedTrackIds.add(trackId)
                            }
                            val txtShuffle = albumHeader.findViewById(R.id.txt_shuffle) as TextView
                            // Only one list can be non-empty for a given album, so the remote
                            // count is tried first and then the local one.
                            if (remoteAlbumCheckedTrackIds.size > 0) {
                                txtShuffle.text = getString(R.string.txt_shuffle_selected, remoteAlbumCheckedTrackIds.size)
                            } else if (localAlbumCheckedTrackIds.size > 0) {
                                txtShuffle.text = getString(R.string.txt_shuffle_selected, localAlbumCheckedTrackIds.size)
                            } else {
                                txtShuffle.text = string(R.string.txt_local_shuffle)
                            }
                        }

                        override fun onUnchecked(trackId: String) {
                            albumActionView.selectedTracks.remove(trackId)
                            albumActionView.updateCheck()
                            if (isLocalAlbum) {
                                localAlbumCheckedTrackIds.remove(trackId.toLong())
                            } else {
                                remoteAlbumCheckedTrackIds.remove(trackId)
                            }
                            val txtShuffle = albumHeader.findViewById(R.id.txt_shuffle) as TextView
                            if (remoteAlbumCheckedTrackIds.size > 0) {
                                txtShuffle.text = getString(R.string.txt_shuffle_selected, remoteAlbumCheckedTrackIds.size)
                            } else if (localAlbumCheckedTrackIds.size > 0) {
                                txtShuffle.text = getString(R.string.txt_shuffle_selected, localAlbumCheckedTrackIds.size)
                            } else {
                                txtShuffle.text = string(R.string.txt_local_shuffle)
                            }
                        }
                    })
                    lvTracks.adapter = adapter
                    // Handles two jobs: posting scroll deltas and idle state on the EventBus, and
                    // triggering the next track page at the bottom.
                    lvTracks.setOnScrollListener(object : AbsListView.OnScrollListener {
                        override fun onScrollStateChanged(absListView: AbsListView?, scrollState: Int) {
                            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                                EventBus.getDefault().post(Events.HomeScrollIdleEvent())
                            }
                        }

                        // Estimated offset from the previous onScroll call, used to post only the
                        // change.
                        var oldScrollY = 0
                        override fun onScroll(absListView: AbsListView?, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
                            if (lvTracks.childCount > 0) {
                                val firstChildView = lvTracks.getChildAt(0)
                                // Estimates the scroll offset as if every row had the first
                                // visible child's height, e.g. position 3, height 100 and top -40
                                // give 40 + 300 = 340.
                                val scrollY = -firstChildView.top + lvTracks.firstVisiblePosition * firstChildView.height
                                EventBus.getDefault().post(Events.HomeScrollEvent(scrollY - oldScrollY))
                                oldScrollY = scrollY
                            }

                            if (lvTracks.adapter != null) {
                                if (lvTracks.childCount > 0) {
                                    // The count includes the header and footer rows, so the bottom
                                    // is reached when the last footer is visible and its bottom
                                    // lies within the list height.
                                    if (lvTracks.lastVisiblePosition >= 0) {
                                        // when the last item is visible.
                                        if (lvTracks.lastVisiblePosition == lvTracks.adapter.count - 1) {
                                            // if we reach bottom.
                                            if (lvTracks.getChildAt(lvTracks.childCount - 1).bottom <= lvTracks.height) {
                                                // if we must load more data.
                                                if (this@AlbumInfoActivity.hasMoreTracks && !this@AlbumInfoActivity.loading) {
                                                    // The field page is advanced before the call, so the
                                                    // result handler sees the new value when it checks
                                                    // for the first page.
                                                    page += 1
                                                    loadTracks(page)
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    })

                    txtArtist.text = album.getCoverArtistName()

                    val txtTitle = albumHeader.findViewById(R.id.txt_title) as TextView
                    txtTitle.text = album.getName()

                    val txtAlbumInfo = albumHeader.findViewById(R.id.txt_album_info) as TextView
                    // The header line joins the localized track count with the release string,
                    // e.g. "12 tracks・" followed by the date text.
                    txtAlbumInfo.text = resources.getQuantityString(R.plurals.track_count, trackCount, trackCount) + "・" + album.getReleasedString()

                    albumActionView = albumHeader.findViewById(R.id.album_action_view) as AlbumActionView
                    albumActionView.setAlbum(album)

                    // The header cover is sized by screen width, while the background cover above
                    // drives the dialog.
                    val albumCoverView = albumHeader.findViewById(R.id.iv_cover) as SquareImageView
                    ImageHelper.displayAlbumCover(album, albumCoverView, ScreenUtil.getDisplaySize().x)
                    albumCoverView.setOnClickListener {
                        // The full-screen viewer gets a file path for local albums and a URL for
                        // remote ones.
                        ImageShowActivity.start(this@AlbumInfoActivity, if (isLocalAlbum) this@AlbumInfoActivity.album?.getCoverFilepath() else this@AlbumInfoActivity.album?.getCoverUrl())
                    }
                    val btnShuffle = albumHeader.findViewById<View>(R.id.btn_shuffle)
                    // Global builds hide the button, but it still gets its listener below.
                    if (BeatPreference.isGlobalVersion()) {
                        btnShuffle.visibility = View.GONE
                    }
                    // Shuffle plays the checked tracks when any exist, otherwise every loaded
                    // track, and requests playback over the EventBus.
                    btnShuffle.setOnClickListener {
                        if (isLocalAlbum) {
                            val playContext: AbstractBeatPlayContext<Long, Long>
                            if (localAlbumCheckedTrackIds.size > 0) {
                                // A random start index in the range from 0 to size minus 1, e.g.
                                // with 4 checked tracks Math.random() * 4 truncates to 0, 1, 2 or
                                // 3.
                                playContext = LocalAlbumPlayContext(this@AlbumInfoActivity.album?.getMediaIdLong() ?: albumId.toLong(), localAlbumCheckedTrackIds, (Math.random() * localAlbumCheckedTrackIds.size).toInt())
                            } else {
                                val trackIds = ArrayList<Long>()
                                for (track in tracks) {
                                    trackIds.add(track.getMediaIdLong())
                                }
                                // With nothing checked, the local context gets all loaded track
                                // ids and start index 1, with the album media id falling back to
                                // the albumId extra.
                                playContext = LocalAlbumPlayContext(this@AlbumInfoActivity.album?.getMediaIdLong() ?: albumId.toLong(), trackIds, 1)
                            }
                            playContext.setShuffle(true, true)
                            EventBus.getDefault().post(Events.RequestPlayEvent(playContext))
                        } else {
                            val playContext: AbstractBeatPlayContext<*, *>
                            if (remoteAlbumCheckedTrackIds.size > 0) {
                                // Checked remote tracks are played as a plain id list with a
                                // random start index; unchecked playback uses the album context
                                // instead.
                                playContext = RemoteListPlayContext("album", remoteAlbumCheckedTrackIds, (Math.random() * remoteAlbumCheckedTrackIds.size).toInt())
                            } else {
                                val trackIds = ArrayList<String>()
                                for (track in tracks) {
                                    trackIds.add(track.getId())
                                }
                                playContext = RemoteAlbumPlayContext(this@AlbumInfoActivity.album?.getAlbumId(), trackIds)
                            }
                            playContext.setShuffle(true, true)
                            EventBus.getDefault().post(Events.RequestPlayEvent(playContext))
                        }
                    }

                    // Footer sections load in parallel with the first track page; for a local
                    // album getArtistId is still null at this point until the artist lookup in
                    // loadTracks sets it.
                    loadFooterData()
                    loadMajorAlbums()
                    loadTracks(0)
                }
            }

            override fun onError(reason: Throwable?) {
                Log.e(TAG, "Error on getAlbumByMediaId()")
                progressDialog.dismiss()
                finish()
            }
        }

        // Local albums are looked up by media id and remote ones by album id, both into the same
        // handler.
        if (isLocalAlbum) {
            AlbumResolver.i(this).getAlbumByMediaId(albumId, albumListWithTotalCountResultHandler)
        } else {
            AlbumResolver.i(this).getAlbumByAlbumId(albumId, albumListWithTotalCountResultHandler)
        }

        // The toolbar starts transparent and fades in as the list scrolls.
        titleToolbar.setBackgroundAlpha(0f)
        lvTracks.setScrollViewCallbacks(object : ObservableScrollViewCallbacks {
            override fun onScrollChanged(scrollY: Int) {
                // Alpha grows linearly with scroll: 0 at the top, 0.5 at half of px(120), and 1 at
                // px(120); a negative scrollY gives 0.
                val alpha = Math.max(0f, scrollY.toFloat() / px(120).toFloat())
                titleToolbar.setBackgroundAlpha(alpha)
            }
        })

        // Subscribes the activity to the events handled by the onEventMainThread methods;
        // onDestroy undoes it.
        register()
    }

    /**
     * Unsubscribes before the activity is torn down so no event reaches destroyed views.
     */
    override fun onDestroy() {
        unregister()
        super.onDestroy()
    }

    /**
     * Requests one page of tracks; the handler appends it, updates the paging state and, on every
     * page, resolves the artist for links, the GA log and major albums.
     */
    internal fun loadTracks(page: Int) {
        loading = true
        // A track banner ad is fetched only with the first page and only outside the global
        // version.
        if (page == 0 && !BeatPreference.isGlobalVersion()) {
            val radioService = RadioService(this@AlbumInfoActivity)
            BeatApp.getInstance().then(radioService.radioSessionId, object : CompleteCallable<Any> {
                override fun onComplete(sessionId: Any?, throwable: Throwable?) {
                    // Without a radio session id the ad request is skipped.
                    val finalSessionId = sessionId as String? ?: return

                    val getAdAndSetTrackDisplay: (String?) -> Unit = getAdAndSetTrackDisplay@ { advertisingId ->
                        val radioAdPromise = RadioService(this@AlbumInfoActivity).with(advertisingId)
                                .checkAdNewPolicy(
                                        finalSessionId,
                                        BeatPlaybackService.getPlayedTime(),
                                        BeatPlaybackService.getTodayPlayedTime(),
                                        -1,
                                        BeatPreference.isAdDebugMode(this@AlbumInfoActivity, "album_track_banner"),
                                        true,
                                        "album_track_banner"
                                )

                        // A null ad leaves the adapter without a banner; the throwable is not
                        // inspected.
                        BeatApp.getInstance().then(radioAdPromise, object : CompleteCallable<Any> {
                            override fun onComplete(radioAd: Any?, throwable: Throwable?) {
                                val ad = radioAd as RadioAd?;
                                if (ad != null) {
                                    adapter.setTrackDisplayAd(ad)
                                }
                            }
                        })
                    }

                    // The ad is requested even when no advertising id is available, passing null
                    // in its place.
                    AdvertisingHelper.getAdvertisingId(object : AdvertisingHelper.Callback {
                        override fun onSuccess(advertisingId: String?) {
                            getAdAndSetTrackDisplay(advertisingId)
                        }

                        override fun onFailed(e: Exception?) {
                            getAdAndSetTrackDisplay(null)
                        }
                    })
                }
            })
        }

        // Handles a track page; a null result is ignored, which leaves loading set.
        val handler = object : BaseResolver.AlbumListWithTotalCountResultHandler<Any> {
            override fun onSuccess(result: Any?) {
                val tracks = result as List<TrackContent>?
                if (tracks != null) {
                    // Adds the page through the adapter, and the size check below reads the list
                    // the adapter was created with.
                    adapter.addTracks(tracks)
                    adapter.notifyDataSetChanged()

                    val currentCount = this@AlbumInfoActivity.tracks.size
                    val trackCount = album?.getTracksCount()?.toInt() ?: 0

                    // Example: with 60 reported tracks and 50 loaded, more remain; at 60 or more,
                    // paging stops.
                    hasMoreTracks = currentCount < trackCount

                    loading = false

                    // Removing the footer is permanent, so it is only done once the end has been
                    // reached.
                    if (hasMoreTracks) {
                        loadingFooter.visibility = View.VISIBLE
                    } else {
                        loadingFooter.visibility = View.GONE
                        lvTracks.removeFooterView(loadingFooter)
                    }

                    // Reads the field page, so the buy button is only considered for the first
                    // page.
                    if (this@AlbumInfoActivity.page <= 0) {
                        // True only if every loaded track is bought; an empty list gives true, so
                        // no button is added.
                        val allBought = this@AlbumInfoActivity.tracks
                                .map { track -> track.isBought() }
                                .fold(true) { all, trackBought -> all && trackBought }
                        if (!allBought && !BeatPreference.isGlobalVersion()) {
                            //create buy all button if not all tracks are bought.
                            btnAdditionalBuy = titleToolbar.addAdditionalImageButton(R.drawable.icon_music_buy, View.OnClickListener {
                                val selectedTrackIds = ArrayList<String>()
                                for (track in this@AlbumInfoActivity.tracks) {
                                    selectedTrackIds.add(track.getId())
                                }
                                buyTrack(selectedTrackIds)
                            })
                        }
                    }

                    // Local albums find their artist through the first track's artist media id;
                    // with no tracks nothing else is loaded.
                    if (isLocalAlbum) {
                        if (this@AlbumInfoActivity.tracks.isEmpty()) return
                        ArtistResolver.i(this@AlbumInfoActivity).getArtistByMediaId(this@AlbumInfoActivity.tracks[0].getArtistMediaId(), object : BaseResolver.AlbumListWithTotalCountResultHandler<Any> {
                            override fun onSuccess(result: Any?) {
                                val artist = result as ArtistContent?
                                if (artist != null) {
                                    // This id is what getArtistId returns for local albums, so
                                    // sendGALog and loadMajorAlbums read it only after this line.
                                    this@AlbumInfoActivity.artistId = artist.getArtistId()
                                    albumFooter.findViewById<View>(R.id.majors_container).visibility = View.GONE
                                    txtArtist.setOnClickListener { v ->
                                        if (!TextUtils.isEmpty(this@AlbumInfoActivity.artistId)) {
                                            ArtistInfoActivity.start(this@AlbumInfoActivity, this@AlbumInfoActivity.artistId!!)
                                        }
                                    }

                                    //display hyper linked artist name.
                                    if (TextUtils.isEmpty(album?.getCoverArtistName())) {
                                        // With no cover artist name, names are built from the
                                        // tracks and added to the subtitle and header.
                                        updateTitleToolbar()
                                    }
                                    loadMajorAlbums()

                                    sendGALog()
                                    this@AlbumInfoActivity.loadMajorAlbums()
                                }
                            }

                            override fun onError(reason: Throwable?) {
                                Log.e(TAG, "Error on getArtistByMediaId()")
                            }
                        })
                    } else {
                        // Remote albums ask for the album's artists; a null result is treated as
                        // an empty list.
                        ArtistResolver.i(this@AlbumInfoActivity).getAlbumArtists(album?.getAlbumId(), object : BaseResolver.AlbumListWithTotalCountResultHandler<Any> {
                            override fun onSuccess(result: Any?) {
                                var artists = result as List<ArtistContent>?
                                if (artists == null) {
                                    artists = ArrayList<ArtistContent>()
                                }

                                // Major albums are only meaningful for a single artist, so the
                                // section is hidden for zero or several artists.
                                if (artists.size != 1) {
                                    albumFooter.findViewById<View>(R.id.majors_container).visibility = View.GONE
                                }

                                // With a cover artist name, that name stays and only gets a click
                                // target; without one, names come from the tracks.
                                if (TextUtils.isEmpty(album?.getCoverArtistName())) {
                                    //display hyper linked artist name.
                                    updateTitleToolbar()
                                } else {
                                    val finalArtists = artists
                                    // One artist opens its page directly; otherwise the artist
                                    // list is passed to the selector screen.
                                    txtArtist.setOnClickListener { v ->
                                        if (finalArtists.size == 1) {
                                            ArtistInfoActivity.start(this@AlbumInfoActivity, finalArtists[0].getArtistId())
                                        } else {
                                            //show artist selector activity.
                                            val intent = Intent(this@AlbumInfoActivity, ArtistSelectActivity::class.java)
                                            val list = finalArtists.toMutableList()
                                            intent.putParcelableArrayListExtra("artists", list as ArrayList<ArtistContent>)
                                            startActivity(intent)
                                        }
                                    }
                                }

                                sendGALog()
                            }

                            override fun onError(energetic: Throwable?) {
                                Log.e(TAG, "Error on getAlbumArtists()")
                            }
                        })
                    }
                }
            }

            override fun onError(reason: Throwable?) {
                Log.e(TAG, "Error on LocalAlbumInfoActivity#getAlbumTracksByMediaId", reason)
            }
        }

        if (isLocalAlbum) {
            TrackResolver.i(this@AlbumInfoActivity).getAlbumTracksByMediaId(this@AlbumInfoActivity.album?.getMediaIdLong()!!, handler)
        } else {
            TrackResolver.i(this@AlbumInfoActivity).getAlbumTracks(this@AlbumInfoActivity.album?.getAlbumId(), page * PER_PAGE_TRACKS, PER_PAGE_TRACKS, handler)
        }
    }

    /**
     * Builds the artist text from the loaded tracks, keeping the order in which each name first
     * appears and dropping duplicates; this only happens while page is 0 or less.
     */
    fun updateTitleToolbar() {
        // set subtitle info.
        if (page <= 0) {
            val artists = ArrayList<String>()
            val artistIds = ArrayList<String>()
            for (track in this@AlbumInfoActivity.tracks) {
                val artistName = track.getArtistName()
                if (!TextUtils.isEmpty(artistName)) {
                    if (!artists.contains(artistName)) {
                        artists.add(artistName)
                    }

                    // An artist id is kept only for tracks whose name is non-empty, so names and
                    // ids are collected from the same tracks.
                    if (!artistIds.contains(track.getArtistId())) {
                        artistIds.add(track.getArtistId())
                    }
                }
            }
            // With no artist names, the header artist line is hidden and the subtitle is left as
            // it was.
            if (artists.size == 0) {
                // if artist names cannot be found, hide the text field.
                txtArtist.visibility = View.GONE
            } else {
                // Up to two names are joined with commas; more become the first two plus a count,
                // e.g. 5 names give names 1 and 2 and the number 3.
                var artistNameString: String?
                if (artists.size <= 2) {
                    artistNameString = TextUtil.join(artists, ", ")
                } else {
                    artistNameString = getString(R.string.n_people_more, artists[0], artists[1], artists.size - 2)
                }

                // Appends to the current subtitle, which already ends with the separator set in
                // the album callback.
                titleToolbar.setSubtitle(titleToolbar.txtSubtitle.text.toString() + artistNameString)
                txtArtist.text = artistNameString
                // The selector gets artist ids here, not parcelable artists as in the remote click
                // path.
                txtArtist.setOnClickListener { view ->
                    val intent = Intent(this@AlbumInfoActivity, ArtistSelectActivity::class.java)
                    intent.putStringArrayListExtra("artist_ids", artistIds)
                    startActivity(intent)
                }
            }
        }
    }

    /**
     * Fetches the first likers page and rebuilds the likers section, hiding it when there are none
     * or the request fails.
     */
    private fun getAlbumLikers(realAlbumId: String?) {
        UserResolver.i(this@AlbumInfoActivity).getAlbumLikers(realAlbumId, 1, PER_PAGE_LIKERS, object : BaseResolver.AlbumListWithTotalCountResultHandler<Any> {
            override fun onSuccess(result: Any?) {
                // A null result is treated as zero likes with no users.
                val pageResult = result as Pair<Int, List<UserContent>>?
                val itemsCountAndUsers = pageResult ?: Pair(0, ArrayList<UserContent>())
                val likesCount = itemsCountAndUsers.first
                val users = itemsCountAndUsers.second.toMutableList()
                if (likesCount == 0) {
                    // if there are no likers, then hide container.
                    likersContainer.visibility = View.GONE
                } else {
                    albumFooter.findViewById<View>(R.id.likers_container).visibility = View.VISIBLE
                    // show likers and description.
                    // insert profile image using user content.
                    var usersContainer = albumFooter.findViewById(R.id.lv_likers) as LinearLayout
                    // Old avatars are cleared first, because LikeAlbumStatusEvent can call this
                    // again on the same footer.
                    usersContainer.removeAllViews()
                    for (user in users) {
                        val userProfileView = ProfileImageView(this@AlbumInfoActivity)
                        // Each avatar is a 56 by 56 px square with 4 px on each side.
                        val params = LinearLayout.LayoutParams(px(56), px(56))
                        params.leftMargin = px(4)
                        params.rightMargin = px(4)
                        userProfileView.layoutParams = params
                        userProfileView.setUser(user)
                        usersContainer.addView(userProfileView)
                    }

                    // show desc using likes count
                    val numberOfPeople = resources.getQuantityString(R.plurals.n_people, likesCount, TextUtil.numStr(likesCount))
                    val txtLikersCount = albumFooter.findViewById(R.id.txt_likers_count) as TextView
                    txtLikersCount.text = numberOfPeople
                    // The paging screen gets the liker API method, its parameter name and the
                    // album id, with an empty string when the album has no id.
                    txtLikersCount.setOnClickListener { v -> UserPagingActivity.start(this@AlbumInfoActivity, string(R.string.album_likers), numberOfPeople, "user.get_album_likers", "album_id", this@AlbumInfoActivity.album?.getAlbumId() ?: "") }
                }
            }

            override fun onError(reason: Throwable?) {
                likersContainer.visibility = View.GONE
            }
        })
    }

    /**
     * Local albums first need a remote album id guessed from the media id; with none found, the
     * likers section is hidden.
     */
    internal fun loadFooterData() {
        if (isLocalAlbum) {
            AlbumResolver.i(this@AlbumInfoActivity).guessAlbumIdByMediaId(album?.getMediaId(), object : BaseResolver.AlbumListWithTotalCountResultHandler<Any> {
                override fun onSuccess(result: Any?) {
                    val realAlbumId = result as String?
                    if (TextUtils.isEmpty(realAlbumId)) {
                        likersContainer.visibility = View.GONE
                    } else {
                        getAlbumLikers(realAlbumId)
                    }
                }

                override fun onError(reason: Throwable?) {
                    Log.e(TAG, "Error on loadFeooterData", reason)
                    likersContainer.visibility = View.GONE
                }
            })
        } else {
            // Remote albums already carry their album id.
            getAlbumLikers(album?.getAlbumId())
        }
    }

    /**
     * Shows up to 4 "major" albums of the artist from getArtistId, with a link to the full list; a
     * count of zero or an error hides the section.
     */
    internal fun loadMajorAlbums() {
        AlbumResolver.i(this@AlbumInfoActivity).getAlbumsByArtistIdAndType(
                this@AlbumInfoActivity.getArtistId(),
                "major",
                1,
                4,
                object : BaseResolver.AlbumListWithTotalCountResultHandler<Any> {
                    override fun onSuccess(result: Any?) {
                        val pageResult = result as Pair<Int, List<AlbumContent>>?
                        val itemsCountAndAlbums = pageResult ?: Pair(0, ArrayList<AlbumContent>())
                        val albumCount = itemsCountAndAlbums.first
                        val albums = itemsCountAndAlbums.second.toMutableList()
                        // The decision uses the reported total count, not the size of the returned
                        // list.
                        if (albumCount == 0) {
                            // if there are no albums, then hide container.
                            majorsContainer.visibility = View.GONE
                        } else {
                            val listener = object : AdapterView.OnItemClickListener {
                                override fun onItemClick(av: AdapterView<*>?, view: View?, index: Int, id: Long) {
                                    val item = av?.adapter?.getItem(index)
                                    // Opens another album screen with the same locality as this
                                    // one, passing a media id for local albums and an album id
                                    // otherwise.
                                    AlbumInfoActivity.start(
                                            this@AlbumInfoActivity,
                                            if (isLocalAlbum) (item as AlbumContent).getMediaId() else (item as AlbumContent).getAlbumId(),
                                            isLocalAlbum
                                    )
                                }
                            }

                            // show info about main albums
                            val txtMainCount = albumFooter.findViewById(R.id.txt_major_count) as TextView
                            val gridView = albumFooter.findViewById(R.id.lv_majors) as NonScrollableGridView

                            // make custom adapter
                            gridView.adapter = MusicAlbumsAdapter(this@AlbumInfoActivity, albums, true)
                            gridView.setOnItemClickListener(listener)

                            // show album count
                            val numberOfAlbum = resources.getQuantityString(R.plurals.num_of_album, albumCount, albumCount)
                            txtMainCount.text = numberOfAlbum
                            txtMainCount.setOnClickListener { v -> AlbumPagingActivity.start(this@AlbumInfoActivity, string(R.string.other_artist_albums), numberOfAlbum, this@AlbumInfoActivity.getArtistId() ?: "", "major", false) }
                        }
                    }

                    override fun onError(reason: Throwable?) {
                        Log.e(TAG, "Error on getAlbumsByArtistIdAndType()")
                        majorsContainer.visibility = View.GONE
                    }
                })
    }

    /**
     * Each call builds a new state machine, feeds it the album name and artist id as data, and
     * sends the album screen view.
     */
    internal fun sendGALog() {
        gaState = GAStateMachine()
        gaState!!.transition(GAValue.STATE.DATA, GAStateMachine.convert(GAValue.STATE.DATA, GAHelper.getNameUnderBarIdString(album?.getName(), this@AlbumInfoActivity.getArtistId())))
        GAHelper.getInstance().sendScreenView(gaState!!.peekTransition(GAValue.STATE.ALBUM))
    }

    /**
     * For local albums the id comes from the artist lookup in loadTracks and is null until that
     * succeeds; remote albums carry it.
     */
    fun getArtistId(): String? {
        if (isLocalAlbum) {
            return artistId
        } else {
            return album?.getArtistId()
        }
    }

    /**
     * Builds the intent with the two extras that onCreate reads back; the shorter overloads open a
     * remote album.
     */
    companion object {

        fun start(context: Context, albumId: String?) {
            start(context, albumId, false)
        }

        fun start(context: Context, albumId: String?, isLocalAlbum: Boolean) {
            val intent = createIntent(context, albumId, isLocalAlbum)
            context.startActivity(intent)
        }

        fun createIntent(context: Context, albumId: String?): Intent {
            return createIntent(context, albumId, false)
        }

        private fun createIntent(context: Context, albumId: String?, isLocalAlbum: Boolean): Intent {
            val intent = Intent(context, AlbumInfoActivity::class.java)
            intent.putExtra("album_id", albumId)
            intent.putExtra("is_local_album", isLocalAlbum)
            return intent
        }
    }

    /**
     * Null until the album lookup succeeds; later code reaches it with safe calls.
     */
    var album: AlbumContent? = null

    /**
     * Taken from the "album_id" extra; for local albums it is a media id and serves as a fallback
     * for the shuffle context.
     */
    var albumId = ""

    /**
     * Delivered on the main thread by EventBus's onEventMainThread convention; it reloads likers
     * only when the event's album id matches this album.
     */
    fun onEventMainThread(event: Events.LikeAlbumStatusEvent) {
        if (album != null && event.getAlbumId() != null && event.getAlbumId() == album?.getAlbumId()) {
            loadFooterData()
        }
    }

    /**
     * Removes the buy button once every loaded track is either already bought or listed in the
     * event, e.g. one unbought track whose id is in boughtTrackIds counts as bought.
     */
    fun onEventMainThread(event: Events.TrackBuyEvent) {
        // Starts as true and turns false at the first track that is neither bought nor in the
        // event.
        var bought = true
        for (track in tracks!!) {
            if (!track.isBought() && !event.boughtTrackIds.contains(track.getId())) {
                bought = false
            }
        }

        if (bought) {
            titleToolbar.removeAdditionalButton(btnAdditionalBuy)
        }
    }
}
