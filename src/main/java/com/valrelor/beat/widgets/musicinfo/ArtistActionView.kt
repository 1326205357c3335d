/*
 * A horizontal bar of artist actions: a fan toggle and a share button. Being a fan means the
 * artist's id appears in the channel artists of the current radio session. setArtist fetches the
 * session id, and checkIsFan compares the artist against that session's channel list. setIsFan
 * redraws the toggle, binds its click to add or delete, and posts a FanArtistStatusEvent. The
 * share button only shows an error.
 */
package com.valrelor.beat.widgets.musicinfo

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.valrelor.beat.BeatApp
import com.valrelor.beat.Events
import com.valrelor.beat.R
import com.valrelor.beat.api.model.Artist
import com.valrelor.beat.api.services.RadioService
import com.valrelor.beat.concurrent.CompleteCallback
import com.valrelor.beat.home.HomeActivity
import com.valrelor.beat.preference.BeatPreference
import com.valrelor.beat.provider.contents.ArtistContent
import com.valrelor.beat.provider.contents.ToastContent
import com.valrelor.beat.widgets.BeatToastDialog
import de.greenrobot.event.EventBus

class ArtistActionView : LinearLayout {
    private var artist: ArtistContent? = null

    /**
     * Empty until getRadioSessionId answers; checkIsFan sends whatever value is current at call
     * time.
     */
    internal var radioSessionId = ""

    private val btnMyArtist: FrameLayout
    private val txtMyArtist: TextView
    private val btnShare: FrameLayout

    constructor(context: Context) : this(context, null, 0)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        orientation = HORIZONTAL
        inflate(context, R.layout.artist_action_view, this)

        btnMyArtist = findViewById(R.id.btn_my_artist) as FrameLayout
        txtMyArtist = findViewById(R.id.txt_my_artist) as TextView
        btnShare = findViewById(R.id.btn_share) as FrameLayout

        if (BeatPreference.isGlobalVersion()) {
            btnMyArtist.visibility = View.GONE
        }

        // Album-style initial state; with artist still null, the posted event carries a null
        // artist id.
        setIsFan(false)
    }

    /**
     * Does nothing in the global version. Only a result of exactly true flips the toggle and shows
     * the channel toast; false or null changes nothing.
     */
    private fun addToChannel() {
        if (!BeatPreference.isGlobalVersion()) {
            BeatApp.getInstance().then(RadioService(context).addChannelArtist(radioSessionId, artist?.artistId),
                    object : CompleteCallback<Any?>() {
                        override fun onSuccess(result: Any?) {
                            if (result as Boolean? == true) {
                                setIsFan(true)
                                BeatToastDialog.showToast(ToastContent(ToastContent.TYPE.CHANNEL)
                                        .setTitle(context.getString(R.string.added_my_artist_channel))
                                        .setBody(context.getString(R.string.toast_press_to_play))
                                        .setIntent(HomeActivity.getIntentWithPlayRadio(context, "66", -1, null)))
                            }
                        }
                    })
        }
    }

    /**
     * Same rules as addToChannel: skipped in the global version, and only a true result clears the
     * fan state.
     */
    private fun delFromChannel() {
        if (!BeatPreference.isGlobalVersion()) {
            BeatApp.getInstance().then(RadioService(context).deleteChannelArtist(radioSessionId, artist?.artistId),
                    object : CompleteCallback<Any?>() {
                        override fun onSuccess(result: Any?) {
                            if (result as Boolean? == true) {
                                setIsFan(false)
                            }
                        }
                    })
        }
    }

    fun setArtist(artist: ArtistContent?) {
        this.artist = artist

        btnShare.setOnClickListener { _ ->
            BeatToastDialog.showError(R.string.artist_share_not_supported)
        }

        // A null session id becomes the empty string before the recheck.
        BeatApp.getInstance().then(RadioService(context).getRadioSessionId(), object : CompleteCallback<Any?>() {
            override fun onSuccess(it: Any?) {
                radioSessionId = it as String? ?: ""
                checkIsFan()
            }
        })

        // Runs at once with the session id known now, which is empty on a first call. When the
        // callback above has changed the id, the guard in checkIsFan drops this answer.
        checkIsFan()
    }

    internal fun checkIsFan() {
        // Snapshot compared in the callback against the field's later value.
        val sessionId = radioSessionId
        BeatApp.getInstance().then(RadioService(context).getChannelArtists(sessionId), object : CompleteCallback<Any?>() {
            override fun onSuccess(result: Any?) {
                // An answer for a session id that has since been replaced is ignored.
                if (sessionId != radioSessionId) return
                var found = false
                // A null list is treated as empty, so the artist counts as not a fan.
                for (artist in result as List<Artist>? ?: ArrayList<Artist>()) {
                    // A null artist or artist id never matches.
                    if (this@ArtistActionView.artist?.artistId?.equals(artist.id) == true) {
                        found = true
                        break
                    }
                }
                setIsFan(found)
            }
        })
    }

    /**
     * Rebinds the click so each tap does the opposite of the current state; the state changes only
     * through the service callbacks.
     */
    internal fun setIsFan(isFan: Boolean) {
        if (isFan) {
            txtMyArtist.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btn_my_artist_selected, 0, 0)
            btnMyArtist.setOnClickListener { v -> delFromChannel() }
        } else {
            txtMyArtist.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btn_my_artist_default, 0, 0)
            btnMyArtist.setOnClickListener { v -> addToChannel() }
        }

        // Posted on every call, including the initial false and each recheck.
        EventBus.getDefault().post(Events.FanArtistStatusEvent(artist?.artistId, isFan))
    }
}
