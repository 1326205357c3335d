/*
 * Models a play queue drawn from one local album, keyed by album id with Long track ids. Tracks
 * are resolved one at a time: getPlayable looks an id up through the media query on a background
 * job and wraps a hit as a LocalPlayableTrack, which becomes the current playable. The parcel
 * hooks write and read the album id, the current track id and the id list as Longs, with -1
 * standing for no current track. Opening the context builds an album-mode now-playing intent from
 * the most recently shown activity.
 */
package com.valrelor.beat.services.impl.context

import android.content.Intent
import android.os.Parcel
import android.os.Parcelable
import android.support.v4.app.FragmentActivity
import com.valrelor.beat.BeatApp
import com.valrelor.beat.activities.NowPlayingActivity
import com.valrelor.beat.concurrent.BeatAsyncTask
import com.valrelor.beat.match.MediaProviderQuery
import com.valrelor.beat.services.IBeatPlayContext
import com.valrelor.beat.services.IBeatPlayable
import com.valrelor.beat.services.impl.AbstractBeatPlayContext
import com.valrelor.beat.services.impl.LocalPlayableTrack
import com.valrelor.beat.utils.ScreenObserver

open class LocalAlbumPlayContext : AbstractBeatPlayContext<Long, Long> {

    /**
     * playableIds may be null, and startsWith is handed to the base class unchanged.
     */
    constructor(albumId: Long, playableIds: List<Long>?, startsWith: Int) : super(albumId, playableIds, startsWith) {
    }

    protected constructor(source: Parcel) : super(source) {}

    override fun getPlayable(playableId: Long, callback: IBeatPlayContext.PlayableResultCallback) {
        BeatApp.getInstance().executePriorityLightJob(object : BeatAsyncTask<Any?> {
            override fun doInBackground(): Any? {
                // Runs on the background job; a track the media query cannot find yields null.
                val track = MediaProviderQuery.getQuery().getTrack(playableId as Long, true)
                return if (track == null) null else LocalPlayableTrack(track)
            }

            override fun onPostExecute(o: Any?) {
                // Set before the callback fires, so the listener and currentPlayable agree, and
                // both are null when the lookup failed.
                currentPlayable = o as IBeatPlayable<Long>?
                callback.onResult(currentPlayable)
            }
        })
    }

    override fun writeContextIdToParcel(dest: Parcel) {
        dest.writeLong(contextId as Long)
    }

    override fun writeCurrentPlayableId(dest: Parcel) {
        // A null current id is written as -1; readCurrentPlayableIdFromParcel turns -1 back into
        // null.
        if (currentPlayableId == null) {
            dest.writeLong(-1)
        } else {
            dest.writeLong(currentPlayableId as Long)
        }
    }

    override fun writePlayableIdsToParcel(dest: Parcel) {
        // Parcel.writeLongArray needs a primitive array, so the boxed list is copied; an empty
        // list writes an empty array.
        val ids = LongArray(playableIds.size)
        for (i in ids.indices)
            ids[i] = playableIds[i]
        dest.writeLongArray(ids)
    }

    override fun readContextIdFromParcel(source: Parcel) {
        contextId = source.readLong()
    }

    override fun readCurrentPlayableIdFromParcel(source: Parcel) {
        currentPlayableId = source.readLong()
        if (currentPlayableId == -1L) {
            currentPlayableId = null
        }
    }

    override fun readPlayableIdsFromParcel(source: Parcel): List<Long>? {
        var list: MutableList<Long>? = null
        // createLongArray returns null when a null array was written, and then the result is null
        // rather than an empty list.
        val ids = source.createLongArray()
        if (ids != null) {
            list = ArrayList<Long>()
            for (x in ids) {
                list.add(x)
            }
        }
        return list
    }

    override fun isLocalPlayable(): Boolean {
        return true
    }

    override fun openPlayContextActivity() {
        if (currentPlayable != null) {
            // Null when no activity is currently shown.
            val activity = ScreenObserver.getRecentShownActivity() as FragmentActivity?

            val i = NowPlayingActivity.getNowPlayingIntent(activity, NowPlayingActivity.MODE_ALBUM).putExtra(NowPlayingActivity.TAG_MEDIA_ALBUM_ID, contextId as Long)

            // With no activity to start from, startActivities launches the home intent with
            // now-playing stacked on top.
            if (activity == null) {
                BeatApp.getInstance().startActivities(arrayOf(NowPlayingActivity.getHomeIntent(), i))
            } else {
                activity.startActivity(i)
            }
        }
    }

    override fun getIntent(): Intent? {
        return NowPlayingActivity.getNowPlayingIntent(ScreenObserver.getRecentShownActivity() as FragmentActivity?, NowPlayingActivity.MODE_ALBUM).putExtra(NowPlayingActivity.TAG_MEDIA_ALBUM_ID, contextId as Long)
    }

    override fun equalsFromStringId(stringContextId: String): Boolean {
        var result = false
        try {
            // Non-numeric text is caught and compares as unequal, e.g. "42" matches album 42 but
            // "abc" returns false.
            result = contextId as Long == java.lang.Long.parseLong(stringContextId)
        } catch (e: NumberFormatException) {
        }

        return result
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // All writing is delegated to the base class.
        super.writeToParcel(dest, flags)
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<LocalAlbumPlayContext> = object : Parcelable.Creator<LocalAlbumPlayContext> {
            override fun createFromParcel(source: Parcel): LocalAlbumPlayContext {
                return LocalAlbumPlayContext(source)
            }

            override fun newArray(size: Int): Array<LocalAlbumPlayContext?> {
                return arrayOfNulls(size)
            }
        }
    }
}
