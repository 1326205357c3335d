/*
 * Shows one mix: a header with its title, track count and date, owner, privacy and favourite
 * state, and a reorderable track list, and wires the play-all, like, share, action-sheet and
 * sync-play buttons. onCreate reads the mix from the arguments and registers for events.
 * onCreateView either loads the mix's tracks or, for a mix without an id, picks a random preset
 * cover; both paths end in init. init builds the adapter, drag support and header, then asks the
 * radio service whether shuffle play is available, which decides how play-all behaves. mixTracks
 * and tracks are shared with the adapter and kept current by the onEventMainThread handlers, and
 * most async callbacks check isAdded before touching views.
 */
package com.valrelor.beat.fragments

import com.valrelor.beat.utils.register
import com.valrelor.beat.utils.unregister
import com.valrelor.beat.utils.color
import com.valrelor.beat.utils.string

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import com.valrelor.beat.BeatApp
import com.valrelor.beat.Events
import com.valrelor.beat.Events.MixChangedEvent
import com.valrelor.beat.Events.MixPlayRequestedEvent
import com.valrelor.beat.Events.MixTrackListEvent
import com.valrelor.beat.Events.MixTrackListSortEvent
import com.valrelor.beat.Events.MixTrackVoiceCaptionStateEvent
import com.valrelor.beat.Events.PlayStateChangeEvent
import com.valrelor.beat.Events.RequestPlayEvent
import com.valrelor.beat.Events.TrackBuyEvent
import com.valrelor.beat.Events.TrackDownloadStatusEvent
import com.valrelor.beat.R
import com.valrelor.beat.activities.BeatActivity
import com.valrelor.beat.activities.NowPlayingActivity
import com.valrelor.beat.activities.musicinfo.MixInfoActivity
import com.valrelor.beat.api.model.MixPresetCover
import com.valrelor.beat.api.model.RadioChannel
import com.valrelor.beat.api.model.SyncPlayChannel
import com.valrelor.beat.api.services.MixService
import com.valrelor.beat.api.services.RadioService
import com.valrelor.beat.api.services.SyncPlayService
import com.valrelor.beat.concurrent.CompleteCallable
import com.valrelor.beat.concurrent.CompleteCallback
import com.valrelor.beat.dialogs.action.MixActionSheet
import com.valrelor.beat.dialogs.action.ShareActionSheet
import com.valrelor.beat.helpers.beans.RadioChannelPlayParameters
import com.valrelor.beat.mix.MixSettingActivity
import com.valrelor.beat.mix.MixTrackListAdapter
import com.valrelor.beat.provider.contents.MixContent
import com.valrelor.beat.provider.contents.MixTrackContent
import com.valrelor.beat.provider.contents.ToastContent
import com.valrelor.beat.provider.contents.TrackContent
import com.valrelor.beat.provider.contents.UserContent
import com.valrelor.beat.provider.resolvers.BaseResolver
import com.valrelor.beat.provider.resolvers.MixResolver
import com.valrelor.beat.provider.resolvers.TrackResolver
import com.valrelor.beat.provider.resolvers.UserResolver
import com.valrelor.beat.services.SyncPlayHostService
import com.valrelor.beat.services.impl.context.MixPlayContext
import com.valrelor.beat.services.impl.context.RadioPlayContext
import com.valrelor.beat.utils.ScreenUtil
import com.valrelor.beat.widgets.BeatProgressBar
import com.valrelor.beat.widgets.BeatToastDialog
import com.valrelor.beat.widgets.MixViewActionBar
import com.valrelor.beat.widgets.draggable.DraggableItemTouchHelperCallback
import com.valrelor.beat.widgets.draggable.OnDraggableItemMoveListener
import com.valrelor.beat.widgets.draggable.OnDraggableItemStartDragListener
import de.greenrobot.event.EventBus
import java.util.Calendar

/**
 * The onEventMainThread methods follow greenrobot EventBus's naming convention; register() in
 * onCreate and unregister() in onDestroy bracket the span in which they can be called.
 */
class MixInfoFragment : BeatFragment() {
    private val TAG = "MixInfoFragment"

    /**
     * Must arrive as the "mix" argument; onCreateView reads it without checking that it was set.
     * MixChangedEvent may later replace it with a new instance.
     */
    lateinit var mix: MixContent
    lateinit var currentUser: UserContent
    lateinit var radioService: RadioService

