/*
 * Shows a frameless, dimmed dialog that lists ways to gain listening credit: rows paid with hearts
 * and rows that open a landing page in another app, with an empty separator row between the two
 * groups. Fragment arguments supply the choices, the session policy and the heart count. onCreate
 * reads them and inserts the separator, the inner adapter maps each row to one of three view
 * types, and taps report back through creditChargeCallback. Closing, pressing back and confirming
 * the not-enough-hearts alert each dismiss this dialog and ask the callback to show the charge
 * dialog again.
 */
package com.valrelor.beat.home.radio

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import com.valrelor.beat.R
import com.valrelor.beat.api.model.CreditAction
import com.valrelor.beat.api.model.CreditChargeChoice
import com.valrelor.beat.api.model.RadioSessionPolicy
import com.valrelor.beat.dialogs.BeatDialogFragment
import com.valrelor.beat.widgets.BeatAlertDialog
import java.util.ArrayList

class ChargeCreditByHeartDialog : BeatDialogFragment() {
    private lateinit var txtRemainedHearts: TextView
    private lateinit var recyclerView: RecyclerView
    private lateinit var btnClose: View
    private lateinit var creditChargeChoices: ArrayList<CreditChargeChoice>
    private var remainedHearts = 0
    private lateinit var sessionPolicy: RadioSessionPolicy
    /**
     * Set by the caller; it must be assigned before the user can tap a row, close or press back,
     * or the lateinit access throws.
     */
    lateinit var creditChargeCallback: UnlockFullListeningDialog.CreditChargeCallback

    override fun onStart() {
        super.onStart()

        val dialog = dialog
        if (null != dialog) {
            val window = dialog.window
            val lp = window.attributes

            // Dims what lies behind the dialog to 90 percent; the flag is added to the existing
            // ones so other window flags stay intact.
            lp.dimAmount = .9f
            lp.flags = lp.flags or WindowManager.LayoutParams.FLAG_DIM_BEHIND
            window.attributes = lp
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // A transparent window background lets the inflated layout supply its own shape and edges.
        dialog.window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        return dialog
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = arguments
        // Without arguments there is nothing to list, so the dialog dismisses itself immediately.
        if (null != args) {
            creditChargeChoices = args.getParcelableArrayList("creditChargeChoices")
            sessionPolicy = args.getParcelable("sessionPolicy")
            remainedHearts = args.getInt("remainedHearts")
            // Counts rows before the first landing choice. For example, [heart, heart, landing]
            // gives 2, so the list becomes [heart, heart, empty, landing]. If no choice has a
            // landing URL, no separator is added.
            var indexToEmptyChoice = 0

            // An empty separator row goes right before the first landing choice
            for (creditChargeChoice in creditChargeChoices) {
                if (null != creditChargeChoice.landingUrl) {
                    val emptyLayoutResId = CreditChargeChoice()
                    emptyLayoutResId.action = CreditAction().setType("empty")
                    // The loop breaks right after this add because continuing to iterate a list
                    // that has changed under its iterator would throw. The break also keeps the
                    // separator to a single row.
                    creditChargeChoices.add(indexToEmptyChoice, emptyLayoutResId)
                    break
                }
                indexToEmptyChoice++
            }

            setStyle(STYLE_NO_FRAME, android.R.style.Theme_Black_NoTitleBar)
        } else {
            dismiss()
        }
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater!!.inflate(R.layout.dialog_charge_by_heart, container)
        txtRemainedHearts = view.findViewById(R.id.txt_remained_hearts) as TextView
        recyclerView = view.findViewById(R.id.recycler_view) as RecyclerView
        btnClose = view.findViewById(R.id.btn_close)

        recyclerView.setLayoutManager(LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false))
        recyclerView.setAdapter(ChoiceOptionRecyclerAdapter())

        btnClose.setOnClickListener {
            this@ChargeCreditByHeartDialog.dismiss()
            creditChargeCallback.showChargeCreditDialogAgain()
        }

        // Back is handled like the close button, and returning true consumes the key so the
        // default dismiss does not also run. Every other key returns false and passes through.
        dialog.setOnKeyListener { dialog, keyCode, event ->
            if (KeyEvent.KEYCODE_BACK == keyCode) {
                this@ChargeCreditByHeartDialog.dismiss()
                creditChargeCallback.showChargeCreditDialogAgain()
                true
            } else {
                false
            }
        }
        txtRemainedHearts.text = getString(R.string.remained_hearts_count, remainedHearts)
        return view
    }

