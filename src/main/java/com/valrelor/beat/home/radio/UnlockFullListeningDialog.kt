/*
 * Shows a dialog that offers ways to unlock full radio listening: watching a video ad, or spending
 * hearts in a second dialog. The companion show puts the policy and counts into the arguments and
 * sets the callback, then detaches any existing copy of this dialog or the heart dialog before
 * adding a new one. onCreate reads those arguments, and onCreateView wires the buttons from the
 * policy's choices. Each button either calls CreditChargeCallback or passes it on, then dismisses.
 * When opened from the remaining-credit flow, a Handler runnable counts the credits down in the
 * title once per second, and onDismiss stops it.
 */
package com.valrelor.beat.home.radio

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import com.valrelor.beat.R
import com.valrelor.beat.activities.BeatActivity
import com.valrelor.beat.activities.BeatVideoAdActivity
import com.valrelor.beat.api.model.CreditChargeChoice
import com.valrelor.beat.api.model.RadioSessionPolicy
import com.valrelor.beat.dialogs.BeatDialogFragment
import com.valrelor.beat.utils.TimeUtil

class UnlockFullListeningDialog : BeatDialogFragment() {

    /**
     * Kept in a plain field rather than in the arguments, so a dialog rebuilt from saved state has
     * no callback, and onCreate then dismisses it if it is added.
     */
    interface CreditChargeCallback {
        fun cancelChargeCredit()

        fun requestPlayRadioByConsumeHeart(by_heart: Int)

        fun requestPlayRadioWithAd()

        fun showChargeCreditDialogAgain()

        fun noticeExceedMaxChargeableCredit(maxSecondsAdvertise: Int)
    }

    private var creditChargeChoices: List<CreditChargeChoice>? = null

    private var creditChargeCallback: CreditChargeCallback? = null

    private var fromRemainedCreditDialog: Boolean = false

    /**
     * Milliseconds derived from credits treated as seconds: 90 credits gives 90000.
     */
    var timeRemained: Long = 0

