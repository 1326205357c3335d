/*
 * Shows the signed-in user's voucher and membership state and lets them redeem coupons, enter or
 * view invitation codes, and stop or restore auto-renewal. onCreate binds the views and click
 * handlers, then loads the current user and a UserService. onResume calls updateVoucherStatus and
 * updateCrewStatus, which fetch asynchronously from the services and write the results into the
 * bound views. The dialogs share the currentUser and service fields. Confirming the auto-renew
 * dialog runs updateAutoRenewStatus, which then calls one of the two update methods, so the
 * affected section is redrawn after each change.
 */
package com.valrelor.beat.activities

import com.valrelor.beat.helpers.InvitationHelper

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.util.Pair
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.valrelor.beat.BeatApp
import com.valrelor.beat.Events
import com.valrelor.beat.R
import com.valrelor.beat.api.model.BeatCrew
import com.valrelor.beat.api.model.Vouchers
import com.valrelor.beat.api.services.CrewService
import com.valrelor.beat.api.services.PromotionService
import com.valrelor.beat.api.services.RightsService
import com.valrelor.beat.api.services.UserService
import com.valrelor.beat.concurrent.CompleteCallable
import com.valrelor.beat.dialogs.CrewSignUpDialog
import com.valrelor.beat.provider.contents.UserContent
import com.valrelor.beat.provider.resolvers.AlbumResolver
import com.valrelor.beat.provider.resolvers.BaseResolver
import com.valrelor.beat.provider.resolvers.UserResolver
import com.valrelor.beat.widgets.BeatAlertDialog
import com.valrelor.beat.widgets.BeatToast
import com.valrelor.beat.widgets.BeatToastDialog
import com.valrelor.beat.widgets.toolbar.TitleToolbar
import de.greenrobot.event.EventBus
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.ExecutionException

class VoucherStatusActivity : BeatActivity() {
    /**
     * Log tag for failures from the coupon and invitation service calls.
     */
    private val TAG = "VoucherStatusActivity"

    /**
     * Values for the cancelType argument. updateAutoRenewStatus sends 0 to CrewService and any
     * other value, here 1, to RightsService, then refreshes the matching section.
     */
    private val CANCEL_AUTORENEW_DOWNLOAD = 1
    private val CANCEL_AUTORENEW_BEATCREW = 0

    /**
     * Every view field is assigned in onCreate after setContentView; reading one earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var toolbar: TitleToolbar
    private lateinit var btnStreamingVoucher: TextView
    private lateinit var containerDownloadVoucher: View
    private lateinit var btnDownloadVoucher: TextView

    lateinit var txtDownloadSubscriptionInfo: TextView
    lateinit var btnUnsubscribeDownload: TextView
    private lateinit var containerBeatCrewVoucher: View
    lateinit var btnBeatCrewVoucher: TextView
    lateinit var txtBeatCrewSubscriptionInfo: TextView
    lateinit var btnUnsubscribeBeatCrew: TextView
    private lateinit var btnInvitationCode: View
    private lateinit var btnMyInvitationCode: View
    private lateinit var btnRegisterCoupon: View
    private lateinit var btnGetFreeHearts: View
    /**
     * Loaded in onCreate and replaced after a successful invitation insert, so later invitation
     * dialogs read the refreshed host id and code.
     */
    lateinit var currentUser: UserContent

    /**
     * Created in onCreate. updateVoucherStatus uses it for remaining points, and the invitation
     * dialog uses it to submit codes.
     */
    lateinit var service: UserService

