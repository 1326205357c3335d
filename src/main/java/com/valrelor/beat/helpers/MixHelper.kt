package com.valrelor.beat.helpers

import android.support.v4.app.FragmentActivity
import com.valrelor.beat.Events.MixTrackListEvent
import com.valrelor.beat.R
import com.valrelor.beat.dialogs.MixActionDialogFragment
import com.valrelor.beat.provider.contents.MixContent
import com.valrelor.beat.provider.contents.MixTrackContent
import com.valrelor.beat.provider.resolvers.MixResolver
import com.valrelor.beat.widgets.BeatToastDialog
import de.greenrobot.event.EventBus

class MixHelper {
    interface AddTracksAndDoResultHandler {
        fun onSuccess(mix: MixContent, addedTracksCount: Int, mixTracks: List<@JvmSuppressWildcards MixTrackContent>)
        fun onError(throwable: Throwable)
    }

    /**
     * All defaults do nothing except a failed removal, which shows the delete-failed toast.
     * Subclasses override only the events they need.
     */
    open class RemoveTracksWithUndoResultHandler {
        open fun onRemoved(mixTracks: List<MixTrackContent>) {}
        open fun onUndone(mixTracks: List<MixTrackContent>) {}
        open fun onErrorRemove(e: Throwable) {
            BeatToastDialog.showError(R.string.track_delete_failed)
        }
        open fun onErrorUndo(e: Throwable) {}
    }

    companion object {
        /**
         * Adds tracks to a mix in two steps: the mix is created (no id yet) or fetched fresh,
         * then the tracks are added to it and the callback gets the updated mix.
         */
        @JvmStatic
        fun addTracksAndDo(activity: FragmentActivity, mix: MixContent, trackIds: List<*>, callback: AddTracksAndDoResultHandler?) {
            val handler = MixAddTracksFetchHandler(mix, activity, trackIds, callback)
            if (mix.id == null) {
                MixResolver.getInstance(activity).createMix(mix, handler)
            } else {
                MixResolver.getInstance(activity).getMix(mix.id, handler)
            }
        }

        /** Step 2 of addTracksAndDo: adds the tracks to the (now known) mix. */
        @JvmStatic
        fun addTracksAndDoStep2(activity: FragmentActivity, mix: MixContent, trackIds: List<*>, callback: AddTracksAndDoResultHandler?) {
            @Suppress("UNCHECKED_CAST")
            MixResolver.getInstance(activity).addTracks(mix.id, trackIds as List<String>, MixAddTracksResultHandler(mix, callback))
        }

        /** Tells the screens and the player that a mix now holds these tracks. */
        @JvmStatic
        fun updateMixTracks(mixId: String?, mixTracks: List<MixTrackContent>?) {
            if (mixTracks != null) {
                EventBus.getDefault().post(MixTrackListEvent(mixId, mixTracks))
            }
        }

        /**
         * Removes tracks from a mix and offers to undo it. Without the mix's current tracks they
         * are fetched first, since undo puts exactly those back.
         */
        @JvmStatic
        fun removeTracksWithUndo(activity: FragmentActivity, mix: MixContent, trackIdsToRemove: List<*>,
                                 origMixTracks: List<MixTrackContent>?, callback: RemoveTracksWithUndoResultHandler?) {
            if (origMixTracks == null) {
                MixResolver.getInstance(activity).getMixTracks(mix, MixRemoveTracksFetchHandler(activity, mix, trackIdsToRemove, callback))
                return
            }
            val dlg = MixActionDialogFragment.showDialog(activity, activity.getString(R.string.mix_tracks_removed),
                    activity.getString(R.string.undo), "mix_remove_tracks",
                    MixUndoRemoveClickListener(activity, mix, origMixTracks, callback)) ?: return
            @Suppress("UNCHECKED_CAST")
            MixResolver.getInstance(activity).removeTracks(mix.id, trackIdsToRemove as List<String>, MixRemoveTracksResultHandler(mix, callback, dlg))
        }
    }
}