    private lateinit var txtTitle: TextView
    private lateinit var txtInfo: TextView
    lateinit var btnPlayAll: TextView
    private lateinit var btnLike: ImageButton
    private lateinit var btnShare: ImageButton
    private lateinit var btnEtc: ImageButton
    lateinit var rvTracks: RecyclerView
    /**
     * Stays null until init runs after the tracks load, so handlers that reach it through ?. do
     * nothing before then.
     */
    var adapter: MixTrackListAdapter? = null
    lateinit var progressBar: BeatProgressBar
    lateinit var contentContainer: View

    /**
     * Set by MixPlayRequestedEvent and cleared by PlayStateChangeEvent once it opens the
     * now-playing screen, so one request opens that screen at most once.
     */
    private var playRequestedTrack = false
    /**
     * Last track id the adapter reported as tried; a cancel clears it only when it names the same
     * id, so a stale cancel cannot undo a newer selection.
     */
    var selectedTrack: String? = null
    /**
     * This same list instance is handed to the adapter and the action sheet, and onEndDrag sends
     * it to updateTracks as the new order.
     */
    val mixTracks = ArrayList<MixTrackContent>()
    /**
     * Keyed by track id, matching MixTrackContent.key; download and star events replace entries in
     * place.
     */
    val tracks = HashMap<String, TrackContent>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The !! is covered by the null check just before; without the "mix" key, mix stays
        // uninitialised.
        if (arguments != null && arguments!!.containsKey("mix")) {
            this.mix = arguments!!.getParcelable("mix")
        }

