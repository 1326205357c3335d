package com.valrelor.beat.helpers

import com.valrelor.beat.R
import com.valrelor.beat.provider.contents.MixContent
import com.valrelor.beat.provider.contents.MixTrackContent
import com.valrelor.beat.widgets.BeatToastDialog

class MixHelper {
    interface AddTracksAndDoResultHandler {
        fun onSuccess(mix: MixContent, addedTracksCount: Int, mixTracks: List<MixTrackContent>)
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
}