    private lateinit var btnBack: View
    private lateinit var imgChargeByVideoAd: ImageView
    private lateinit var btnChargeByVideoAd: View
    private lateinit var btnChargeByHeart: View
    private lateinit var txtUnlocktitle: TextView
    private var remainedHearts: Int = 0
    private var remainedCredits: Int = 0
    private lateinit var policy: RadioSessionPolicy

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (arguments != null) {
            policy = arguments.getParcelable<RadioSessionPolicy>("policy")
            creditChargeChoices = policy.choices
            remainedHearts = arguments.getInt("remainedHearts")
            remainedCredits = arguments.getInt("remainedCredits")
            timeRemained = (remainedCredits * 1000).toLong()
            fromRemainedCreditDialog = arguments.getBoolean("fromRemainedCreditDialog")
            // The frameless style is applied only when choices and a callback are both present;
            // otherwise an added dialog closes itself straight away.
            if (creditChargeChoices != null && creditChargeChoices!!.size >= 0 && creditChargeCallback != null) {
                setStyle(BeatDialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Black_NoTitleBar)
            } else if (isAdded) {
                dismiss()
            }
        }
    }

    override fun onStart() {
        super.onStart()
        if (dialog != null) {
            val window = dialog.window
            val wlp = window.attributes
            // Dims the activity behind the dialog to half brightness; set in onStart because the
            // window exists by then.
            wlp.dimAmount = 0.5f
            wlp.flags = wlp.flags or WindowManager.LayoutParams.FLAG_DIM_BEHIND
            window.attributes = wlp
        }

    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // A transparent window background lets only the inflated layout's own drawing show.
        dialog.window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater!!.inflate(R.layout.dialog_unlock_full_listening, container)
        btnBack = v.findViewById(R.id.btn_back)
        imgChargeByVideoAd = v.findViewById(R.id.img_charge_by_video_ad) as ImageView
        btnChargeByVideoAd = v.findViewById(R.id.btn_charge_by_video_ad)
        btnChargeByHeart = v.findViewById(R.id.btn_charge_by_heart)
        txtUnlocktitle = v.findViewById(R.id.txt_unlock) as TextView


        // Math.random is in [0,1), so the index is 0, 1 or 2, matching the three entries of
        // images; for example 0.7 gives 2.1, which truncates to 2.
        val randomIndex = (Math.random() * 3).toInt()
        val image = images[randomIndex]

        imgChargeByVideoAd.setImageResource(image)

        // Choices of type "charge" and "landing" are gathered for the heart dialog, "advertise"
        // wires the ad button, and any other type is ignored. With several "advertise" choices,
        // the last listener set wins.
        val creditChargeOtherOptions = ArrayList<CreditChargeChoice>()
        for (item in creditChargeChoices!!) {
            when (item.type) {
                "charge" -> {
                    creditChargeOtherOptions.add(item)
                }

                "advertise" -> {
                    btnChargeByVideoAd.setOnClickListener {
                        // A disabled ad choice tells the callback the ad limit,
                        // maxSecondsAdvertise, instead of starting an ad; the dialog closes in
                        // both cases.
                        if (item.isEnabled) {
                            if (creditChargeCallback != null) {
                                creditChargeCallback!!.requestPlayRadioWithAd()
                            }
                            dismiss()
                        } else {
                            if (creditChargeCallback != null) {
                                creditChargeCallback!!.noticeExceedMaxChargeableCredit(policy.creditPolicy.creditCharge.maxSecondsAdvertise)
                            }
                            dismiss()
                        }
                    }
                }

                "landing" -> {
                    creditChargeOtherOptions.add(item)
                }
            }
        }
        // post runs the first tick at once, and that tick subtracts a second first, so 90 credits
        // shows 89 seconds right away.
        if (fromRemainedCreditDialog) {
            countDownHandler.post(updateTimerRunnable)
        } else {
            txtUnlocktitle.text = getString(R.string.turn_off_1_minute_preview)
        }

        // With no charge or landing choices, the heart button is hidden rather than left without
        // an action.
        if (creditChargeOtherOptions.size > 0) {
            btnChargeByHeart.setOnClickListener {
                val beatActivity = activity as BeatActivity
                val callback = creditChargeCallback!!
                // The heart charge dialog is not shown while a video ad panel is visible
                if (beatActivity !is BeatVideoAdActivity || beatActivity.videoPanelIsShowing() == false) {
                    val chargeDialog = ChargeCreditByHeartDialog()
                    chargeDialog.creditChargeCallback = callback
                    val bundle = Bundle()
                    bundle.putParcelable("sessionPolicy", policy)
                    bundle.putParcelableArrayList("creditChargeChoices", creditChargeOtherOptions)
                    bundle.putInt("remainedHearts", remainedHearts)
                    chargeDialog.arguments = bundle
                    val fm = beatActivity.supportFragmentManager
                    val ft = fm.beginTransaction()
                    // The detach and the add happen in one transaction, so only the new heart
                    // dialog stays attached under the tag.
                    if (fm.findFragmentByTag(ChargeCreditByHeartDialog.TAG) != null) {
                        ft.detach(fm.findFragmentByTag(ChargeCreditByHeartDialog.TAG))
                    }
                    try {
                        ft.add(chargeDialog, ChargeCreditByHeartDialog.TAG)
                        // Committing while allowing state loss lets this run after the activity
                        // saved its state; any exception is swallowed, so the heart dialog just
                        // doesn't appear.
                        ft.commitAllowingStateLoss()
                    } catch (ignored: Exception) {
                    }
                }
                // Runs even when the heart dialog was skipped because a video panel is showing.
                dismiss()
            }
        } else {
            btnChargeByHeart.visibility = View.GONE
        }

        btnBack.setOnClickListener {
            // Cancelling is reported only when no credits remain; with credits left, closing just
            // returns to listening.
            if (remainedCredits <= 0 && creditChargeCallback != null) {
                creditChargeCallback!!.cancelChargeCredit()
            }
            dismiss()
        }
        // The hardware back key does the same as btnBack and returns true to consume the key;
        // other keys pass through.
        dialog.setOnKeyListener { _, keyCode, _ ->
            if (KeyEvent.KEYCODE_BACK == keyCode) {
                if (remainedCredits <= 0 && creditChargeCallback != null) {
                    creditChargeCallback!!.cancelChargeCredit()
                }
                dismiss()
                return@setOnKeyListener true
            }
            false
        }
        return v
    }

    override fun onDismiss(dialog: DialogInterface?) {
        super.onDismiss(dialog)
        // Without this, the runnable would keep posting itself after the dialog is gone.
        countDownHandler.removeCallbacks(updateTimerRunnable)
    }

    companion object {

        @JvmField
        val TAG = "unlock_full_listening"

        /**
         * Does nothing while a video ad panel is showing; otherwise it replaces any open unlock
         * dialog or heart dialog with a fresh unlock dialog.
         */
        fun show(activity: BeatActivity,
                 policy: RadioSessionPolicy,
                 remainedHearts: Int,
                 remainedCredits: Int,
                 fromRemainedCreditDialog: Boolean,
                 creditChargeCallback: CreditChargeCallback) {
            if (activity !is BeatVideoAdActivity || activity.videoPanelIsShowing() == false) {
                val dialog = UnlockFullListeningDialog()
                val args = Bundle()
                args.putParcelable("policy", policy)
                args.putInt("remainedHearts", remainedHearts)
                args.putInt("remainedCredits", remainedCredits)
                args.putBoolean("fromRemainedCreditDialog", fromRemainedCreditDialog)
                dialog.creditChargeCallback = creditChargeCallback
                dialog.arguments = args
                val fm = activity.supportFragmentManager
                val ft = fm.beginTransaction()
                if (fm.findFragmentByTag(TAG) != null) {
                    ft.detach(fm.findFragmentByTag(TAG))
                }
                if (fm.findFragmentByTag(ChargeCreditByHeartDialog.TAG) != null) {
                    ft.detach(fm.findFragmentByTag(ChargeCreditByHeartDialog.TAG))
                }
                try {
                    ft.add(dialog, TAG)
                    ft.commitAllowingStateLoss()
                } catch (ignored: Exception) {
                }

            }
        }
    }

    /**
     * Three drawables, matching the 0 to 2 index picked in onCreateView.
     */
    private val images = intArrayOf(R.drawable.video_ad_img_1, R.drawable.video_ad_img_2, R.drawable.video_ad_img_3)

    /**
     * A no-argument Handler posts to the looper of the thread that builds the fragment, so the
     * title updates happen on that thread.
     */
    val countDownHandler = Handler()
    /**
     * Each tick subtracts a second and reschedules itself only while time stays positive. At zero
     * it writes 00:00:00 and stops; for example 1000 left becomes 0 and shows zeros. If the
     * fragment is no longer added, it stops without touching the view.
     */
    val updateTimerRunnable = object : Runnable {
        override fun run() {
            timeRemained -= 1000
            var timeTickles: String? = null
            if (timeRemained <= 0) {
                timeTickles = null
            } else {
                // Scheduled before the isAdded check below, which removes this pending tick again
                // if the fragment was detached.
                countDownHandler.postDelayed(this, 1000)
                timeTickles = TimeUtil.getDayHourMinuteSec(timeRemained)
            }
            if (!isAdded || timeTickles == null) {
                if (isAdded) {
                    timeRemained = 0
                    txtUnlocktitle.text = getString(R.string.unlock_full_listening_time_text, "00", "00", "00")
                }
                countDownHandler.removeCallbacks(this)
            } else {
                // dropLastWhile strips trailing empty pieces, such as one left by a final comma.
                // Only four pieces are shown, and the first piece is skipped; any other count
                // leaves the title unchanged.
                val parts = timeTickles.split(",").dropLastWhile({ it.isEmpty() }).toTypedArray()
                if (parts.size == 4) {
                    txtUnlocktitle.text = getString(R.string.unlock_full_listening_time_text, parts[1], parts[2], parts[3])
                }
            }
        }
    }

}
