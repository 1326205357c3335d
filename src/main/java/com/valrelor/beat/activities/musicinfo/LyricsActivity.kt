/*
 * Shows a track's lyrics over its album cover, with the track name plus any featuring artists as
 * the toolbar title and the artist name as the subtitle. The track and a from_info flag come from
 * the extras that createIntent writes. The flag decides whether the toolbar's search button is
 * hidden or replaced by one that opens TrackInfoActivity for the same track. Entry and exit both
 * use fade animations, and opening the screen reports a lyrics screen view through the GA helpers.
 */
package com.valrelor.beat.activities.musicinfo

import com.valrelor.beat.utils.string

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView

import com.valrelor.beat.R
import com.valrelor.beat.activities.BeatActivity
import com.valrelor.beat.helpers.ImageHelper
import com.valrelor.beat.helpers.ga.GAHelper
import com.valrelor.beat.helpers.ga.GAStateMachine
import com.valrelor.beat.helpers.ga.GAValue
import com.valrelor.beat.provider.contents.TrackContent
import com.valrelor.beat.widgets.toolbar.TitleToolbar

class LyricsActivity : BeatActivity() {
    private lateinit var titleToolbar: TitleToolbar
    /**
     * True when launched with from_info set, in which case the toolbar offers no link to the track
     * info screen.
     */
    private var fromInfo = false
    private lateinit var track: TrackContent

    override fun onCreate(savedInstance: Bundle?) {
        super.onCreate(savedInstance)
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)

        setContentView(R.layout.activity_lyrics)

        this.track = intent.extras.getParcelable<TrackContent>("track")
        this.fromInfo = intent.extras.getBoolean("from_info")

        titleToolbar = findViewById(R.id.title_toolbar) as TitleToolbar
        val scrollView = findViewById(R.id.scrv_lyrics) as ScrollView

        // For a featuring string such as "X" the title becomes "Name (feat. X)"; an empty or null
        // string adds nothing, leaving just the track name.
        val featuringArtists = if (TextUtils.isEmpty(track.getFeaturingArtistNamesString())) "" else " (feat. " + track.getFeaturingArtistNamesString() + ")"
        val title = "${track.name}$featuringArtists"
        val subtitle = track.getArtistName()?:""

        titleToolbar.setTitle(title)
        titleToolbar.setSubtitle(subtitle)
        titleToolbar.setBackButtonImageResource(R.drawable.btn_back_down)

        if (fromInfo) {
            titleToolbar.hideSearchButton()
        } else {
            titleToolbar.replaceSearchButton(R.drawable.btn_track_info_y, object : View.OnClickListener {
                override fun onClick(view: View) {
                    TrackInfoActivity.start(this@LyricsActivity, track.id)
                }
            })
        }

        // The GA state is built from the track name and artist id before the LYRICS screen view is
        // sent, because that view is taken from this state.
        gaState = GAStateMachine()
        gaState!!.transition(GAValue.STATE.DATA, GAStateMachine.convert(GAValue.STATE.DATA, GAHelper.getNameUnderBarIdString(track.name, track.artistId)))
        GAHelper.getInstance().sendScreenView(gaState!!.peekTransition(GAValue.STATE.LYRICS))

        // Null or empty lyrics show the no_lyrics string instead.
        val hasLyrics = !TextUtils.isEmpty(track.lyrics)

        (findViewById(R.id.txt_lyrics) as TextView).setText(if (hasLyrics) track.lyrics else string(R.string.no_lyrics))

        ImageHelper.displayAlbumCover(track, findViewById(R.id.background) as ImageView)
    }

    override fun finish() {
        super.finish()
        // Called after super.finish so that leaving the screen fades, matching the entry animation
        // set in onCreate.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    companion object {
        fun start(context: Context, track: TrackContent) {
            start(context, track, false)
        }

        fun start(context: Context, track: TrackContent, fromInfo: Boolean) {
            context.startActivity(createIntent(context, track, fromInfo))
        }

        fun createIntent(context: Context, track: TrackContent, fromInfo: Boolean): Intent {
            val intent = Intent(context, LyricsActivity::class.java)
            // The cast selects the Parcelable overload of putExtra, which is what getParcelable in
            // onCreate reads back.
            intent.putExtra("track", track as Parcelable)
            intent.putExtra("from_info", fromInfo)
            return intent
        }
    }
}
