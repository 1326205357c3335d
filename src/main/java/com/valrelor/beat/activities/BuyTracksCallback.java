/*
 * Finishes a track purchase after TrackResolver.buyTracks returns. On success it dismisses its own
 * dialog and the activity's loading dialog, shows a toast that fits the mode, sets RESULT_OK and
 * finishes. On error it dismisses only its own dialog and shows an error, leaving the activity
 * open on the order page.
 */
package com.valrelor.beat.activities;

import android.app.Activity;
import android.util.Log;

import com.valrelor.beat.R;
import com.valrelor.beat.provider.resolvers.BaseResolver;
import com.valrelor.beat.widgets.BeatProgressDialog;
import com.valrelor.beat.widgets.BeatToastDialog;

final class BuyTracksCallback implements BaseResolver.AlbumListWithTotalCountResultHandler {
    private BeatOrderActivity activity;
    private BeatProgressDialog progressDialog;

    BuyTracksCallback(BeatOrderActivity activity, BeatProgressDialog progressDialog) {
        this.activity = activity;
        this.progressDialog = progressDialog;
    }

    @Override
    public final void onSuccess(Object result) {
        // This dialog cannot be cancelled, so it must be dismissed here before the activity
        // closes.
        progressDialog.dismiss();
        if(activity.progressDialog.isShowing()) {
            activity.progressDialog.dismiss();
        }
        int resId;
        if(activity.modeGiftOrder) {
            resId = R.string.gift_success;
        }
        else if(activity.modeVoucherOrder) {
            resId = R.string.order_voucher_success;
        }
        else {
            resId = R.string.order_success;
        }
        BeatToastDialog.showToast(resId);
        activity.setResult(Activity.RESULT_OK);
        activity.finish();
    }

    @Override
    public final void onError(Throwable throwable) {
        progressDialog.dismiss();
        Log.e(BeatOrderActivity.TAG, "buyTrack", throwable);
        BeatToastDialog.showError(activity.getString(R.string.order_unknown_error));
    }
}
