/*
 * Handles the server's verify-and-consume answer, which is cast to a Pair of success flag and
 * reason. When the answer is accepted, the purchase is consumed with the billing service on a new
 * thread, and ConsumeFinishedListener reports back through the Handler created here. activity and
 * progressDialog are package-visible so that listener can finish the flow.
 */
package com.valrelor.beat.activities;

import android.os.Handler;
import android.util.Log;
import android.util.Pair;

import com.android.vending.billing.utils.IabHelper;
import com.android.vending.billing.utils.IabHelper$3;
import com.android.vending.billing.utils.Purchase;
import com.valrelor.beat.R;
import com.valrelor.beat.concurrent.CompleteCallback;
import com.valrelor.beat.widgets.BeatProgressDialog;
import com.valrelor.beat.widgets.BeatToastDialog;

import java.util.ArrayList;
import java.util.List;

final class ConsumeCallback extends CompleteCallback {
	final BeatOrderActivity activity;
	final BeatProgressDialog progressDialog;
	private Purchase purchase;

	ConsumeCallback(BeatOrderActivity activity, Purchase purchase, BeatProgressDialog progressDialog) {
		this.activity = activity;
		this.purchase = purchase;
		this.progressDialog = progressDialog;
	}

	@Override
	protected final void onSuccess(Object result) {
		Pair<Boolean,String> pair = (Pair<Boolean,String>) result;

		new StringBuilder("verify result --> ").append(pair.first).append(",").append(pair.second);

		// The answer counts as accepted when the flag is true or the reason is "order_duplicated"
		// or "order_already_consumed". A purchase the server recorded earlier is therefore still
		// consumed on the device.
		if (pair.first
				|| (!pair.first && "order_duplicated".equals(pair.second) || "order_already_consumed".equals(pair.second))) {
			if (activity.iabHelper != null) {
				IabHelper helper = activity.iabHelper;
				ConsumeFinishedListener listener = new ConsumeFinishedListener(ConsumeCallback.this);
				helper.checkNotDisposed();
				helper.checkSetupDone("consume");
				List<Purchase> purchases = new ArrayList<>();
				purchases.add(purchase);
				// new Handler() binds to the current thread's Looper, so this must run on a thread
				// that has one.
				Handler handler = new Handler();
				helper.flagStartAsync("consume");
				new Thread(new IabHelper$3(helper, purchases, listener, handler, null)).start();
			}
		}
		else {
			onError(new IllegalStateException("consume api returns false"));
			return;
		}

	}

	@Override
	protected final void onError(Throwable throwable) {
		Log.e("beat.order", "iab::verifyAndConsume", throwable);
		BeatToastDialog.showError(activity.getString(R.string.error_iab_consume));
		progressDialog.dismiss();
	}
}
