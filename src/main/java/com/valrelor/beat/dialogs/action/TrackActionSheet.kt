/*
 * Builds and runs a bottom action sheet for one track, optionally in the context of a mix and one
 * of its entries. show() packs the track, mix entry, mix and the caller's requested option codes
 * into fragment arguments. setContent() reads them back and narrows the requested codes by the
 * track's purchase, local-audio and availability state and the global-version flag. It lists the
 * remaining codes in ascending order under a header with cover, title and artists. Tapping an item
 * calls onOptionClick(), which routes by code; buy, gift and add-to-mix first go through
 * matchAndDo(), which resolves the track and stores the matched copy in the track field before
 * running the action.
 */
package com.valrelor.beat.dialogs.action

import com.valrelor.beat.utils.buyTrack
import com.valrelor.beat.utils.dimen
import com.valrelor.beat.utils.px
import com.valrelor.beat.helpers.MixHelper

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.valrelor.beat.Events
import com.valrelor.beat.R
import com.valrelor.beat.activities.BeatActivity
import com.valrelor.beat.activities.SendActivity
import com.valrelor.beat.activities.musicinfo.TrackInfoActivity
import com.valrelor.beat.api.services.session.SessionBuilder
import com.valrelor.beat.dialogs.CustomerMessageDialogFragment
import com.valrelor.beat.helpers.ImageHelper
import com.valrelor.beat.helpers.MixHelper.RemoveTracksWithUndoResultHandler
import com.valrelor.beat.match.MediaProviderQuery
import com.valrelor.beat.mix.SaveToMixDialogFragment
import com.valrelor.beat.preference.BeatPreference
import com.valrelor.beat.provider.contents.MixContent
import com.valrelor.beat.provider.contents.MixTrackContent
import com.valrelor.beat.provider.contents.TrackContent
import com.valrelor.beat.provider.contents.UserContent
import com.valrelor.beat.provider.resolvers.BaseResolver
import com.valrelor.beat.provider.resolvers.MixResolver
import com.valrelor.beat.provider.resolvers.PlayTrackResolver
import com.valrelor.beat.provider.resolvers.TrackResolver
import com.valrelor.beat.provider.resolvers.UserResolver
import com.valrelor.beat.rights.TrackDownloadHelper
import com.valrelor.beat.widgets.BeatToastDialog
import com.valrelor.beat.widgets.VoiceCaptionRecordPopupDialog
import de.greenrobot.event.EventBus
import java.util.ArrayList
import java.util.TreeMap

/**
 * The host activity must be a BeatActivity, because every click casts activity to it.
 */
class TrackActionSheet : BeatActionSheet() {
    val TAG: String = "TrackActionSheet"
    /**
     * Starts as the argument track and is overwritten by matchAndDo() with the matched copy, which
     * is why the buy and gift actions read this field rather than currentTrack.
     */
    private var track: TrackContent? = null
    internal var mixTrack: MixTrackContent? = null
    private var mix: MixContent? = null
    /**
     * Loaded in setContent() and handed to TrackDownloadHelper for the download option.
     */
    private var currentUser: UserContent? = null
    /**
     * Maps each option code to a (drawable, label string) pair. The TreeMap keeps keys sorted, so
     * items appear in code order: buy 10, gift 20, download 30, add to mix 40, voice caption
     * 50/51, delete 60, remove 70, history 80, share 90, customer service 100.
     */
    private val optionsMap: MutableMap<Int, Pair<Int, Int>> = TreeMap()

