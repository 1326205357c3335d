/*
 * A horizontal bar of album actions: add to mix, share, and a toggle that marks the album as one
 * of the user's own. The public selectedTracks list carries track ids that outside code fills.
 * Add-to-mix sends those ids to the save dialog, or first loads every track of the album when the
 * list is empty. setAlbum stores the album, wires the mix and share buttons and asks the like
 * service for the current state. setAlbumLiked then redraws the toggle, rebinds its click to the
 * opposite service call and posts a LikeAlbumStatusEvent each time it runs.
 */
package com.valrelor.beat.widgets.musicinfo

import com.valrelor.beat.utils.string
import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.valrelor.beat.BeatApp
import com.valrelor.beat.Events
import com.valrelor.beat.R
import com.valrelor.beat.activities.BeatActivity
import com.valrelor.beat.api.services.AlbumLikeService
import com.valrelor.beat.concurrent.CompleteCallback
import com.valrelor.beat.dialogs.action.ShareActionSheet
import com.valrelor.beat.mix.SaveToMixDialogFragment
import com.valrelor.beat.preference.BeatPreference
import com.valrelor.beat.provider.contents.AlbumContent
import com.valrelor.beat.provider.contents.TrackContent
import com.valrelor.beat.provider.resolvers.BaseResolver
import com.valrelor.beat.provider.resolvers.TrackResolver
import com.valrelor.beat.widgets.BeatToastDialog
import de.greenrobot.event.EventBus

class AlbumActionView : LinearLayout {
    private var album: AlbumContent? = null

    /**
     * Track ids chosen for the mix; empty means the whole album. It is emptied after a successful
     * save. Callers that change it should call updateCheck so the label matches the count.
     */
    val selectedTracks = ArrayList<String>()

    private val btnAddToMix: FrameLayout
    private val txtAddToMix: TextView
    private val btnShare: FrameLayout
    private val btnMyAlbum: FrameLayout
    private val txtMyAlbum: TextView

    constructor(context: Context) : this(context, null, 0)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        orientation = HORIZONTAL
        inflate(context, R.layout.album_action_view, this)

        btnAddToMix = findViewById(R.id.btn_add_to_mix) as FrameLayout
        txtAddToMix = findViewById(R.id.txt_add_to_mix) as TextView
        btnShare = findViewById(R.id.btn_share) as FrameLayout
        btnMyAlbum = findViewById(R.id.btn_my_album) as FrameLayout
        txtMyAlbum = findViewById(R.id.txt_my_album) as TextView

        // Only visibility changes here; setAlbum still attaches click listeners to the hidden
        // buttons.
        if (BeatPreference.isGlobalVersion()) {
            btnAddToMix.visibility = View.GONE
            btnMyAlbum.visibility = View.GONE
        }

        // Sets the default icon, label and like listener. Because album is still null here, the
        // event it posts carries a null album id.
        setAlbumLiked(false)
    }

    /**
     * Needs the context to be a BeatActivity, or the cast throws. The dialog receives this same
     * list, and the callback clears it and resets the label.
     */
    private fun addToMix() {
        SaveToMixDialogFragment.createDialog((context as BeatActivity).supportFragmentManager,
                selectedTracks,
                object : SaveToMixDialogFragment.OnAfterSaveToMixListener {
                    override fun onAfterSaveToMix() {
                        selectedTracks.clear()
                        updateCheck()
                    }
                })
    }

    /**
     * Replaces any selection with the id of every track on the album, then opens the mix dialog. A
     * null result leaves the selection alone and opens nothing.
     */
    private fun getAlbumTracksAndAddToMix() {
        TrackResolver.create(context).getAlbumTracks(album?.albumId, object : BaseResolver.AlbumListWithTotalCountResultHandler<Any?> {
            override fun onSuccess(result: Any?) {
                val tracks = result as List<TrackContent>?
                if (tracks != null) {
                    selectedTracks.clear()
                    for (track in tracks) selectedTracks.add(track.getId())
                    addToMix()
                }
            }

            override fun onError(e: Throwable?) {
                // On failure the selection is left as it was and only an error toast is shown.
                BeatToastDialog.showError(R.string.add_track_failed)
            }
        })
    }

    /**
     * Each call replaces both click listeners and starts a new like-state request.
     */
    fun setAlbum(album: AlbumContent?) {
        this.album = album

        btnAddToMix.setOnClickListener {
            if (selectedTracks.size == 0) {
                getAlbumTracksAndAddToMix()
            } else {
                addToMix()
            }
        }

        btnShare.setOnClickListener {
            // This album is the setAlbum parameter captured by the lambda, so a null album makes
            // the share tap do nothing.
            album?.let {
                val activity = context as BeatActivity
                // Share sheet limited to external targets
                val sheet = ShareActionSheet()
                val bundle = Bundle()
                bundle.putParcelable("album", album)
                bundle.putBoolean("only_external", true)
                sheet.arguments = bundle
                ShareActionSheet.show(sheet, activity.supportFragmentManager)
            }
        }

        // A null result counts as not liked; the answer goes through setAlbumLiked, which also
        // rebinds the toggle.
        BeatApp.getInstance().then(AlbumLikeService(context).getAlbumLike(this.album?.albumId),
                object : CompleteCallback<Any?>() {
                    override fun onSuccess(result: Any?) {
                        setAlbumLiked(result as Boolean? ?: false)
                    }
                })
    }

    internal fun setAlbumLiked(isAlbumLiked: Boolean) {
        if (isAlbumLiked) {
            txtMyAlbum.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btn_my_album_selected, 0, 0)
            txtMyAlbum.text = string(R.string.already_my_album)
            // The listener reads the album field when tapped, and the toggle flips only after the
            // service reports success.
            btnMyAlbum.setOnClickListener {
                BeatApp.getInstance().then(AlbumLikeService(context).unlikeAlbum(album?.albumId),
                        object : CompleteCallback<Any?>() {
                            override fun onSuccess(result: Any?) {
                                setAlbumLiked(false)
                            }
                        })
            }
        } else {
            txtMyAlbum.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btn_my_album_default, 0, 0)
            txtMyAlbum.text = string(R.string.my_album)
            btnMyAlbum.setOnClickListener {
                BeatApp.getInstance().then(AlbumLikeService(context).likeAlbum(album?.albumId),
                        object : CompleteCallback<Any?>() {
                            override fun onSuccess(result: Any?) {
                                setAlbumLiked(true)
                            }
                        })
            }
        }

        // Posted on every call, including the initial false and the fetched state, not only on
        // user toggles.
        EventBus.getDefault().post(Events.LikeAlbumStatusEvent(album?.albumId, isAlbumLiked))
    }

    /**
     * The count both picks the plural form and fills it; for example, three selected ids give the
     * plural string for 3, formatted with 3.
     */
    fun updateCheck() {
        val selectedCount = selectedTracks.size
        if (selectedCount == 0) {
            txtAddToMix.text = string(R.string.acc_add_to_mix)
        } else {
            txtAddToMix.text = resources.getQuantityString(
                            R.plurals.add_mix_selected_n_tracks,
                            selectedCount,
                            selectedCount
                    )
        }
    }
}