    /**
     * Shows the alert and then dismisses this dialog; only the alert's confirm button brings the
     * charge dialog back through the callback.
     */
    private fun noticeNotEnoughHeart() {
        BeatAlertDialog.Builder(activity)
                .setTitle(R.string.heart_not_enough)
                .setMessage(R.string.charge_heart_and_try_again)
                .setNegativeButton(R.string.confirm, { dialog, which ->
                    dialog.dismiss()
                    creditChargeCallback.showChargeCreditDialogAgain()
                })
                .show()

        this@ChargeCreditByHeartDialog.dismiss()
    }

    inner class ChoiceOptionRecyclerAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private val TYPE_HEART = 0
        private val TYPE_LANDING = 1
        private val TYPE_EMPTY = 2

        override fun getItemCount(): Int {
            return creditChargeChoices.size
        }

        /**
         * The separator and every type other than heart or landing fall into the last branch, so
         * an unexpected view type still gets a view.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val holder: RecyclerView.ViewHolder
            if (TYPE_HEART == viewType) {
                val heartView = LayoutInflater.from(parent.context).inflate(R.layout.layout_charge_choice_heart, parent, false)
                holder = ChargeByHeartOptionViewHolder(heartView)
            } else if (TYPE_LANDING == viewType) {
                val landingView = LayoutInflater.from(parent.context).inflate(R.layout.layout_charge_choice_landing, parent, false)
                holder = LandingOptionViewHolder(landingView)
            } else {
                val emptyView = LayoutInflater.from(parent.context).inflate(R.layout.layout_empty_credit_choice, parent, false)
                holder = EmptyOptionViewHolder(emptyView)
            }

            return holder
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val creditChargeChoice = creditChargeChoices[position]

            if (holder is ChargeByHeartOptionViewHolder) {
                holder.txtChargeOption.text = creditChargeChoice.title
                holder.txtChargeOption.setOnClickListener {
                    // An enabled choice asks the callback to spend its quantity of hearts. A
                    // disabled choice shows a notice according to its reason string. Any other
                    // reason shows nothing, but the dialog is still dismissed below.
                    if (creditChargeChoice.isEnabled) {
                        creditChargeCallback.requestPlayRadioByConsumeHeart(creditChargeChoice.quantity)
                    } else {
                        when (creditChargeChoice.reason) {
                            "max_credit_exceed" -> creditChargeCallback.noticeExceedMaxChargeableCredit(sessionPolicy.creditPolicy.creditCharge.maxSeconds)
                            "heart_not_enough" -> noticeNotEnoughHeart()
                        }
                    }
                    this@ChargeCreditByHeartDialog.dismiss()
                }
            } else if (holder is LandingOptionViewHolder) {
                holder.txtLandingOption.text = creditChargeChoice.title
                holder.txtLandingOption.setOnClickListener {
                    // Opens the choice's landing URL with ACTION_VIEW and then closes the dialog.
                    this@ChargeCreditByHeartDialog.activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(creditChargeChoice.landingUrl)))
                    this@ChargeCreditByHeartDialog.dismiss()
                }
            }
        }

        override fun getItemViewType(position: Int): Int {
            // The empty check runs first, so the separator row is classed as empty before its
            // landing URL is examined. After that, a null landingUrl means a heart row and any
            // non-null URL means a landing row.
            return if ("empty" == creditChargeChoices[position].type) {
                TYPE_EMPTY
            } else if (null == creditChargeChoices[position].landingUrl) {
                TYPE_HEART
            } else {
                TYPE_LANDING
            }
        }

        inner class LandingOptionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val txtLandingOption: TextView = itemView.findViewById(R.id.txt_landing) as TextView
        }

        inner class ChargeByHeartOptionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val txtChargeOption: TextView = itemView.findViewById(R.id.txt_charge_credit) as TextView

        }

        /**
         * Carries no fields; onBindViewHolder binds nothing for it, so the separator shows only
         * its layout.
         */
        inner class EmptyOptionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    }

    companion object {
        /**
         * Fragment tag under which this dialog can be shown and found.
         */
        const val TAG = "charge_credit_by_heart"
    }
}
