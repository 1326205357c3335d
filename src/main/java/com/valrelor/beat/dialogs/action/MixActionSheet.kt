/*
 * Builds the action menu shown for one mix, choosing its entries from two facts: whether the
 * signed-in user created the mix, and whether it has been saved, meaning it has a non-empty id.
 * The owner gets an edit or create entry and a public/private toggle. Other users get an import
 * entry. Any saved mix also gets a buy entry, and a delete entry when the mix allows it.
 * setContent reads the fragment arguments into the fields that the click listeners later use. Most
 * listeners start an asynchronous resolver call and then dismiss the sheet, so their callbacks can
 * run after the fragment has been detached.
 */
package com.valrelor.beat.dialogs.action

import com.valrelor.beat.utils.buyTrack

import android.app.Activity
import android.content.Context
import android.os.RemoteException
import android.support.v4.app.FragmentActivity
import android.text.TextUtils
import android.view.View
import com.valrelor.beat.BeatApp
import com.valrelor.beat.Events.MixChangedEvent
import com.valrelor.beat.R
import com.valrelor.beat.activities.BeatActivity
import com.valrelor.beat.mix.MixDeletionConfirmDialog
import com.valrelor.beat.mix.MixSettingActivity
import com.valrelor.beat.provider.contents.MixContent
import com.valrelor.beat.provider.contents.MixTrackContent
import com.valrelor.beat.provider.contents.ToastContent
import com.valrelor.beat.provider.contents.TrackContent
import com.valrelor.beat.provider.contents.UserContent
import com.valrelor.beat.provider.resolvers.BaseResolver
import com.valrelor.beat.provider.resolvers.MixResolver
import com.valrelor.beat.provider.resolvers.UserResolver
import com.valrelor.beat.services.IBeatPlayerService
import com.valrelor.beat.services.impl.context.MixPlayContext
import com.valrelor.beat.utils.ScreenObserver
import com.valrelor.beat.widgets.BeatToastDialog

class MixActionSheet : BeatActionSheet() {

    /**
     * Filled from the EXTRA_MIX argument in setContent and read later by every click listener, so
     * it reflects the mix as it was when the sheet opened, plus any state change made by the
     * toggle.
     */
    var mix: MixContent? = null
    /**
     * Only the buy entry uses this list, to collect the track keys to purchase.
     */
    var mixTracks: ArrayList<MixTrackContent>? = null
    private var currentUser: UserContent? = null

