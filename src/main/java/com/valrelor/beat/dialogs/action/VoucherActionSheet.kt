/*
 * Builds an action sheet with three purchase options: a crew subscription, hearts and downloads.
 * Tapping an option starts the order activity for a voucher of that kind, named by a string code,
 * and then closes the sheet. All three items pass 0 as their first argument, and the finished list
 * goes to setItems along with a flag set to true.
 */
package com.valrelor.beat.dialogs.action

import com.valrelor.beat.utils.string
import android.view.View
import com.valrelor.beat.R
import com.valrelor.beat.activities.BeatOrderActivity

class VoucherActionSheet : BeatActionSheet() {

    override fun setContent() {
        setItems(ArrayList<BeatActionSheet.ActionSheetItem>().apply {
            // Each listener takes its context from the tapped view, so the order activity starts
            // from the context the sheet is shown in. The voucher codes "beatcrew", "heart" and
            // "download" choose what the order screen sells.
            add(BeatActionSheet.ActionSheetItem(0, title = R.string.as_subscribe_beatcrew, subTitle = string(R.string.as_subscribe_beatcrew_subtitle), clickListener = View.OnClickListener {
                it.context.run {
                    startActivity(BeatOrderActivity.startVoucherOrder(this, "beatcrew"))
                }
                // The sheet is dismissed after the order activity is started, so it is closed
                // whichever option is picked.
                dismiss()
            }))
            add(BeatActionSheet.ActionSheetItem(0, title = R.string.as_buy_heart, subTitle = string(R.string.as_buy_heart_subtitle), clickListener = View.OnClickListener {
                it.context.run {
                    startActivity(BeatOrderActivity.startVoucherOrder(this, "heart"))
                }
                dismiss()
            }))
            add(BeatActionSheet.ActionSheetItem(0, title = R.string.as_buy_download, subTitle = string(R.string.as_buy_download_subtitle), clickListener = View.OnClickListener {
                it.context.run {
                    startActivity(BeatOrderActivity.startVoucherOrder(this, "download"))
                }
                dismiss()
            }))
        }, true)
    }

    companion object

}