    private fun onOptionClick(option: Int) {
        // Snapshot of the track for this click; with no track the click is ignored.
        val currentTrack = track ?: return
        val beatActivity = activity as BeatActivity

        if (option == OPTION_BUY) {
            matchAndDo(currentTrack, 0, Runnable {
                val trackIds = ArrayList<String?>(1)
                // Reads the field, not currentTrack, so the id is the one matchAndDo just stored
                // from the match.
                trackIds.add(track?.getId())
                beatActivity.buyTrack(trackIds)
            })
        } else if (option == OPTION_GIFT) {
            matchAndDo(currentTrack, 0, Runnable {
                val trackId = track?.getId()
                if (trackId != null) {
                    beatActivity.startActivityForResult(SendActivity.createIntent(arrayOf(trackId)), 17)
                }
            })
        } else if (option == OPTION_DOWNLOAD) {
            // Download skips the match step; the helper gets the argument track's id, the default
            // session's auth provider and the current user.
            val trackDownloadHelper = TrackDownloadHelper(activity,
                    currentTrack.getId(),
                    SessionBuilder.defaultBuilder().authProvider,
                    currentUser)
            trackDownloadHelper.requestDownload()
        } else if (option == OPTION_ADD_TO_MIX) {
            matchAndDo(currentTrack, 0, Runnable {
                // After a successful match the field holds the matched track; currentTrack is used
                // only if the field is null.
                SaveToMixDialogFragment.createDialog(beatActivity.supportFragmentManager, track ?: currentTrack)
            })
        } else if (option == OPTION_DELETE) {
            // Deleting works on the device copy, looked up by the media id parsed as a long.
            val mediaId = currentTrack.getMediaId() ?: return
            val localTrack = MediaProviderQuery.getQuery().getTrack(java.lang.Long.parseLong(mediaId), false)
            if (localTrack == null) return // not found on the device

            // Asks for confirmation naming the local title; the yes button sits in the neutral
            // slot and closes the confirmation right after starting the delete.
            val alertBuilder = AlertDialog.Builder(activity)
            alertBuilder.setMessage(
                    activity.getString(R.string.local_confirm_delete, localTrack.title))
                    .setNegativeButton(R.string.local_confirm_delete_no,
                            DialogInterface.OnClickListener { dialog, id -> dialog.dismiss() })
                    .setNeutralButton(R.string.local_confirm_delete_yes,
                            DialogInterface.OnClickListener { dialog, id ->

                                val alist = ArrayList<String?>(1)
                                alist.add(currentTrack.getMediaId())
                                val trackResolver = TrackResolver.create(beatActivity)

                                trackResolver.deleteLocalTracks(alist,
                                        object : BaseResolver.AlbumListWithTotalCountResultHandler<Boolean?> {
                                            override fun onSuccess(data: Boolean?) {
                                                // A null result counts as failure, so the done
                                                // string is used only when the resolver returns
                                                // true.
                                                val strId: Int = if (data?:false)
                                                    R.string.local_confirm_delete_done
                                                else
                                                    R.string.local_confirm_delete_failed

                                                BeatToastDialog.showError(beatActivity.getString(strId, localTrack.title))

                                                // Posted on any completed call, true or false, so
                                                // listeners refresh either way; on error only a log
                                                // line is written.
                                                EventBus.getDefault()
                                                        .post(Events.SelectionCompleteEvent())
                                            }

                                            override fun onError(e: Throwable) {
                                                Log.e(TAG, "Error on TrackResolver#deleteLocalTracks", e)
                                            }
                                        })
                                dialog.dismiss()
                            })
                    .show()
        } else if (option == 70) { // remove from mix
            // Removal is keyed by the mix entry's key and goes through MixHelper with an undo
            // handler.
            if (mixTrack == null) return
            val aTrack = ArrayList<String>(1)
            aTrack.add(mixTrack!!.key ?: "")  // list elements must not be null
            MixHelper.removeTracksWithUndo(activity, mix!!, aTrack, null,
                    RemoveTracksWithUndoResultHandler())
        } else if (option == 80) { // delete from play history
            // Only a track with an id can leave the history; the event carrying that id is posted
            // only when the resolver reports true, and errors are dropped.
            if (currentTrack.getId() == null) return
            PlayTrackResolver.forContext(activity).deletePlayTrack(currentTrack.getId(),
                    object : BaseResolver.AlbumListWithTotalCountResultHandler<Boolean> {
                        override fun onSuccess(data: Boolean?) {
                            if (data ?: false)
                                EventBus.getDefault().post(Events.DeletePlayTrackEvent(currentTrack.getId()))
                        }

                        override fun onError(e: Throwable) {}
                    })
        } else if (option == 90) { // share
            ShareActionSheet.show(activity as BeatActivity, currentTrack, "")
        } else if (option == 100) { // customer track service
            CustomerMessageDialogFragment.showDialog(activity as BeatActivity?, "track", null, currentTrack)
        } else if (option == 50 || option == 51) { // voice caption
            // Loads the mix's tracks, then opens the caption recorder for this entry with that
            // list; a null list opens nothing. Codes 50 and 51 act the same here; setContent()
            // only decides which label shows.
            MixResolver.create(activity).getMixTracks(mix, object : BaseResolver.AlbumListWithTotalCountResultHandler<List<MixTrackContent>?> {
                override fun onSuccess(data: List<MixTrackContent>?) {
                    if (null != data) VoiceCaptionRecordPopupDialog.createVoiceCaptionDialog(beatActivity.supportFragmentManager, mixTrack, data)
                }

                override fun onError(e: Throwable?) {}
            })
        }

        // Every option that gets here dismisses the sheet before any async callback above has run, so
        // those callbacks (buy, gift, add to mix, the local delete, the voice caption popup) use the
        // activity and its fragment manager taken above, which outlive the sheet. The early returns
        // skip this, so the sheet stays open in those cases.
        dismiss()
    }

