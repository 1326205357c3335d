/*
 * Last step of an in-app purchase. A failed consume goes to ConsumeCallback.onError, which shows
 * an error and leaves the activity open. A successful one dismisses both dialogs, shows a toast
 * that fits the mode, sets RESULT_OK and finishes the activity.
 */
package com.valrelor.beat.activities;

import android.app.Activity;

import com.android.vending.billing.utils.IabHelper;
import com.android.vending.billing.utils.IabResult;
import com.valrelor.beat.R;
import com.valrelor.beat.widgets.BeatToastDialog;

final class ConsumeFinishedListener implements IabHelper.OnConsumeFinishedListener {
	private ConsumeCallback callback;

	ConsumeFinishedListener(ConsumeCallback callback) {
		this.callback = callback;
	}

	@Override
	public final void onConsumeFinished$638d87e5(IabResult result) {
		if (result.isFailure()) {
			callback.onError(new IllegalStateException("can not consume"));
		} else {
			callback.progressDialog.dismiss();
			if(callback.activity.progressDialog.isShowing()) {
				callback.activity.progressDialog.dismiss();
			}
			int resId;
			if(callback.activity.modeGiftOrder) {
				resId = R.string.gift_success;
			}
			else if(callback.activity.modeVoucherOrder) {
				resId = R.string.order_voucher_success;
			}
			else {
				resId = R.string.order_success;
			}
			BeatToastDialog.showToast(resId);
			callback.activity.setResult(Activity.RESULT_OK);
			callback.activity.finish();
		}
	}
}
