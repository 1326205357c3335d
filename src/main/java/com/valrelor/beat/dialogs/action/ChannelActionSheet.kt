/*
 * Builds an action sheet for one radio channel that can add or remove the channel from the user's
 * channel list, open its comments, share it and open the sleep timer. The companion show method
 * packs the channel and the user's channel id list into fragment arguments, and setContent reads
 * them back to decide which items to include. Add and remove change the in-memory id list, then
 * updateChannelList sends the whole list through RadioService. On success the cached
 * "radio.channels" entry is dropped and a RadioChannelEditedEvent is posted on the EventBus.
 */
package com.valrelor.beat.dialogs.action

import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import com.valrelor.beat.BeatApp
import com.valrelor.beat.Events
import com.valrelor.beat.R
import com.valrelor.beat.activities.BeatActivity
import com.valrelor.beat.alarms.AlarmSettingActivity
import com.valrelor.beat.api.model.RadioChannel
import com.valrelor.beat.api.services.RadioService
import com.valrelor.beat.caches.CacheUtil
import com.valrelor.beat.concurrent.CompleteCallable
import com.valrelor.beat.fragments.ChannelCommentsFragment
import com.valrelor.beat.helpers.ga.GAStateMachine
import com.valrelor.beat.helpers.ga.GAHelper
import com.valrelor.beat.helpers.ga.GAValue
import com.valrelor.beat.provider.contents.ToastContent
import com.valrelor.beat.utils.BeatUtil
import com.valrelor.beat.utils.TextUtil
import com.valrelor.beat.widgets.BeatToastDialog
import de.greenrobot.event.EventBus

class ChannelActionSheet: BeatActionSheet() {

    companion object {
        /**
         * The argument keys written here must match the ones read in setContent; the sheet is
         * shown at once under the tag "channel_action_sheet" and the same instance is returned.
         */
        fun show(activity: BeatActivity, radioChannel: RadioChannel, myRadioChannels: ArrayList<Int>): ChannelActionSheet {
            return ChannelActionSheet().apply {
                arguments = Bundle().apply {
                    putIntegerArrayList("my_radio_channels", myRadioChannels)
                    putParcelable("radio_channel", radioChannel)
                }
            }.also {
                it.show(activity.supportFragmentManager, "channel_action_sheet")
            }
        }
    }

    /**
     * Starts empty, is replaced from the arguments in setContent, and is then changed in place by
     * the add and remove handlers before being sent.
     */
    private var myRadioChannels: ArrayList<Int> = ArrayList()
    private lateinit var radioChannel: RadioChannel
    /**
     * Set only when the add or remove item is clicked; updateChannelList dereferences it with !!,
     * so it must only run after that click handler has assigned it.
     */
    private var radioService: RadioService? = null

    override fun setContent() {
        myRadioChannels = arguments.getIntegerArrayList("my_radio_channels")
        radioChannel = arguments.getParcelable("radio_channel")
        // gaState comes from BeatActionSheet; the comment dialog callbacks below report their
        // screen view and event through peekTransition on this radio state.
        gaState = GAStateMachine().apply { transition(GAValue.STATE.RADIO)}
        val items = ArrayList<ActionSheetItem>()
        val channelEditClickListener: View.OnClickListener?
        val gotChannel = myRadioChannels.contains(radioChannel.id)
        // channel 157 is never offered for adding or removing
        if (!radioChannel.isNonRemovable && !radioChannel.isInstantChannel && radioChannel.id != 157) {
            // gotChannel picks the item, e.g. a channel whose id is already in myRadioChannels
            // gets the delete item, and any other qualifying channel gets the add item.
            if (gotChannel) {
                channelEditClickListener = getOnChannelEditClickListener(gotChannel)
                items.add(ActionSheetItem(R.drawable.btn_ch_sheet_delete, R.string.as_delete_my_channel, channelEditClickListener))
            } else {
                channelEditClickListener = getOnChannelEditClickListener(gotChannel)
                items.add(ActionSheetItem(R.drawable.btn_ch_sheet_add, R.string.as_add_my_channel, channelEditClickListener))
            }
        }
        if (radioChannel.isCommentsAvailable) {
            // The plural form is chosen by the raw count, while the shown number is formatted by
            // TextUtil.numStr.
            val commentsCountText = resources.getQuantityString(R.plurals.n_ea_comments, radioChannel.commentsCount, TextUtil.numStr(radioChannel.commentsCount))
            val onClickListener = object: View.OnClickListener {
                override fun onClick(v: View?) {
                    ChannelCommentsFragment.showDialog(activity, radioChannel, false, object: ChannelCommentsFragment.OnCommentDialogListener {
                        override fun onOpen() {
                            GAHelper.getInstance().sendScreenView(gaState.peekTransition(GAValue.STATE.CHAT))
                        }

                        override fun onWrite() {
                            GAHelper.getInstance().sendEvent(gaState.peekTransition(GAValue.STATE.CHAT), GAValue.EVENT_CATEGORY.SOCIAL, "comment", gaState.peekTransition(GAValue.STATE.TERMINAL), GAHelper.NO_EVENT_VALUE, 0)
                        }

                        override fun onDismiss() {}
                    })
                    // The sheet closes right after asking ChannelCommentsFragment to show its
                    // dialog, which is opened on the activity rather than on this sheet.
                    dismiss()
                }
            }
            items.add(ActionSheetItem(R.drawable.btn_ch_sheet_chatting, R.string.as_channel_comment, commentsCountText, onClickListener))
        }
        // Share is added only when every nested check passes: the channel is neither BEAT_START
        // nor FRIENDS_STAR_CHANNEL, its type is neither "artist" nor "starred", and it is not an
        // instant channel.
        if (!radioChannel.channelIs(RadioChannel.SPECIFIC_CHANNEL_ID.BEAT_START)) {
            if (!radioChannel.channelIs(RadioChannel.SPECIFIC_CHANNEL_ID.FRIENDS_STAR_CHANNEL)) {
                if ("artist" != radioChannel.channelType) {
                    if ("starred" != radioChannel.channelType) {
                        if (!radioChannel.isInstantChannel) {
                            val onClickListener = object: View.OnClickListener {
                                override fun onClick(v: View?) {
                                    ShareActionSheet.show(activity as BeatActivity, radioChannel)
                                    dismiss()
                                }
                            }
                            items.add(ActionSheetItem(R.drawable.btn_ch_sheet_share, R.string.as_channel_share, onClickListener))
                        }
                    }
                }
            }
        }
        // The sleep timer item is added for every channel and opens AlarmSettingActivity with 1 as
        // the second argument.
        items.add(ActionSheetItem(R.drawable.btn_ch_sheet_timer, R.string.as_sleep_timer, object: View.OnClickListener {
            override fun onClick(v: View?) {
                startActivity(AlarmSettingActivity.getAlarmSettingActivityIntent(activity as BeatActivity, 1))
                dismiss()
            }
        }))
        setItems(items)
    }