    override fun setContent() {
        // Keys must match those written by show(); mix_track and mix may be null when the sheet is
        // opened outside a mix.
        track = arguments.getParcelable<TrackContent>("track")
        mixTrack = arguments.getParcelable<MixTrackContent>("mix_track")
        mix = arguments.getParcelable<MixContent>("mix")
        currentUser = UserResolver.create(activity).getCurrentUser()

        // The requested codes. The steps below only remove entries from the full table, and 100
        // passes this first filter even when it was not requested.
        val availableOptions: IntArray = arguments.getIntArray("options")
        optionsMap.clear()

        optionsMap.put(OPTION_BUY, Pair(R.drawable.icon_asheet_buy, R.string.option_label_buy))
        optionsMap.put(OPTION_GIFT, Pair(R.drawable.icon_asheet_gift, R.string.option_label_gift))
        optionsMap.put(OPTION_DOWNLOAD, Pair(R.drawable.icon_asheet_download, R.string.option_label_download))
        optionsMap.put(OPTION_ADD_TO_MIX, Pair(R.drawable.icon_asheet_addmix, R.string.option_label_add_to_mix))
        optionsMap.put(50, Pair(R.drawable.icon_asheet_voice_caption, R.string.option_label_voice_caption))
        optionsMap.put(51, Pair(R.drawable.icon_asheet_voice_caption, R.string.option_label_record_voice_caption))
        optionsMap.put(OPTION_DELETE, Pair(R.drawable.icon_asheet_delete, R.string.option_label_delete))
        optionsMap.put(70, Pair(R.drawable.icon_asheet_delete, R.string.option_label_remove))
        optionsMap.put(80,  Pair(R.drawable.icon_asheet_delete, R.string.option_label_delete_history))
        optionsMap.put(90, Pair(R.drawable.icon_asheet_share, R.string.option_label_share))
        optionsMap.put(100, Pair(R.drawable.icon_asheet_private, R.string.option_label_customer_track_service))

        // Removals are collected first and applied afterward, because removing from a TreeMap
        // while iterating its key set fails the iteration.
        val requiredOptionSet = ArrayList<Int>()
        for (option: Int in optionsMap.keys) {
            if (!availableOptions.contains(option) && option != 100) {
                requiredOptionSet.add(option)
            }
        }
        for (requiredOption: Int in requiredOptionSet) {
            optionsMap.remove(requiredOption)
        }
        // Example: requested [10, 30, 90], bought == 2, no local audio, available, not global. The
        // request filter leaves {10, 30, 90, 100}. bought == 2 drops 10, no local audio drops 60
        // (already gone), and availability drops 100, so the sheet shows download, then share.
        if (track?.bought == 2) {
            optionsMap.remove(OPTION_BUY)
        } else {
            optionsMap.remove(OPTION_DOWNLOAD)
        }

        // Download and delete exclude each other on local audio: a track already on the device
        // offers delete, and any other track has delete hidden.
        if (track?.hasLocalAudio() ?: false) {
            optionsMap.remove(OPTION_DOWNLOAD)
        } else {
            optionsMap.remove(OPTION_DELETE)
        }

        // If the track is not available, buying and gifting are not offered.
        if (track?.isAvailable ?: false) {
            // Customer service (100) therefore appears only for unavailable tracks; for those,
            // download survives only when bought == 2.
            optionsMap.remove(100)
        } else {
            optionsMap.remove(OPTION_BUY)
            optionsMap.remove(OPTION_GIFT)
            if (track?.bought != 2) {
                optionsMap.remove(OPTION_DOWNLOAD)
            }
        }

        val hasVoiceCaption = mixTrack?.getVoiceCaptionUrl() != null

        // Elvis binds tighter than &&, so this means an editable mix (null counts as not editable)
        // with no caption yet. In that case 50 is dropped and 51 kept; in every other case 51 is
        // dropped and 50 kept.
        if (mix?.isEditable() ?: false&&!hasVoiceCaption) optionsMap.remove(50) else optionsMap.remove(51)

        // The global version keeps none of the buy, gift, download, add-to-mix or customer-service
        // codes, whatever was requested.
        if (BeatPreference.isGlobalVersion()) {
            optionsMap.remove(OPTION_BUY)
            optionsMap.remove(OPTION_GIFT)
            optionsMap.remove(OPTION_DOWNLOAD)
            optionsMap.remove(OPTION_ADD_TO_MIX)
            optionsMap.remove(100)
        }

        val items = ArrayList<BeatActionSheet.ActionSheetItem>()
        // Each listener captures its own option code, so a tap reaches the matching branch of
        // onOptionClick().
        for (option: Int in optionsMap.keys) {
            items.add(BeatActionSheet.ActionSheetItem(
                    optionsMap[option]?.first ?: 0,
                    optionsMap[option]?.second ?: 0,
                    View.OnClickListener { onOptionClick(option) }))
        }
        setItems(items)

        // setting track info
        val headerView = LayoutInflater.from(activity).inflate(R.layout.asheet_track_header, null)
        val headerHeight = dimen(R.dimen.action_sheet_header_height)
        headerView.setLayoutParams(LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, headerHeight))
        val ivTrack = headerView.findViewById(R.id.iv_cover) as ImageView
        val txtTitle = headerView.findViewById(R.id.txt_title) as TextView
        val txtArtist = headerView.findViewById(R.id.txt_artist) as TextView
        ImageHelper.displayAlbumCover(track, ivTrack)
        txtTitle.text = track?.name
        // The advisory icon shows only outside the global version, while the padding depends on
        // the flag alone.
        val parentalAdvisory = track?.isParentalAdvisory ?: false
        txtTitle.setCompoundDrawablesWithIntrinsicBounds(
                if (parentalAdvisory && !BeatPreference.isGlobalVersion()) R.drawable.icon_19_39 else 0, 0, 0, 0)
        txtTitle.compoundDrawablePadding = if (parentalAdvisory) px(4) else 0
        // Example: cover artists "A" and featuring "B" give "A (feat. B)". An empty result hides
        // the artist line instead of leaving a blank row.
        var artistNamesString = track?.getCoverArtistNamesString()
        val featuringArtistNamesString = track?.getFeaturingArtistNamesString()
        if (!TextUtils.isEmpty(featuringArtistNamesString)) {
            artistNamesString += " (feat. $featuringArtistNamesString)"
        }
        if (!TextUtils.isEmpty(artistNamesString)) {
            txtArtist.text = artistNamesString
        } else {
            txtArtist.visibility = View.GONE
        }
        // Tapping the header opens the detail screen for the current track field and closes the
        // sheet.
        headerView.setOnClickListener(View.OnClickListener {
            TrackInfoActivity.start(activity, track?.getId())
            dismiss()
        })
        setHeader(headerView)
    }

    /**
     * Wraps the single track in a one-element list for matchTracksAndDo with query type 0.
     */
    private fun matchAndDo(track: TrackContent, queryType: Int, action: Runnable) {
        val trackResolver = TrackResolver.create(activity)

        val alist = ArrayList<TrackContent>(1)
        alist.add(track)

        trackResolver.matchTracksAndDo(alist, 0, object : TrackResolver.MatchHandler {
            // Reports whether anything matched; when nothing did, it shows the fail_to_match
            // error.
            override fun afterMatch(matchedTracks: List<TrackContent>, unmatchedTracks: List<TrackContent>): Boolean {
                if (matchedTracks.size == 0) {
                    BeatToastDialog.showError(R.string.fail_to_match)
                    return false
                }
                return true
            }

            override fun action(matchedTracks: List<TrackContent>, unmatchedTracks: List<TrackContent>) {
                val matchedTrack = matchedTracks[0]
                // the action runs only for a matched track that has an id
                if (matchedTrack.getId() != null) {
                    // Stores the matched copy in the field, so the Runnable, which reads track,
                    // sees it instead of the argument track.
                    this@TrackActionSheet.track = matchedTrack
                    action.run()
                }
            }
        })
    }

    companion object {
        /**
         * These constants share one code space with the bare numbers 50, 51, 70, 80, 90 and 100
         * used in this class; their values also set the display order through optionsMap.
         */
        const val OPTION_BUY = 10
        const val OPTION_GIFT = 20
        const val OPTION_DOWNLOAD = 30
        const val OPTION_ADD_TO_MIX = 40
        const val OPTION_DELETE = 60

        /**
         * options lists the codes the caller allows; setContent() shows a subset of them, possibly
         * with 100 added.
         */
        fun show(activity: BeatActivity, track: TrackContent, mixTrack: MixTrackContent?, mix: MixContent?, options: IntArray): TrackActionSheet {
            val dialog = TrackActionSheet()
            val args = Bundle()
            args.putParcelable("track", track)
            args.putParcelable("mix_track", mixTrack)
            args.putParcelable("mix", mix)
            args.putIntArray("options", options)
            dialog.arguments = args
            // Showing can throw IllegalStateException, for example after the activity has saved
            // its state. That exception is swallowed, and the unshown sheet is still returned.
            try {
                dialog.show(activity.supportFragmentManager, "track_action_sheet")
            } catch (e: IllegalStateException) {
                // the dialog is not shown; ignored
            }

            return dialog
        }
    }
}
