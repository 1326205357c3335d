/*
 * Shows a horizontal bar of actions for one track: play, star, review, add to a mix and share.
 * setTrack stores the track, sets up the play button and attaches every click listener, so the
 * buttons act on a track only after it runs; the listeners capture the track passed to that call.
 * Starring toggles through TrackResolver, and the returned value is written onto the held track
 * before the star label is redrawn. onEventMainThread applies star changes reported elsewhere for
 * the same track id.
 */
package com.valrelor.beat.widgets.musicinfo

import com.valrelor.beat.utils.string

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import com.valrelor.beat.Events
import com.valrelor.beat.R
import com.valrelor.beat.activities.BeatActivity
import com.valrelor.beat.dialogs.action.ShareActionSheet
import com.valrelor.beat.helpers.RadioHelper
import com.valrelor.beat.mix.SaveToMixDialogFragment
import com.valrelor.beat.preference.BeatPreference
import com.valrelor.beat.provider.contents.TrackContent
import com.valrelor.beat.services.impl.RemotePlayableTrack
import com.valrelor.beat.services.impl.context.RemoteTrackPlayContext
import com.valrelor.beat.widgets.PlayPauseButton
import com.valrelor.beat.widgets.ReviewDialogFragment
import com.valrelor.beat.provider.resolvers.BaseResolver
import com.valrelor.beat.provider.resolvers.TrackResolver

public class TrackActionView(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * Child views are looked up once in init, right after inflation, and reused by every later
     * call.
     */
    private val btnPlay: PlayPauseButton
    private val btnStar: FrameLayout
    private val txtStar: TextView
    private val btnReview: FrameLayout
    private val btnAddToMix: FrameLayout
    private val btnShare: FrameLayout
    private var track: TrackContent? = null

    constructor(context: Context) : this(context, null, 0) {}
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0) {}
    init {
        setOrientation(LinearLayout.HORIZONTAL)
        LinearLayout.inflate(context, R.layout.track_action_view, this)

        btnPlay = findViewById(R.id.btn_play) as PlayPauseButton
        btnStar = findViewById(R.id.btn_star) as FrameLayout
        txtStar = findViewById(R.id.txt_star) as TextView
        btnReview = findViewById(R.id.btn_review) as FrameLayout
        btnAddToMix = findViewById(R.id.btn_add_to_mix) as FrameLayout
        btnShare = findViewById(R.id.btn_share) as FrameLayout

        // In the global version the add-to-mix button is hidden, though setTrack still attaches
        // its listener.
        if(BeatPreference.isGlobalVersion()) {
            btnAddToMix.setVisibility(View.GONE)
        }
    }

    public fun setTrack(track: TrackContent?) {
        this.track = track

        if(track != null) {
            // The play context pairs the track id with the playable id derived by
            // RemotePlayableTrack, along with the parental advisory flag.
            btnPlay.setPlayContext(RemoteTrackPlayContext(track.getId(), RemotePlayableTrack(track).playableId), track.isParentalAdvisory())
            btnPlay.setTrackContent(track)

            // The global version plays an available track through the radio instead
            if (BeatPreference.isGlobalVersion()) {
                if (track.isAvailable()) {
                    btnPlay.overWriteListener(object : OnClickListener {
                        override fun onClick(v: View) {
                            RadioHelper.playSongOnRadio(getContext(), track.getId(), "124")
                        }
                    })
                }
            }
        }

        btnStar.setOnClickListener(object : OnClickListener {
            override fun onClick(v: View?) {
                // The handler copies the starred value returned by the resolver onto the captured
                // track, falling back to 0 when no track comes back, and then redraws the label.
                val handler = object : BaseResolver.AlbumListWithTotalCountResultHandler<Any?> {
                    override fun onSuccess(data: Any?) {
                        val trackContent = data as TrackContent?
                        track?.setStarred(trackContent?.getStarred() ?: 0)
                        updateStarState()
                    }

                    override fun onError(err: Throwable?) {

                    }
                }

                // A null track, or one that is not starred, takes the star branch; only a starred
                // track is unstarred.
                if(track?.isStarred === true) {
                    TrackResolver.create(getContext()).unstarTrack(track?.getId(), handler)
                }
                else {
                    TrackResolver.create(getContext()).starTrack(track?.getId(), handler)
                }
            }

        });

        btnReview.setOnClickListener(object : OnClickListener {
            override fun onClick(v: View?) {
                // The view must be hosted in a BeatActivity, or this cast throws when the button
                // is tapped.
                ReviewDialogFragment.createDialog(getContext() as BeatActivity, track?.getId())
            }
        })

        btnAddToMix.setOnClickListener(object : OnClickListener {
            override fun onClick(v: View?) {
                // The elvis return ends the click without opening the dialog when there is no
                // track or id.
                SaveToMixDialogFragment.createDialog((getContext() as BeatActivity).getSupportFragmentManager(), track?.getId() ?: return)
            }
        })

        btnShare.setOnClickListener(object : OnClickListener {
            override fun onClick(v: View?) {
                if(track != null) {
                    ShareActionSheet.show(getContext() as BeatActivity, track, "")
                }
            }
        })

        // Redraws the star label at once so it matches the newly set track, including a null one.
        updateStarState()
    }

    internal fun updateStarState() {
        // A null track counts as not starred and gets the white star with the mark label; a
        // starred track gets the yellow star with the starred label.
        if(track?.isStarred() === true) {
            txtStar.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btn_star_y, 0, 0)
            txtStar.setText(string(R.string.option_label_starred))
        } else {
            txtStar.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btn_star_w, 0, 0)
            txtStar.setText(string(R.string.acc_mark_star))
        }
    }

    public fun onEventMainThread(e: Events.TrackStarStatusEvent) {
        // Events for other track ids are ignored, and nothing happens before a track is set.
        if(track != null && e.track.getId().equals(track?.getId())) {
            track?.setStarred(e.track.getStarred())
            updateStarState()
        }
    }
}