    /**
     * Checks the coupon's format locally, submits it through PromotionService and reacts to the
     * response map. The reply is expected to hold a "meta" map whose Boolean "result" decides
     * success; on failure its "error" string picks a toast, and codes not listed in the when show
     * nothing. The passed dialog is dismissed only on success, so the user can correct a rejected
     * code.
     */
    private fun activateCoupon(context: Context, coupon: String, dialog: DialogInterface?) {

        // matches() requires the whole string to fit, so the coupon must be exactly ten letters or
        // digits. "BT12345678" passes, while "BT1234" or a code with a hyphen shows the format
        // error without any request.
        val pattern = Regex("^\\p{Alnum}{10}")
        if (!pattern.matches(coupon)) {
            BeatToastDialog.showError(R.string.err_coupon_format)
        } else {
            BeatApp.getInstance().then(PromotionService(context).activateCoupon(coupon), CompleteCallable<Any> { result, throwable ->
                val map = result as Map<String, Any>?
                if (throwable != null) {
                    BeatToastDialog.showError(R.string.error_on_server)
                    Log.e(TAG, "Error on PromotionService#activateCoupon()\n" + throwable.message)
                } else if (map != null && map.containsKey("meta")) {
                    val meta = map.get("meta") as Map<String, Any>
                    if (meta.get("result") as Boolean) {
                        // A "BT" coupon opens the crew sign-up dialog. The sign-up event is posted
                        // and the coupon dialog closed only when that dialog is dismissed, so
                        // listeners hear of the membership after the sign-up step. With a null
                        // dialog, neither happens.
                        if (coupon.startsWith("BT")) {
                            val signUpDialog = CrewSignUpDialog(context)
                            signUpDialog.setOnDismissListener(object : DialogInterface.OnDismissListener {
                                override fun onDismiss(it: DialogInterface?) {
                                    if (dialog != null) {
                                        EventBus.getDefault().post(Events.BeatCrewSignUpEvent());
                                        dialog.dismiss();
                                    }
                                }
                            })
                            signUpDialog.show();
                        } else {
                            // Coupons without the "BT" prefix close the dialog directly; "HT"
                            // coupons also confirm the heart credit with a toast.
                            if (coupon.startsWith("HT")) {
                                BeatToast.showInfo(R.string.success_heart_coupon);
                            }
                            dialog?.dismiss();
                        }
                    } else if (meta.containsKey("error")) {
                        val error = meta.get("error") as String
                        when (error) {
                            "invalid_promotion_code" -> BeatToast.showError(R.string.err_coupon_format)
                            "already_used_promotion_code" -> BeatToast.showError(R.string.err_coupon_used)
                            "internal_error" -> BeatToast.showError(R.string.failed_submit)
                        }
                    }
                }
            }
            )
        }
    }

    /**
     * isPlanned tells whether a stop of auto-renewal is already scheduled. If true, the dialog
     * text offers to withdraw that plan; otherwise it offers to schedule the stop. The same flag
     * is passed unchanged through updateAutoRenewStatus to the service call.
     */
    private fun showCancelAutoRenewDialog(cancelType: Int, isPlanned: Boolean) {
        BeatAlertDialog.Builder(this)
        .setTitle(if (isPlanned) R.string.cancel_unsubscription else R.string.unsubscription)
        .setMessage(if (isPlanned) R.string.cancel_unsubscription_body else R.string.unsubscription_body)
        .setNegativeButton(R.string.general_close, DialogInterface.OnClickListener { dialog, _ ->
            dialog.dismiss()
        })
        .setPositiveButton(R.string.exit_ok, DialogInterface.OnClickListener { dialog, _ ->
            dialog.dismiss()
            // The request starts only after the user confirms. The section is redrawn from the
            // completion callback, not here.
            updateAutoRenewStatus(cancelType, isPlanned)
        }).show()
    }

