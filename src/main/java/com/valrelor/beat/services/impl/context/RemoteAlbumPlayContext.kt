/*
 * Describes a play queue for a remote album, keyed by a String album id with String track ids, and
 * reuses the parcel handling of its parent. It adds a from tag. It sends the user to the
 * now-playing screen in album mode, with only the album id as an extra. The parcel constructor and
 * CREATOR let the context be rebuilt from a Parcel.
 */
package com.valrelor.beat.services.impl.context

import android.content.Intent
import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import com.valrelor.beat.BeatApp
import com.valrelor.beat.activities.NowPlayingActivity
import com.valrelor.beat.utils.ScreenObserver
import java.util.ArrayList

open class RemoteAlbumPlayContext : PurchasedTrackPlayContext {

    @JvmField
    var from = ""

    constructor(albumId: String?, playableIds: MutableList<String>) : this(albumId, playableIds, -1)

    private constructor(albumId: String?, playableIds: MutableList<String>, startsWith: Int)
            : super(albumId, playableIds, -1)

    constructor(albumId: String?, playableIds: MutableList<String>, startsWith: Int, from: String?)
            : super(albumId, playableIds, startsWith) {
        if (from != null) this.from = from
    }

    constructor(`in`: Parcel) : super(`in`)

    /**
     * Copies the album id and builds a new list of the track ids, so changing one context's list
     * does not affect the other; from keeps its default.
     */
    constructor(other: RemoteAlbumPlayContext)
            : super(other.contextId, ArrayList(other.playableIds), -1)

    override fun getIntent(): Intent {
        val id = contextId
        return NowPlayingActivity.getNowPlayingIntent(ScreenObserver.getRecentShownActivity(), NowPlayingActivity.MODE_ALBUM).putExtra(NowPlayingActivity.TAG_ALBUM_ID, id)
    }

    override fun openPlayContextActivity() {
        // TextUtils.isEmpty covers both null and empty ids, so nothing is launched without an
        // album to show; getIntent has no such check.
        if (TextUtils.isEmpty(contextId)) return
        val id = contextId
        val activity = ScreenObserver.getRecentShownActivity()
        val intent = NowPlayingActivity.getNowPlayingIntent(activity, NowPlayingActivity.MODE_ALBUM).putExtra(NowPlayingActivity.TAG_ALBUM_ID, id)
        // Without a visible activity, home and the album screen are launched together from the app
        // context, so home sits beneath.
        if (activity == null) {
            BeatApp.getInstance().startActivities(arrayOf(NowPlayingActivity.getHomeIntent(), intent))
        } else {
            activity.startActivity(intent)
        }
    }

    override fun toString(): String {
        return "[RemoteAlbumPlayContext] contextId=$contextId"
    }

    companion object {

        @JvmField val CREATOR: Parcelable.Creator<RemoteAlbumPlayContext> = object : Parcelable.Creator<RemoteAlbumPlayContext> {
            override fun createFromParcel(`in`: Parcel): RemoteAlbumPlayContext {
                return RemoteAlbumPlayContext(`in`)
            }

            override fun newArray(size: Int): Array<RemoteAlbumPlayContext?> {
                return arrayOfNulls(size)
            }
        }
    }
}
