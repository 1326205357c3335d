/*
 * Receives the billing result of a purchase. A user cancel just dismisses the dialog. An
 * already-owned item starts an inventory query on a worker thread so InventoryRestoreListener can
 * consume it. Other failures report through PurchaseStartCallback.onError. A success is checked
 * against BEAT_SKU_LIST before consumeIAB verifies and consumes it.
 */
package com.valrelor.beat.activities;

import android.os.Handler;

import com.android.vending.billing.utils.IabHelper;
import com.android.vending.billing.utils.IabHelper$2;
import com.android.vending.billing.utils.IabResult;
import com.android.vending.billing.utils.Purchase;
import com.valrelor.beat.R;
import com.valrelor.beat.widgets.BeatToastDialog;

final class PurchaseFinishedListener implements IabHelper.OnIabPurchaseFinishedListener {
	private PurchaseStartCallback callback;

	PurchaseFinishedListener(PurchaseStartCallback callback) {
		this.callback = callback;
	}

	@Override
	public final void onIabPurchaseFinished(IabResult iabResult, Purchase purchase) {
		new StringBuilder("onIabPurchaseFinished:: ").append(iabResult).append(";").append(purchase);

		// The helper can be gone only if the activity changed it. The error path shows the start
		// error toast and dismisses the dialog.
		if(callback.activity.iabHelper == null) {
			callback.onError(new IllegalStateException("iab was not initialized"));
			return;
		}

		if(iabResult.isFailure()) {
			// 1: user canceled
			if(iabResult.mResponse == 1) {
				callback.progressDialog.dismiss();
			// 7: item already owned
			} else if (iabResult.mResponse == 7) {
				new StringBuilder("start consume already purchased item:: ").append(iabResult).append(", ").append(purchase);
				if(callback.activity.iabHelper != null) {
					IabHelper helper = callback.activity.iabHelper;
					// The listener reuses the purchase dialog, so InventoryRestoreListener or the
					// consume step dismisses it later.
					InventoryRestoreListener listener = new InventoryRestoreListener(callback.activity, callback.progressDialog);
					Handler handler = new Handler();
					// query the inventory on a worker thread
					helper.checkNotDisposed();
					helper.checkSetupDone("queryInventory");
					helper.flagStartAsync("refresh inventory");
					new Thread(new IabHelper$2(helper, true, null, listener, handler)).start();
				}
			}
			else {
				callback.onError(new IllegalStateException("iabResult == false, reason:" + iabResult.mResponse));
			}

			return;
		}

		// A successful purchase of an unlisted sku stops here with an error toast, and nothing is
		// verified or consumed.
		boolean registeredSku = false;
		for (String sku : BeatOrderActivity.BEAT_SKU_LIST) {
			if (sku.equals(purchase.mSku)) {
				registeredSku = true;
				break;
			}
		}

		if (!registeredSku) {
			BeatToastDialog.showError(callback.activity.getString(R.string.error_order_info));
			callback.progressDialog.dismiss();
		} else {
			callback.activity.consumeIAB(callback.progressDialog,
					purchase,
					purchase.mOriginalJson,
					purchase.mSignature,
					purchase.mDeveloperPayload);
		}
	}
}