    /**
     * Collects a coupon code in a text field. The confirm button hands the text and the dialog to
     * activateCoupon, which validates the code and dismisses the dialog only on success.
     */
    private fun showCouponRegisterDialog() {
        val dialogBuilder = BeatAlertDialog.Builder(this)
        // Inflated without a parent because the dialog takes the view through setView.
        val dialogLayout = LayoutInflater.from(this).inflate(R.layout.layout_insert_coupon_code, null)
        val editCoupon = dialogLayout.findViewById(R.id.edit_invitation_code) as EditText

        dialogBuilder.setTitle(R.string.settings_beat_coupon_title)
        dialogBuilder.setView(dialogLayout)
        dialogBuilder.setNegativeButton(R.string.cancel, DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })
        dialogBuilder.setNeutralButton(R.string.confirm, DialogInterface.OnClickListener { dialog, _ ->
            val coupon = editCoupon.text.toString()

            activateCoupon(this, coupon, dialog)
        })
        dialogBuilder.show()
    }

    /**
     * Lets a user with no inviter yet enter an invitation code, or shows a confirmation if one is
     * already recorded.
     */
    @Suppress("UNCHECKED_CAST")
    private fun showInsertInvitationCodeDialog() {
        val dialogLayout = LayoutInflater.from(this).inflate(R.layout.insert_invitation_code, null)
        val txtInsertComplete = dialogLayout.findViewById(R.id.txt_insert_complete) as TextView
        val txtInsertFailed = dialogLayout.findViewById(R.id.txt_invalid_code) as TextView
        val editInvitationCode = dialogLayout.findViewById(R.id.edit_invitation_code) as EditText
        // Computed once, when the dialog is built, from the cached user; a present host id counts
        // as already invited. It decides which of the two views is shown and whether a cancel
        // button is added.
        val isInserted = currentUser.getInvitationHostId() != null
        txtInsertComplete.setVisibility(if (isInserted) View.VISIBLE else View.GONE)
        editInvitationCode.setVisibility(if (!isInserted) View.VISIBLE else View.GONE)
        if (isInserted) {
            txtInsertComplete.setText(R.string.insert_complete)
        }
        val dialogBuilder = BeatAlertDialog.Builder(this)
        dialogBuilder.setTitle(R.string.insert_invitation_code)
        dialogBuilder.setView(dialogLayout)
        dialogBuilder.setNeutralButton(R.string.done, DialogInterface.OnClickListener { dialog, _ ->
            if (isInserted) {
                dialog.dismiss()
            }
            if (!TextUtils.isEmpty(editInvitationCode.text)) {
                // get() blocks the click handler until the server answers, and each later get()
                // returns the same completed map. If the "result" key is missing, the dialog stays
                // as it is and shows no message.
                val listenableFuture = service.insertInvitationCode(editInvitationCode.text.toString())
                try {
                    if (listenableFuture.get().get("result") != null) {
                        val result = listenableFuture.get().get("result") as Boolean
                        // A false result shows the server's error through InvitationHelper when
                        // one is given, then marks the field as failed.
                        if (!result) {
                            if (listenableFuture.get().get("error") != null) {
                                InvitationHelper.showInvitationError(listenableFuture.get().get("error") as String?)
                            }
                            txtInsertFailed.setVisibility(View.VISIBLE)
                        } else {
                            // On success the cached user is reloaded so currentUser carries the
                            // new host id. The dialog closes only once that refresh succeeds; a
                            // failed refresh shows the failure text even though the server
                            // accepted the code.
                            UserResolver.i(this@VoucherStatusActivity).refreshCurrentUser(object : BaseResolver.AlbumListWithTotalCountResultHandler<Any> {
                                override fun onSuccess(obj: Any) {
                                    currentUser = UserResolver.i(this@VoucherStatusActivity).getCurrentUser()
                                    txtInsertFailed.setVisibility(View.GONE)
                                    BeatToast.showInfo(getString(R.string.insert_complete))
                                    dialog.dismiss()
                                }

                                override fun onError(error: Throwable) {
                                    txtInsertFailed.setVisibility(View.VISIBLE)
                                }
                            })
                        }
                    }
                } catch (e: InterruptedException) {
                    // An interrupted or failed future shows a server error and the failure text,
                    // leaving the dialog open for another try.
                    BeatToastDialog.showError(R.string.error_on_server)
                    txtInsertFailed.setVisibility(View.VISIBLE)
                } catch (e: ExecutionException) {
                    BeatToastDialog.showError(R.string.error_on_server)
                    Log.e(TAG, "Error on UserService#insertInvitationCode()\n" + e.message)
                    txtInsertFailed.setVisibility(View.VISIBLE)
                }
            } else {
                // An empty field never reaches the server.
                txtInsertFailed.setVisibility(View.VISIBLE)
            }
        })
        // Users who are already invited get no cancel button; the done button dismisses the dialog
        // for them.
        if (!isInserted) {
            dialogBuilder.setNegativeButton(R.string.cancel, DialogInterface.OnClickListener {
                dialog, _ -> dialog.dismiss()
            })
        }
        dialogBuilder.show()
    }

    /**
     * Shows the user's own invitation code with a copy button. Nothing happens when the user has
     * no code.
     */
    private fun showMyInvitationCode() {
        if (currentUser.getInvitationCode() != null) {
            val dialogLayout = LayoutInflater.from(this).inflate(R.layout.invitation_dialog, null)
            val txtInvitationCode = dialogLayout.findViewById(R.id.txt_invitation_code) as TextView
            val btnCopy = dialogLayout.findViewById(R.id.btn_copy) as TextView
            val builder = BeatAlertDialog.Builder(this)
            builder.setTitle(getString(R.string.see_my_invitation_code))
            builder.setView(dialogLayout)
            // The text is set after show(). This still works because the dialog displays this same
            // inflated layout.
            builder.show()
            txtInvitationCode.setText(currentUser.getInvitationCode())
            btnCopy.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    BeatToastDialog.showToast(getString(R.string.invitation_code_copied, currentUser.getInvitationCode()))
                    // Copies the code as plain text to the system clipboard under the label
                    // "message", after a toast that names the copied code.
                    val clipData = ClipData.newPlainText("message", currentUser.getInvitationCode())
                    val clipboardManager = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    clipboardManager.setPrimaryClip(clipData)
                    builder.cancel()
                }
            })
        }
    }

    /**
     * Sends the auto-renew change for the chosen voucher type. The callback ignores both the
     * result and the error and always reloads that section, so the screen shows whatever state the
     * server then reports.
     */
    private fun updateAutoRenewStatus(cancelType: Int, isPlanned: Boolean) {
        val cb = object : CompleteCallable<Any> {
            override fun onComplete(result: Any?, exception: Throwable?) {
                if (CANCEL_AUTORENEW_BEATCREW == cancelType) {
                    updateCrewStatus()
                } else {
                    updateVoucherStatus()
                }
            }
        }

        if (CANCEL_AUTORENEW_BEATCREW == cancelType) {
            BeatApp.thens(CrewService(this).unsubscribeAutoRenew(isPlanned), cb)
        } else {
            BeatApp.thens(RightsService(this).unsubscribeAutoRenew(isPlanned), cb)
        }
    }

    override fun onCreate(savedInstance: Bundle?) {
        super.onCreate(savedInstance)
        setContentView(R.layout.activity_voucher_status)

        toolbar = findViewById(R.id.title_toolbar) as TitleToolbar
        btnStreamingVoucher = findViewById(R.id.btn_streaming_voucher) as TextView
        containerDownloadVoucher = findViewById(R.id.container_download_voucher)
        btnDownloadVoucher = findViewById(R.id.btn_download_voucher) as TextView
        txtDownloadSubscriptionInfo = findViewById(R.id.download_subscription_info) as TextView
        btnUnsubscribeDownload = findViewById(R.id.btn_unsubscribe_download) as TextView
        containerBeatCrewVoucher = findViewById(R.id.container_beat_crew_voucher)
        btnBeatCrewVoucher = findViewById(R.id.btn_beat_crew_voucher) as TextView
        txtBeatCrewSubscriptionInfo = findViewById(R.id.beat_crew_subscription_info) as TextView
        btnUnsubscribeBeatCrew = findViewById(R.id.btn_unsubscribe_beat_crew) as TextView
        btnInvitationCode = findViewById(R.id.btn_invitation_code)
        btnMyInvitationCode = findViewById(R.id.btn_my_invitation_code)
        btnRegisterCoupon = findViewById(R.id.btn_register_coupon)
        btnGetFreeHearts = findViewById(R.id.btn_get_free_hearts)

        val title = getString(R.string.settings_order_voucher)
        toolbar.setTitle(title)
        toolbar.hideSearchButton()

        btnInvitationCode.setOnClickListener { showInsertInvitationCodeDialog() }
        btnMyInvitationCode.setOnClickListener { showMyInvitationCode() }
        btnRegisterCoupon.setOnClickListener { showCouponRegisterDialog() }

        // Each voucher area opens the order screen with a product key: "heart" for streaming,
        // "download" for downloads and "beatcrew" for crew membership.
        btnStreamingVoucher.setOnClickListener { startActivity(BeatOrderActivity.startVoucherOrder(this, "heart")) }
        containerDownloadVoucher.setOnClickListener { startActivity(BeatOrderActivity.startVoucherOrder(this, "download")) }
        containerBeatCrewVoucher.setOnClickListener { startActivity(BeatOrderActivity.startVoucherOrder(this, "beatcrew")) }
        btnGetFreeHearts.setOnClickListener { startActivity(Intent(this, HeartStationActivity::class.java)) }

        // These are set last in onCreate. The click handlers above and onResume both use them, and
        // none of them can run until onCreate has returned.
        currentUser = UserResolver.i(this).getCurrentUser()
        service = UserService(this)
    }

    override fun onResume() {
        super.onResume()

        // Both sections are reloaded every time the screen returns to the foreground, so purchases
        // made on the order screen appear on return.
        updateVoucherStatus()
        updateCrewStatus()
    }

    /**
     * Fills the download section from two independent requests whose callbacks may arrive in
     * either order.
     */
    fun updateVoucherStatus() {
        // first holds the download track count and second the heart count; each is passed to a
        // plural string as both quantity and value. With a null pair, the labels keep their
        // previous text.
        BeatApp.getInstance().then(service.getRemainPoints(), CompleteCallable<Pair<Int, Int>> { pair, ignored ->
            pair?.let {
                btnStreamingVoucher.setText(resources.getQuantityString(R.plurals.n_ea_hearts, pair.second.toInt(), pair.second))
                btnDownloadVoucher.setText(resources.getQuantityString(R.plurals.n_ea_tracks, pair.first.toInt(), pair.first))
            }
        })


        // Only the first voucher in the list is checked. A null Vouchers leaves the section
        // untouched. An empty list or an expired first voucher hides the subscription info and
        // button. A valid voucher that is not a subscription changes nothing.
        BeatApp.getInstance().then(RightsService(this).getVouchers(), CompleteCallable<Any> { result, exception ->
            val vouchers = result as Vouchers?
            if (vouchers != null) {
                val voucherList = vouchers.getVouchers()
                if (voucherList != null && voucherList.size > 0 && !voucherList[0].isExpired()) {
                    val date = voucherList[0].getCreatedAt()
                    if (vouchers.isSubscription()) {
                        // Formats the voucher's creation time as year, unpadded month and
                        // two-digit day, followed by " ~" to mark the start of the period.
                        val sdf = SimpleDateFormat("yyyy. M. dd ~", Locale.KOREA)
                        txtDownloadSubscriptionInfo.setText(sdf.format(date.getTime()))

                        if (vouchers.isUnsubscriptionPlanned()) {
                            btnUnsubscribeDownload.setText(R.string.cancel_unsubscription)
                            btnUnsubscribeDownload.setTextColor(resources.getColor(R.color.beat_pale_gray_second))
                        } else {
                            btnUnsubscribeDownload.setText(R.string.unsubscription)
                            btnUnsubscribeDownload.setTextColor(resources.getColor(R.color.gray_60))
                        }

                        // The listener is replaced on each refresh and reads the planned flag from
                        // the vouchers loaded by this call.
                        btnUnsubscribeDownload.setOnClickListener(View.OnClickListener { showCancelAutoRenewDialog(CANCEL_AUTORENEW_DOWNLOAD, vouchers.isUnsubscriptionPlanned()) })
                    }
                } else {
                    txtDownloadSubscriptionInfo.setVisibility(View.GONE)
                    btnUnsubscribeDownload.setVisibility(View.GONE)
                }
            }
        })
    }

    /**
     * Loads crew membership for the current user and stores it in CrewMembership. The crew section
     * is then drawn from CrewMembership.currentVoucher.
     */
    fun updateCrewStatus() {
        val resolver = AlbumResolver.newInstance(this)
        resolver.getMembershipStatus(currentUser.getUserId(), object : BaseResolver.AlbumListWithTotalCountResultHandler<Any> {
            @Suppress("UNCHECKED_CAST")
            override fun onSuccess(o: Any) {
                val beatCrewList = o as List<BeatCrew>
                CrewMembership.setStatus(beatCrewList)
                // The status is stored even when the activity is not showing; only the view
                // updates are skipped.
                if (isShowing) {
                    val currentVoucher = CrewMembership.currentVoucher
                    if (currentVoucher != null && !currentVoucher.isExpired()) {
                        if (currentVoucher.isSubscription()) {
                            val sdf = SimpleDateFormat("yyyy. M. dd ~", Locale.KOREA)
                            // Any plan longer than one month gets the yearly label. Months 12
                            // gives the one-year label and months 1 the one-month label, but a
                            // value such as 3 also reads as one year.
                            if (currentVoucher.getMonths() > 1) {
                                btnBeatCrewVoucher.setText(R.string.one_year_subscription)
                            } else {
                                btnBeatCrewVoucher.setText(R.string.one_month_subscription)
                            }
                            txtBeatCrewSubscriptionInfo.setText(sdf.format(currentVoucher.getCreateDate().getTime()))

                            if (currentVoucher.isUnsubscriptionPlanned()) {
                                btnUnsubscribeBeatCrew.setText(R.string.cancel_unsubscription)
                                btnUnsubscribeBeatCrew.setTextColor(resources.getColor(R.color.beat_pale_gray_second))
                            } else {
                                btnUnsubscribeBeatCrew.setText(R.string.unsubscription)
                                btnUnsubscribeBeatCrew.setTextColor(resources.getColor(R.color.gray_60))
                            }

                            // The button is shown only when the voucher allows unsubscribing,
                            // although its label and listener are set either way.
                            if (currentVoucher.isUnsubscribeable()) {
                                btnUnsubscribeBeatCrew.setVisibility(View.VISIBLE)
                            } else {
                                btnUnsubscribeBeatCrew.setVisibility(View.GONE)
                            }
                            btnUnsubscribeBeatCrew.setOnClickListener(View.OnClickListener { showCancelAutoRenewDialog(CANCEL_AUTORENEW_BEATCREW, currentVoucher.isUnsubscriptionPlanned()) })
                        } else {
                            // For non-subscription vouchers, the trial label takes priority over
                            // plan length. The remaining days are shown and the unsubscribe button
                            // is hidden.
                            if (currentVoucher.isTrial()) {
                                btnBeatCrewVoucher.setText(R.string.free_trial)
                            } else if (currentVoucher.getMonths() > 1) {
                                btnBeatCrewVoucher.setText(R.string.one_year)
                            } else {
                                btnBeatCrewVoucher.setText(R.string.one_month)
                            }
                            txtBeatCrewSubscriptionInfo.setText(getString(R.string.remain_date_paid, currentVoucher.getRemainedDays()))
                            btnUnsubscribeBeatCrew.setVisibility(View.GONE)
                        }
                    } else {
                        // With no voucher, or an expired one, the section shows the order label
                        // instead.
                        btnBeatCrewVoucher.setText(R.string.voucher_order_beat_crew)
                        btnUnsubscribeBeatCrew.setVisibility(View.GONE)
                    }
                }
            }

            override fun onError(error: Throwable) {
                // On error the stored status is cleared and the section shows the order label.
                // Unlike the success path, this runs without the isShowing check.
                CrewMembership.setStatus(null)
                btnBeatCrewVoucher.setText(R.string.voucher_order_beat_crew)
                btnUnsubscribeBeatCrew.setVisibility(View.GONE)
            }
        })
    }
}
