/*
 * Shows a bottom-anchored popup with the user's heart count and the listening time those hearts
 * can buy. It also offers two buttons, one opening the voucher order screen and one opening the
 * heart station screen. The caller sets remainedHeart before the dialog is shown, and the
 * instance-state Bundle keeps it across recreation. Window setup matches RemainedCreditDialog: no
 * title, transparent background, dimmed behind, 290 wide and lifted 100 from the bottom.
 */
package com.valrelor.beat.home.radio

import com.valrelor.beat.utils.px
import android.app.Dialog
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import com.valrelor.beat.R
import com.valrelor.beat.activities.BeatOrderActivity
import com.valrelor.beat.activities.HeartStationActivity
import com.valrelor.beat.dialogs.BeatDialogFragment
import com.valrelor.beat.utils.TimeUtil

class RemainedHeartDialog : BeatDialogFragment() {
    private lateinit var txtCanBuyListeningCredit: TextView
    private lateinit var txtRemainedHearts: TextView
    private lateinit var btnBuyHeart: View
    private lateinit var btnHeartStation: View
    /**
     * Written in onSaveInstanceState and read back in onCreate, so the count survives recreation
     * of the fragment.
     */
    var remainedHeart: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, R.style.BlackToolbarDialogTheme)
        if (savedInstanceState != null) {
            // If the key is missing, the value the caller set is kept.
            remainedHeart = savedInstanceState.getInt(STATE_REMAINED_HEART, remainedHeart)
        }
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        outState?.putInt(STATE_REMAINED_HEART, remainedHeart)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super<BeatDialogFragment>.onCreateDialog(savedInstanceState)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog?.setCanceledOnTouchOutside(true)
        dialog.window.setBackgroundDrawable(ColorDrawable(0))
        return dialog
    }

    override fun onStart() {
        super.onStart()
        if (dialog != null) {
            val window = dialog.window
            var windowParams: WindowManager.LayoutParams = window.getAttributes()
            windowParams.dimAmount = 0.5f
            windowParams.flags = windowParams.flags or WindowManager.LayoutParams.FLAG_DIM_BEHIND
            windowParams.gravity = Gravity.BOTTOM or Gravity.CENTER
            windowParams.width = px(290)
            windowParams.y = px(100)
            window.setAttributes(windowParams)
            window.setWindowAnimations(R.style.PopUpDialogWindowAnimation)
        }
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Passes attachToRoot false, so the inflated view is returned unattached and the dialog
        // fragment places it itself.
        val view = inflater!!.inflate(R.layout.dialog_remained_heart, container, false)

        txtCanBuyListeningCredit = view.findViewById(R.id.txt_can_buy_listening_credit) as TextView
        txtRemainedHearts = view.findViewById(R.id.txt_reamined_hearts) as TextView
        btnBuyHeart = view.findViewById(R.id.btn_buy_heart)
        btnHeartStation = view.findViewById(R.id.btn_heart_station)

        // Integer division drops leftover hearts. For example, 12 hearts gives 12 / 5 = 2 blocks,
        // and 2 * 30 minutes = 3,600,000 ms, which is formatted as one hour. The product is
        // computed as Int before toLong.
        val timeString = TimeUtil.getHourMinute((remainedHeart / 5 * 60 * 1000 * 30).toLong()) // 하트 5개마다 30분
        txtRemainedHearts.setText("${remainedHeart}")
        txtCanBuyListeningCredit.setText(getString(R.string.can_buy_listening_credit, timeString))

        btnBuyHeart.setOnClickListener {
            // Starts the order screen for the "heart" voucher kind, then closes this dialog so it
            // is not left open behind the new screen.
            startActivity(BeatOrderActivity.startVoucherOrder(activity, "heart"))
            dismiss()
        }
        // The heart station button follows the same order: launch the screen first, then dismiss.
        btnHeartStation.setOnClickListener {
            startActivity(Intent(activity, HeartStationActivity::class.java))
            dismiss()
        }

        return view
    }

    companion object {
        const val TAG = "remained_heart_dialog"
        private const val STATE_REMAINED_HEART = "remained_heart"
    }
}