    override fun setContent() {
        mix = this.arguments.getParcelable(EXTRA_MIX)
        mixTracks = this.arguments.getParcelableArrayList(EXTRA_MIX_TRACKS)
        currentUser = UserResolver.create(activity as Context).currentUser

        // This is a nullable Boolean: it is null when mix or its createdBy is null, and the later
        // check against true treats that case as not owned.
        val mine = mix?.createdBy?.equals( currentUser?.userId)
        // A null mix also counts as new, because TextUtils.isEmpty returns true for null.
        val mixNew = TextUtils.isEmpty(mix?.id)
        val items = ArrayList<ActionSheetItem>()

        if(mine == true) {
            if(mix?.hasFeatureEdit() == true) {
                // The same entry either creates or edits the mix; only the label changes, because
                // both cases open MixSettingActivity.
                val labelId = if(mixNew) R.string.option_label_create_mix else R.string.option_label_edit_mix
                items.add( ActionSheetItem(R.drawable.icon_asheet_edit, labelId, object : View.OnClickListener {
                    override fun onClick(view: View) {
                        MixSettingActivity.startForResult(activity as Activity, mix)
                        dismiss()
                    }
                }))
            }
            if(!mixNew) {
                // The icon and label offer the opposite of the current state, so a public mix
                // shows the private option.
                val mixPublic = mix?.isPublic() == true
                val iconId = if(mixPublic) R.drawable.icon_asheet_private else R.drawable.icon_asheet_public
                val labelId = if(mixPublic) R.string.option_label_change_to_private else R.string.option_label_change_to_public
                items.add( ActionSheetItem(iconId, labelId, object : View.OnClickListener{
                    override fun onClick(view: View) {
                        // The state is read again at click time and saved before setState changes
                        // it, so the toast describes the new state. For example, a public mix is
                        // set to "private" and the toast shows mix_updated_private.
                        val publicMix = mix?.isPublic() == true
                        mix?.let {
                            it.setState(if(publicMix) "private" else "public")

                            MixResolver.create(activity as Context).updateMix(it, object : BaseResolver.AlbumListWithTotalCountResultHandler<Any?> {
                                override fun onSuccess(result: Any?) {
                                    // The sheet is dismissed right after the request starts, so by
                                    // the time this runs the fragment may no longer be added and
                                    // activity may be null. The application instance is then used
                                    // to load the string.
                                    val context = if (this@MixActionSheet.isAdded) activity as Context else BeatApp.getInstance() as Context
                                    val message = context.getString(if (publicMix) R.string.mix_updated_private else R.string.mix_updated_public)
                                    BeatToastDialog.showToast (ToastContent (ToastContent.TYPE.MIX).setTitle (message))
                                }

                                override fun onError(e: Throwable?) {
                                    BeatToastDialog.showError (R.string.store_mix_failed)
                                }
                            })
                        }
                        dismiss()
                    }
                }))
            }
        } else if (!mixNew) { // others mix
            // Offered only for a saved mix that belongs to someone else, since importing needs an
            // id.
            items.add( ActionSheetItem(R.drawable.icon_asheet_import, R.string.acc_mix_import, object : View.OnClickListener {
                override fun onClick(view: View) {
                    MixResolver.create(activity as Context).importMix(mix?.id, object : BaseResolver.AlbumListWithTotalCountResultHandler<Any?> {
                        override fun onSuccess(result: Any?) {
                            result as MixContent
                        }
                        override fun onError(e: Throwable?) {
                            BeatToastDialog.showError (R.string.store_mix_failed)
                        }
                    })
                    dismiss()
                }
            }))
        }
        if (!mixNew) {
            items.add(ActionSheetItem(R.drawable.icon_asheet_buy, R.string.option_label_buy , object : View.OnClickListener {
                override fun onClick(view: View) {
                    // The purchase goes ahead only when the track list is present and non-empty;
                    // the listener collects one key per mix track and passes them to buyTrack.
                    mixTracks?.takeUnless { it.isEmpty() }?.let {
                        val itemKeys = ArrayList<String>()
                        for(mixTrack in it) {
                            itemKeys.add(mixTrack.key)
                        }
                        (activity as BeatActivity).buyTrack(itemKeys)
                        // This dismiss is inside the let block, so it runs only when a purchase
                        // was started.
                        dismiss()
                    }
                }
            }))
        }

        if (!mixNew) {
            if(mix?.isDeletable() == true) {
                items.add(ActionSheetItem(R.drawable.icon_asheet_delete, R.string.option_label_delete_general, object : View.OnClickListener {
                    override fun onClick(view: View) {
                        // Tracks are loaded first so the confirmation dialog can list them before
                        // anything is deleted.
                        MixResolver.create(activity as Context).getMixTracksAndTracks(mix, object : BaseResolver.MixTrackListAndTracksMapResultHandler {
                            override fun onSuccess(r: List<MixTrackContent>, tracks: Map<String, TrackContent>) {
                                // The sheet has already been dismissed when this callback runs, so
                                // the most recently shown activity stands in for a null activity.
                                // It is cast to FragmentActivity because the dialog needs a
                                // supportFragmentManager.
                                val activity = activity ?: ScreenObserver.getRecentShownActivity() as FragmentActivity
                                val dlg = MixDeletionConfirmDialog(tracks)
                                dlg.setOnConfirmListener ( object : MixDeletionConfirmDialog.OnConfirmListener {
                                    // deleteFileAlso comes from the user's choice in the
                                    // confirmation dialog and is passed unchanged to deleteMix.
                                    override fun onConfirmed(deleteFileAlso: Boolean) {
                                        MixResolver.create (activity as Context).deleteMix (mix?.id, deleteFileAlso, object : BaseResolver.AlbumListWithTotalCountResultHandler<Any?> {
                                            override fun onSuccess(result: Any?) {
                                                BeatToastDialog.showToast(R.string.delete_success)
                                                BeatApp.getInstance().getPlayerService(object : BeatApp.PlayerServiceListener {
                                                    override fun onConnected(playerService: IBeatPlayerService?) {
                                                        playerService?.let {
                                                            try {
                                                                val playContext = it.getPlayContext()
                                                                // Playback is cleared only when the active play
                                                                // context is a MixPlayContext for this same mix id,
                                                                // so playback of other mixes is left alone.
                                                                if (playContext != null && playContext is MixPlayContext && playContext.contextId as String == mix?.id) {
                                                                    it.clearPlayContext()
                                                                }
                                                            } catch (e: RemoteException) {
                                                            }

                                                        }
                                                    }
                                                })
                                                // Posted after a successful delete so that other
                                                // screens holding this mix can react.
                                                MixChangedEvent.post(mix?.id,mix, 1)
                                            }

                                            override fun onError(e: Throwable) {
                                                BeatToastDialog.showError(R.string.delete_failure)
                                            }
                                        }).setupDeferredProgressIndicator(activity, 1000)
                                    }
                                })
                                dlg.show(activity.supportFragmentManager, "MixDeletionConfirmDialog")
                            }

                            override fun onError(e: Throwable) {
                                // ignore
                            }
                        })
                        // Runs as soon as the track request is made; the confirmation dialog is
                        // shown later from the callback, independent of this sheet.
                        dismiss()
                    }
                }))
            }
        }
        // The list holds only the entries that matched the checks above, in the order they were
        // added.
        setItems(items)
    }

    companion object {
        /**
         * Argument keys that callers must fill before showing the sheet, because setContent reads
         * both.
         */
        const val EXTRA_MIX: String = "mix"
        const val EXTRA_MIX_TRACKS: String = "mix_tracks"
    }

}
