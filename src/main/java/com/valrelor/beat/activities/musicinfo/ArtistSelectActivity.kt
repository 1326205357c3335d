/*
 * Lists artists as rows in a vertical layout. Each row is built from the full artist objects in
 * the "artists" extra or, when that extra is absent, from the plain ids in "artist_ids". Null
 * entries in either list get no row, and the close button finishes the activity.
 */
package com.valrelor.beat.activities.musicinfo

import android.view.View
import android.os.Bundle
import android.widget.LinearLayout

import com.valrelor.beat.R
import com.valrelor.beat.activities.BeatActivity
import com.valrelor.beat.provider.contents.ArtistContent
import com.valrelor.beat.widgets.musicinfo.ArtistItemView

class ArtistSelectActivity: BeatActivity() {
    private lateinit var lvArtists: LinearLayout

    override fun onCreate(savedInstance: Bundle?) {
        super.onCreate(savedInstance)

        setContentView(R.layout.activity_artist_select)

        lvArtists = findViewById(R.id.lv_artists) as LinearLayout
        val artists = intent.extras.getParcelableArrayList<ArtistContent>("artists")

        // The id list is read only when no artist objects were passed, so a caller that supplies
        // both gets rows built from the objects alone.
        if (artists == null) {
            val artistIds = intent.extras.getStringArrayList("artist_ids")
            for (artistId in artistIds) {
                if (artistId != null) {
                    val view = ArtistItemView(this)
                    view.setArtist(artistId)
                    lvArtists.addView(view)
                }
            }
        } else {
            for (artist in artists) {
                if (artist != null) {
                    val view = ArtistItemView(this)
                    view.setArtist(artist)
                    lvArtists.addView(view)
                }
            }
        }

        findViewById<View>(R.id.btn_close).setOnClickListener { finish() }
    }
}