        this.currentUser = UserResolver.i(activity).currentUser
        this.radioService = RadioService(activity)
        register()
    }

    override fun onDestroy() {
        unregister()
        super.onDestroy()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(R.layout.fragment_mixinfo, container, false)

        contentContainer = view.findViewById<View>(R.id.content_container)
        txtTitle = view.findViewById(R.id.txt_title) as TextView
        txtInfo = view.findViewById(R.id.txt_info) as TextView
        btnPlayAll = view.findViewById(R.id.btn_play_all) as TextView
        btnLike = view.findViewById(R.id.btn_like) as ImageButton
        btnShare = view.findViewById(R.id.btn_share) as ImageButton
        btnEtc = view.findViewById(R.id.btn_etc) as ImageButton

        rvTracks = view.findViewById(R.id.rv_tracks) as RecyclerView
        progressBar = view.findViewById(R.id.progress_bar) as BeatProgressBar

        val llm = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        rvTracks.layoutManager = llm

        // Mixes whose smart type is "star" or "received_track" get no etc button, so the
        // MixActionSheet cannot be opened for them.
        val isNewMix = mix.mixSmartType == "star"
        val isInboxMix = mix.mixSmartType == "received_track"
        if (isNewMix || isInboxMix) {
            btnEtc.visibility = View.GONE
        }

        // A mix with an id loads its stored tracks. One without an id has no tracks yet and only
        // gets a preset cover before init.
        if (mix.id != null) {
            val resolver = MixResolver.i(activity)
            resolver.getMixTracksAndTracks(mix, object : BaseResolver.MixTrackListAndTracksMapResultHandler {
                override fun onSuccess(mixTracks: List<MixTrackContent>?, tracks: Map<String, TrackContent>) {
                    // A null list leaves the progress bar showing, because init, which swaps it
                    // for the content, is never called.
                    if (mixTracks != null) {
                        this@MixInfoFragment.mixTracks.clear()
                        this@MixInfoFragment.mixTracks.addAll(mixTracks)

                        // Merges into the existing map rather than replacing it, so entries
                        // already present stay unless the result overwrites them.
                        this@MixInfoFragment.tracks.putAll(tracks)
                        // Runs before init, so the adapter never receives a mix track whose
                        // TrackContent is missing from the map.
                        excludeNotAvailableTrack()

                        init()
                    }
                }

                override fun onError(error: Throwable?) {
                    error?.printStackTrace()
                }
            })
        } else {
            then (MixService(activity).presetCovers, object: CompleteCallback<Any>() {
                override fun onSuccess(value: Any) {
                    val covers = value as List<*>
                    // Picks a uniform index: with 5 covers and a random value of 0.73, 0.73 * 5 =
                    // 3.65 truncates to index 3.
                    val index = (Math.random() * covers.size).toInt()
                    val cover = covers[index] as MixPresetCover
                    mix.setPresetCover(cover.presetCoverId)

                    init()
                }
            })
        }

        btnLike.setOnClickListener {
            val resolver = MixResolver.i(activity)
            // The result is read as a nullable Boolean and null counts as not liked; the toast and
            // the heart icon both follow that value.
            resolver.toggleFavorite(mix.id, object : BaseResolver.AlbumListWithTotalCountResultHandler<Any?> {
                override fun onSuccess(result: Any?) {
                    if (isAdded) {
                        val isLiked = result as Boolean? ?: false
                        val msg = if(isLiked) R.string.mix_favorite else R.string.mix_un_favorite
                        BeatToastDialog.showToast(ToastContent(ToastContent.TYPE.MIX).setTitle(getString(msg, mix.name)))
                        updateFavorite(isLiked)
                    }
                }

                override fun onError(error: Throwable?) {
                    error?.printStackTrace()
                }
            })
        }

        btnShare.setOnClickListener {
            // Assumes the host activity is a BeatActivity, since its supportFragmentManager shows
            // the sheet.
            val beatActivity = activity as BeatActivity
            val sheet = ShareActionSheet()
            val bundle = Bundle()
            bundle.putParcelable("mix", mix)
            // Passing false for "only_external" hands the sheet the mix along with this flag.
            bundle.putBoolean("only_external", false)
            sheet.arguments = bundle
            ShareActionSheet.show(sheet, beatActivity.supportFragmentManager)
        }

        btnEtc.setOnClickListener {
            val beatActivity = activity as BeatActivity
            val sheet = MixActionSheet()
            val bundle = Bundle()
            bundle.putParcelable("mix", mix)
            // Hands over the current list, which no longer holds the tracks removed by
            // excludeNotAvailableTrack.
            bundle.putParcelableArrayList("mix_tracks", mixTracks)
            sheet.arguments = bundle
            sheet.show(beatActivity.supportFragmentManager, "mix_action_sheet")
        }

        // listening together: this device hosts the mix's sync-play channel until stopped
        val actionBar = view.findViewById(R.id.mix_view_action_bar) as MixViewActionBar
        actionBar.setOnStartSyncPlayButtonClickListener(View.OnClickListener {
            then(SyncPlayService(activity).getChannel(mix.id), object : CompleteCallback<SyncPlayChannel>() {
                override fun onSuccess(channel: SyncPlayChannel) {
                    // Each successful lookup starts SyncPlayHostService with the channel as a
                    // Parcelable "channel" extra; activity?. skips the start if the fragment has
                    // been detached by then.
                    activity?.startService(Intent(activity, SyncPlayHostService::class.java).putExtra("channel", channel as Parcelable))
                }
            })
        })
        actionBar.setOnStopSyncPlayButtonClickListener(View.OnClickListener {
            // Stops the same service class that the start button launches.
            activity?.stopService(Intent(activity, SyncPlayHostService::class.java))
        })

        return view
    }

    /**
     * Called from async callbacks, so it returns without doing anything if the fragment is no
     * longer attached.
     */
    private fun init() {
        if (isAdded) {
            this.contentContainer.visibility = View.VISIBLE
            this.progressBar.visibility = View.GONE
            // The adapter receives the shared mixTracks and tracks collections, and its try/cancel
            // callbacks keep selectedTrack in step with the user's choice.
            this.adapter = MixTrackListAdapter(activity as BeatActivity, mix, mixTracks, tracks, currentUser, object : MixTrackListAdapter.OnTryToPlayTrackCallback {
                override fun playTried(trackId: String?) {
                    selectedTrack = trackId
                }

                override fun playCanceled(trackId: String?) {
                    if (trackId != null && trackId == selectedTrack) {
                        selectedTrack = null
                    }
                }
            })
            rvTracks.adapter = adapter

            // The adapter must implement OnDraggableItemMoveListener for this cast to succeed. The
            // helper then receives move callbacks through DraggableItemTouchHelperCallback.
            val callback = DraggableItemTouchHelperCallback(adapter as OnDraggableItemMoveListener)
            val helper = ItemTouchHelper(callback)
            helper.attachToRecyclerView(rvTracks)

            adapter?.setOnDraggableItemStartDragListener(object : OnDraggableItemStartDragListener {
                override fun onStartDrag(holder: RecyclerView.ViewHolder) {
                    // Lets the adapter start a drag on a holder of its own choosing instead of
                    // relying only on the helper's built-in gestures.
                    helper.startDrag(holder)
                }

                // When a drag ends, the whole mixTracks list is saved. A non-null result posts
                // MixTrackListSortEvent, and an error shows a toast while the fragment is
                // attached.
                override fun onEndDrag() {
                    if (!isAdded) {
                        return
                    }

                    val resolver = MixResolver.i(activity)
                    resolver.updateTracks(mix.id, mixTracks, object : BaseResolver.AlbumListWithTotalCountResultHandler<Any?> {
                        override fun onSuccess(result: Any?) {
                            if (result != null) {
                                if (isAdded) {
                                    EventBus.getDefault().post(MixTrackListSortEvent())
                                }
                            }
                        }

                        override fun onError(error: Throwable?) {
                            if (isAdded) {
                                BeatToastDialog.showError(R.string.change_order_failed)
                            }
                        }
                    })
                }
            })

            updateHeader()

            // With no session id, or an empty one, availability is never checked, so play-all gets
            // no click listener and keeps the visibility it was inflated with.
            then(radioService.radioSessionId, object : CompleteCallable<Any?> {
                override fun onComplete(result: Any?, error: Throwable?) {
                    val sessionId = result as String?
                    if (isAdded) {
                        if (sessionId != null && !TextUtils.isEmpty(sessionId)) {
                            checkShufflePlayAvailability(sessionId)
                        }
                    }
                }
            })
        }
    }

    /**
     * Uses the iterator's remove so the list can shrink during the walk. For example, keys a,b,c
     * with only a and c in tracks leave a,c.
     */
    private fun excludeNotAvailableTrack() {
        val iter = mixTracks.listIterator()
        while (iter.hasNext()) {
            val mixTrack = iter.next()
            if (!tracks.containsKey(mixTrack.key)) {
                iter.remove()
            }
        }
    }

    /**
     * The error is ignored; a null or missing result is treated as false, which leads to the
     * forced-shuffle branch.
     */
    private fun checkShufflePlayAvailability(radioSessionId: String) {
        then(radioService.getShuffledPlayAvailability(radioSessionId, "mix", mix.id), object : CompleteCallable<Any?> {
            override fun onComplete(result: Any?, error: Throwable?) {
                val shuffleAvailable = result as Boolean? ?: false
                if (isAdded) {
                    updateShufflePlayAvailability(shuffleAvailable, radioSessionId)
                }
            }
        })
    }

    private fun updateShufflePlayAvailability(shuffleAvailable: Boolean, radioSessionId: String) {
        if (!shuffleAvailable) { // Shuffle not available => Always play with shuffle On
            btnPlayAll.setOnClickListener(View.OnClickListener {
                // Builds a play context from the track-id list at index 0, forces shuffle with
                // setShuffle(true, true) and setStartsWith(-1), and posts it as a
                // RequestPlayEvent.
                val playContext = MixPlayContext(mix, MixTrackContent.newListByTrackId(mixTracks), 0)
                playContext.setShuffle(true, true)
                playContext.setStartsWith(-1)

                EventBus.getDefault().post(RequestPlayEvent(playContext))
            })

            // The track count decides the button's visibility in both branches; with zero tracks
            // the listener is still set, but the button stays hidden.
            updatePlayAllButton()
        } else { // Shuffle available
            updatePlayAllButton()
            btnPlayAll.setOnClickListener(View.OnClickListener {
                // Each tap fetches a fresh instant channel for this mix. A null channel or a
                // detached fragment means nothing plays.
                then(radioService.getInstantChannel(radioSessionId, "mix", mix.id), object : CompleteCallable<Any?> {
                    override fun onComplete(result: Any?, error: Throwable?) {
                        val channel = result as RadioChannel?
                        if (isAdded && channel != null) {
                            playChannel(channel, radioSessionId)
                        }
                    }
                })
            })
        }
    }

    /**
     * The parameters are stored on BeatApp first because startRadioPlayContextActivity receives no
     * arguments of its own.
     */
    private fun playChannel(channel: RadioChannel, radioSessionId: String) {
        // start now playing activity
        val params = RadioChannelPlayParameters(null, -1, null, true, null, true, false)
        params.radioChannel = channel
        params.radioSessionId = radioSessionId
        params.setInitiatedBy(RadioPlayContext.InitiatedBy.SYSTEM)

        BeatApp.setRadioChannelPlayParameters(params);

        NowPlayingActivity.startRadioPlayContextActivity();
    }

    fun updateHeader() {
        val createdAt = mix.ownedAtOrCreatedAt
        val cal = Calendar.getInstance()
        cal.time = createdAt
        // Calendar.MONTH is zero-based, hence the +1. January with day 9 gives the month and day
        // parts "01" and "09", so the date reads year.01.09.
        val infoCreatedAt = String.format("%d.%02d.%02d", cal[Calendar.YEAR], cal[Calendar.MONTH] + 1, cal[Calendar.DAY_OF_MONTH])
        val createdBy = mix.createdBy
        // Decides whether this is the viewer's own mix. That choice affects the placeholder title,
        // the title's click action and whether an owner lookup runs.
        val my = currentUser.userId.equals(createdBy)

        // empty title: own mix asks for a name and opens the settings on click
        val title = mix.name
        if (!TextUtils.isEmpty(title)) {
            txtTitle.text = title
            txtTitle.setTextColor(color(R.color.black))
            // updateHeader runs again on MixChangedEvent, so a mix that has just been named must
            // lose the settings click that an untitled header set earlier.
            txtTitle.setOnClickListener(null)
        } else {
            txtTitle.text = string(if (my) R.string.name_this_mix else R.string.untitled_mix)
            txtTitle.setTextColor(color(R.color.ten_black))
            if (my) {
                txtTitle.setOnClickListener(View.OnClickListener {
                    MixSettingActivity.startForResult(activity, mix)
                })
            }
        }

        // Shown right away; for someone else's mix, updateInfo replaces it once the owner has
        // loaded.
        txtInfo.text = makeInfoString(mix.tracksCount, infoCreatedAt)

        // not my mix: show owner name
        if (!my) {
            val resolver = UserResolver.i(activity)
            // Errors are ignored, and a null user or a detached fragment leaves the info line
            // without the owner's name.
            resolver.getUser(createdBy, object : BaseResolver.AlbumListWithTotalCountResultHandler<Any?> {
                override fun onSuccess(result: Any?) {
                    val user = result as UserContent?
                    if (isAdded && user != null) {
                        updateInfo(mix.tracksCount, infoCreatedAt, user.name)
                    }
                }

                override fun onError(error: Throwable?) {

                }
            })
        }

        val isPrivate = !mix.isPublic

        // privacy mode indicator
        val privateIconId = if (isPrivate) R.drawable.icon_mix_private else 0
        // The 4 dp gap is converted to pixels only when the icon is shown; a drawable id of 0
        // removes the icon and the padding drops to 0.
        val privateIconPadding = if (isPrivate) ScreenUtil.toPx(4f) else 0
        txtInfo.setCompoundDrawablesWithIntrinsicBounds(privateIconId, 0, 0, 0)
        txtInfo.compoundDrawablePadding = privateIconPadding

        // Private mixes hide both like and share, and the heart is still updated below even though
        // it is hidden.
        btnLike.visibility = if (isPrivate) View.GONE else View.VISIBLE
        btnShare.visibility = if (isPrivate) View.GONE else View.VISIBLE

        updateFavorite(mix.isMyFavorite)
    }

    private fun updateInfo(trackCount: Int, infoCreatedAt: String, userName: String) {
       // Adds the owner after a bullet-operator separator, for example "<count and date> ∙
       // <name>".
       txtInfo.text = makeInfoString(trackCount, infoCreatedAt) + " \u2219 " + userName
    }

    private fun makeInfoString(trackCount: Int, infoCreatedAt: String): String {
        // The track count and the formatted date are filled into the artist_songs_count string
        // resource.
        return getString(R.string.artist_songs_count, trackCount, infoCreatedAt)
    }

    fun updateFavorite(isFavored: Boolean) {
        val img = if (isFavored) R.drawable.icon_mix_heart_r else R.drawable.icon_mix_heart_g
        btnLike.setImageResource(img)
    }

    fun updatePlayAllButton() {
        // Hidden when the list is empty, which includes the case where excludeNotAvailableTrack
        // removed every track.
        btnPlayAll.visibility = if (mixTracks.size == 0) View.GONE else View.VISIBLE
    }

    fun onEventMainThread(e: MixChangedEvent) {
        // Events with status 1 are ignored. Otherwise the matching mix, or any mix when this one
        // has no id yet, replaces the field and the header is redrawn.
        if (e.status != 1) {
            // equals by id
            val isSameMix = e.mixId != null && e.mixId == mix.id

            if (isSameMix || mix.id == null) {
                mix = e.mix
                updateHeader()
            }
        }
    }

    fun onEventMainThread(e: PlayStateChangeEvent?) {
        // Acts only while resumed, and only on a MixPlayContext for this same mix that is playing
        // and was flagged by MixPlayRequestedEvent.
        if (e != null && e.playContext != null && e.playContext is MixPlayContext && isResumed) {
            // play requested
            val playContext = e.playContext as MixPlayContext
            if (playContext.mix != null && (mix.id != null && mix.id == playContext.mix.id) && e.isPlaying && playRequestedTrack) {
                playRequestedTrack = false
                NowPlayingActivity.start(activity as BeatActivity, NowPlayingActivity.MODE_MIX)
            }
        }
    }

    fun onEventMainThread(e: MixPlayRequestedEvent) {
        if (e.mixId != null && e.isFromUser) {
            val mixId = e.mixId
            // Counts only user-initiated requests for this mix when the host is a MixInfoActivity.
            if (mixId == mix.id && activity is MixInfoActivity) {
                // 선택 트랙
                playRequestedTrack = selectedTrack != null && selectedTrack == e.playableId
            }
        }
    }

    fun onEventMainThread(e: TrackDownloadStatusEvent) {
        // Only status 0 is handled: the track is reloaded by id and the whole list is refreshed,
        // as long as the track is part of this mix.
        when (e.status) {
            0 -> {
                val track = e.storedTrack
                val trackId = track.trackId
                if (tracks.containsKey(trackId)) {
                    val resolver = TrackResolver.i(activity)
                    resolver.getTrackByTrackId(trackId, object : BaseResolver.AlbumListWithTotalCountResultHandler<Any?> {
                        override fun onSuccess(result: Any?) {
                            val track = result as TrackContent
                            tracks.put(trackId, track)
                            notifyTracksChanged()
                        }

                        override fun onError(error: Throwable?) {
                            Log.e(TAG, "TrackResolver.getTrackByTrackId()", error)
                        }
                    })
                }
            }
        }
    }

    fun onEventMainThread(e: MixTrackListEvent) {
        if (mix.id != null && e.mixId == mix.id && !mixTracks.isEmpty()) {
            // 리스트 순서, 길이가 같은지 (추가/삭제 구분)
            val trackIds = e.trackIds
            if (trackIds != null) {
                // Compares against the adapter's item count, then checks each key and its stored
                // position. For example, with count 3, ids [a,b,c] and entries a@0,b@1,c@2, the
                // method returns without refreshing; if b held position 2, the list would refresh.
                val listSize = adapter?.itemCount ?: 0
                if (listSize == trackIds.size) {
                    var same = true
                    var index = 0
                    for (newTrackId in trackIds) {
                        // If the event lists more ids than mixTracks holds, the comparison stops
                        // here and the entries checked so far decide the result.
                        if (index == mixTracks.size) {
                            break
                        }

                        val currentAlbum = mixTracks[index]
                        if (currentAlbum.key != newTrackId || currentAlbum.position != index) {
                            same = false
                            break;
                        }

                        index++
                    }

                    // (순서변경) 동일-> 리스트뷰 미갱신
                    if (same) return
                }
            }

            // (추가/삭제)
            adapter?.refreshTracks()
        }
    }

    fun onEventMainThread(e: MixTrackVoiceCaptionStateEvent?) {
        if (mix.id != null && e != null && e.mixId != null && mix.id == e.mixId) {
            val trackId = e.trackId
            // Every entry with a matching key is updated, so a track that appears twice gets the
            // caption on both rows.
            for (track in mixTracks) {
                if (track.key == trackId) {
                    track.voiceCaptionUrl = e.mixTrack.voiceCaptionUrl
                }
            }
            // Refreshes the whole list even when no entry matched the track id.
            adapter?.notifyDataSetChanged()
        }
    }

    fun onEventMainThread(e: Events.TrackStarStatusEvent) {
        // Only tracks already in the map are replaced, and no refresh is triggered here, so rows
        // show the new state when they are next bound.
        if (tracks.containsKey(e.track.id)) {
            tracks.put(e.track.id, e.track)
        }
    }

    fun onEventMainThread(e: TrackBuyEvent) {
        // Refreshes on any purchase, whether or not the track belongs to this mix.
        adapter?.refreshTracks()
    }

    fun notifyTracksChanged() {
        // Redraws every row; onEventMainThread(TrackDownloadStatusEvent) calls it after replacing
        // a track in the map.
        adapter?.notifyDataSetChanged()
    }

    companion object
}
