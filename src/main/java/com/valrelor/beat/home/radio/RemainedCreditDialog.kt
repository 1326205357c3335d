/*
 * Shows a bottom-anchored popup that tells when the listening credit expires and counts the
 * remaining time down once a second. Callers set expiredAt, timeRemained and
 * onChargeCreditClickListener before the view is built, because onCreateView reads them only once.
 * onCreateDialog and onStart shape the window. onCreateView writes the expiry text and starts
 * updateTimerRunnable on countDownHandler. The runnable reposts itself each second until the time
 * runs out or the fragment is detached, or until onDismiss removes it.
 */
package com.valrelor.beat.home.radio

import com.valrelor.beat.utils.px
import android.app.Dialog
import android.content.DialogInterface
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import com.valrelor.beat.R
import com.valrelor.beat.dialogs.BeatDialogFragment
import com.valrelor.beat.dialogs.MixActionDialogFragment
import com.valrelor.beat.utils.TimeUtil
import java.util.Calendar

class RemainedCreditDialog : BeatDialogFragment() {
    private lateinit var txtCreditValidUntil: TextView
    private lateinit var txtRemainedTime: TextView
    private lateinit var btnExtendCredit: View
    /**
     * Expiry moment shown as a day plus hour and minute; null shows the no-valid-credit text
     * instead.
     */
    var expiredAt: Calendar? = null
    /**
     * Counted down by 1000 per one-second tick, so it is in milliseconds; only a value above zero
     * when the view is created starts the countdown.
     */
    var timeRemained: Long = 0
    /** The session's remaining credits in seconds, as the policy gives them. */
    var remainedSeconds: Double = 0.0
    var onChargeCreditClickListener: MixActionDialogFragment.OnDialogButtonClickListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, R.style.BlackToolbarDialogTheme)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super<BeatDialogFragment>.onCreateDialog(savedInstanceState)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog?.setCanceledOnTouchOutside(true)
        // ColorDrawable(0) is fully transparent, so only the inflated layout shows and no frame is
        // drawn.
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
            // With BOTTOM gravity, y lifts the window up from the bottom edge.
            windowParams.gravity = Gravity.BOTTOM or Gravity.CENTER
            windowParams.width = px(290)
            windowParams.y = px(100)
            window.setAttributes(windowParams)
            window.setWindowAnimations(R.style.PopUpDialogWindowAnimation)
        }
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater!!.inflate(R.layout.dialog_remained_credit, container)

        txtCreditValidUntil = view.findViewById(R.id.txt_credit_valid_until) as TextView
        txtRemainedTime = view.findViewById(R.id.txt_remained_time) as TextView
        btnExtendCredit = view.findViewById(R.id.btn_extend_credit)

        if (isAdded()) {
            val now = Calendar.getInstance()
            // Compares days of the year. With today as day 100, an expiry on day 103 shows the
            // formatted month and day plus a comma, day 101 shows "tomorrow", and day 100 or
            // earlier shows "today"; the hour and minute follow in the format string.
            var validUntil = if (expiredAt == null) {
                getString(R.string.have_no_valid_credit)
            } else {
                val day = (expiredAt?.get(Calendar.DAY_OF_YEAR) ?: 0)
                val today = now.get(Calendar.DAY_OF_YEAR)
                var dayString =
                        if (day > today) {
                            if (day - today > 1) {
                                TimeUtil.getFormattedMonthDayString(expiredAt?.getTime()) + ","
                            } else {
                                getString(R.string.tomorrow)
                            }
                        } else {
                            getString(R.string.today)
                        }
                getString(R.string.credit_valid_until, dayString, expiredAt?.get(Calendar.HOUR_OF_DAY), expiredAt?.get(Calendar.MINUTE))
            }

            txtCreditValidUntil.setText(validUntil)
            if (timeRemained > 0) {
                // post runs the runnable at once, so the first tick already subtracts 1000 before
                // anything is shown.
                countDownHandler.post(updateTimerRunnable)
            } else {
                txtRemainedTime.setText(getString(R.string.default_alarm_time_limit_text))
            }
        }

        btnExtendCredit.setOnClickListener {
            onChargeCreditClickListener?.onClick()
            dismiss()
        }

        return view
    }

    override fun onDismiss(dialog: DialogInterface?) {
        super.onDismiss(dialog)
        // Removes pending ticks so the runnable stops updating views once the dialog has closed.
        countDownHandler.removeCallbacks(updateTimerRunnable)
    }

    /**
     * Built with no Looper argument, so it posts to the looper of the thread that constructs the
     * fragment.
     */
    val countDownHandler = Handler()

    val updateTimerRunnable: Runnable = Runnable {
        timeRemained -= 1000

        // Trace from 2500: the first tick gives 1500 and reposts, the next gives 500 and reposts,
        // the next gives -500 and yields null, so the branch below resets the time to 0 and shows
        // the default text.
        var timeString = if (timeRemained <= 0) {
            null
        } else {
            countDownHandler.postDelayed(updateTimerRunnable, 1000)
            TimeUtil.getDayHourMinuteSec(timeRemained)
        }
        if (timeString == null || !isAdded()) {
            if (isAdded()) {
                timeRemained = 0
                txtRemainedTime.setText(getString(R.string.default_alarm_time_limit_text))
            }
            countDownHandler.removeCallbacks(updateTimerRunnable)
            return@Runnable
        }

        // Expects four comma-separated fields; it drops the first and joins the other three with
        // colons, and any other count leaves the previous text in place.
        val timeTickles = timeString.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        if (timeTickles.size == 4) {
            txtRemainedTime.setText(String.format("%s:%s:%s", timeTickles[1], timeTickles[2], timeTickles[3]))
        }
    }

    companion object {
        const val TAG = "remained_credit_dialog"
    }
}
