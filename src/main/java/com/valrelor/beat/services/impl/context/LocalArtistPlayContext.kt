/*
 * Describes a play queue of on-device tracks for one artist, keyed by a String artist id with Long
 * track ids, and makes it Parcelable. The write and read overrides supply how the artist id,
 * current track id and track ids are encoded in the base class's parcel format, and writeToParcel
 * appends albumId after the base data. getPlayable turns a track id into a playable off the main
 * thread. getIntent and openPlayContextActivity send the user to the now-playing screen in
 * local-artist mode, with the ids and the artist id as extras.
 */
package com.valrelor.beat.services.impl.context

import android.content.Intent
import android.os.AsyncTask
import android.os.Parcel
import android.os.Parcelable
import com.valrelor.beat.BeatApp
import com.valrelor.beat.activities.NowPlayingActivity
import com.valrelor.beat.match.MediaProviderQuery
import com.valrelor.beat.services.IBeatPlayContext
import com.valrelor.beat.services.IBeatPlayable
import com.valrelor.beat.services.impl.AbstractBeatPlayContext
import com.valrelor.beat.services.impl.LocalPlayableTrack
import com.valrelor.beat.utils.ScreenObserver
import java.util.ArrayList

open class LocalArtistPlayContext : AbstractBeatPlayContext<String, Long> {
    /**
     * Written after the base class's data in writeToParcel and read back last in the parcel
     * constructor, so both sides must keep that order.
     */
    private val albumId: Long

    constructor(artistId: String, playableIds: List<Long>) : this(artistId, playableIds, -1L, -1)

    private constructor(artistId: String, playableIds: List<Long>, albumId: Long, startsWith: Int) : super(artistId, playableIds, -1) {
        this.albumId = -1L
        this.startsWith = -1
    }

    /**
     * super(parcel) must consume exactly what super.writeToParcel wrote before albumId is read
     * here.
     */
    constructor(parcel: Parcel) : super(parcel) {
        albumId = parcel.readLong()
    }

    override fun getPlayable(o: Long?, playableCallback: IBeatPlayContext.PlayableResultCallback) {
        // The id must be a non-null Long; otherwise this cast throws before any background work
        // starts.
        val id = o as Long

        object : AsyncTask<Any, Any, Any?>() {

            override fun doInBackground(vararg params: Any): Any? {
                // Runs on a background thread; a track the query cannot find yields null rather
                // than an exception, and the callback then receives null.
                val track = MediaProviderQuery.getQuery().getTrack(id, true)
                return if (track == null) {
                    null
                } else LocalPlayableTrack(track)

            }

            override fun onPostExecute(localTrack: Any?) {
                // Runs back on the main thread, so the callback may update UI directly.
                playableCallback.onResult(localTrack as IBeatPlayable<*>?)
            }
        }.execute()
    }

    override fun writeContextIdToParcel(dest: Parcel) {
        dest.writeString(contextId as String?)
    }

    override fun writeCurrentPlayableId(dest: Parcel) {
        // -1 stands for "no current playable"
        if (currentPlayableId == null) {
            // readCurrentPlayableIdFromParcel maps this value back to null, so the two methods
            // must keep the same sentinel.
            dest.writeLong(-1)
        } else {
            dest.writeLong(currentPlayableId as Long)
        }
    }

    override fun writePlayableIdsToParcel(dest: Parcel) {
        // Copies the boxed list into a primitive array, because Parcel writes long arrays, not
        // Long lists; for example, ids [5, 9] become longArrayOf(5, 9).
        val ids = LongArray(playableIds.size)
        for (i in ids.indices) {
            ids[i] = playableIds[i]
        }
        dest.writeLongArray(ids)
    }

    override fun readContextIdFromParcel(source: Parcel) {
        contextId = source.readString()
    }

    override fun readCurrentPlayableIdFromParcel(source: Parcel) {
        currentPlayableId = source.readLong()
        if (currentPlayableId == -1L) {
            currentPlayableId = null
        }
    }

    override fun readPlayableIdsFromParcel(source: Parcel): List<Long>? {
        // createLongArray returns null when a null array was written, and this method then returns
        // null instead of an empty list.
        val ids = source.createLongArray()
        var playableIds: ArrayList<Long>? = null
        if (ids != null) {
            playableIds = ArrayList()
            for (id in ids) {
                playableIds.add(id)
            }
        }
        return playableIds
    }

    override fun isLocalPlayable(): Boolean {
        return true
    }

    override fun getIntent(): Intent {
        return NowPlayingActivity.getNowPlayingIntent(
                ScreenObserver.getRecentShownActivity(),
                NowPlayingActivity.MODE_LOCAL_ARTIST).putExtra(NowPlayingActivity.TAG_PLAYABLE_IDS, playableIds.toLongArray()).putExtra(NowPlayingActivity.TAG_ARTIST_ID, contextId as String?)
    }

    override fun openPlayContextActivity() {
        val activity = ScreenObserver.getRecentShownActivity()
        val intent = NowPlayingActivity.getNowPlayingIntent(activity, NowPlayingActivity.MODE_LOCAL_ARTIST).putExtra(NowPlayingActivity.TAG_PLAYABLE_IDS, playableIds.toLongArray()).putExtra(NowPlayingActivity.TAG_ARTIST_ID, contextId as String?)
        // With no visible activity, the app context starts the home screen and the now-playing
        // screen together, so home sits beneath now-playing in the back stack.
        if (activity == null) {
            BeatApp.getInstance().startActivities(arrayOf(NowPlayingActivity.getHomeIntent(), intent))
        } else {
            activity.startActivity(intent)
        }
    }

    override fun equalsFromStringId(stringContextId: String): Boolean {
        // A null context id never matches.
        return contextId != null && (contextId as String).equals(stringContextId)
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeLong(albumId)
    }

    companion object {

        /**
         * Required by the Parcelable contract; Android uses it to rebuild instances through the
         * parcel constructor.
         */
        @JvmField val CREATOR: Parcelable.Creator<LocalArtistPlayContext> = object : Parcelable.Creator<LocalArtistPlayContext> {
            override fun createFromParcel(`in`: Parcel): LocalArtistPlayContext {
                return LocalArtistPlayContext(`in`)
            }

            override fun newArray(size: Int): Array<LocalArtistPlayContext?> {
                return arrayOfNulls(size)
            }
        }
    }
}