    /**
     * gotChannel is captured when the sheet is built, so the listener either asks to confirm a
     * removal or adds the channel straight away.
     */
    private fun getOnChannelEditClickListener(gotChannel: Boolean): View.OnClickListener {
        return object: View.OnClickListener {
            override fun onClick(v: View?) {
                radioService = RadioService(activity)
                if (gotChannel) {
                    // Removal waits for confirmation: only the positive button changes the list
                    // and sends it, and cancel just closes the dialog.
                    val dialog = AlertDialog.Builder(activity, R.style.RadioAlertDialog)
                            .setMessage(R.string.radio_channel_ask_remove)
                            .setNegativeButton(R.string.cancel, object: DialogInterface.OnClickListener {
                                override fun onClick(dialog: DialogInterface?, which: Int) {
                                    dialog?.dismiss()
                                }
                            })
                            .setPositiveButton(R.string.confirm, object: DialogInterface.OnClickListener {
                                override fun onClick(dialog: DialogInterface?, which: Int) {
                                    myRadioChannels.remove(radioChannel.id)
                                    updateChannelList()
                                }
                            })
                            .show()

                    // The window exists once show() has returned, so the dialog is widened to full
                    // width here; the background is made transparent only when the Lollipop
                    // compatibility check is false.
                    dialog.window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
                    if (!BeatUtil.isLollipopCompatibility()) {
                        dialog.window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                    }
                } else {
                    // Adding needs no confirmation. The added toast appears before the server call
                    // finishes, so if the update fails the failed_submit error follows it.
                    val toastContent = ToastContent(ToastContent.TYPE.CHANNEL).setTitle(activity.getString(R.string.radio_channel_added))
                    BeatToastDialog.showToast(toastContent)
                    myRadioChannels.add(radioChannel.id)
                    updateChannelList()
                }
                // Runs in both branches. For a removal the confirmation dialog stays on screen,
                // and its handler still uses this sheet's list and service.
                dismiss()
            }
        }
    }

    private fun updateChannelList() {
        // BeatApp.then runs the update call and hands its result to onComplete; the full list is
        // sent, not only the changed id.
        BeatApp.getInstance().then(radioService!!.updateChannels(myRadioChannels), object: CompleteCallable<Any?> {
            override fun onComplete(result: Any?, error: Throwable?) {
                // The result is cast to Boolean? and only true counts as success, so null or false
                // shows the failure toast; error is never read.
                val success = result as Boolean?
                if (success != null && success) {
                    // Dropping the cached list before posting the event with value 3 keeps the
                    // stale channel list from being reused.
                    CacheUtil.getInstance().remove("radio.channels")
                    EventBus.getDefault().post(Events.RadioChannelEditedEvent(3))
                } else {
                    BeatToastDialog.showError(R.string.failed_submit)
                }
            }
        })
    }
}
