/*
 * Gets the developer payload from the server and launches the Play billing purchase flow for one
 * sku with item type "inapp". The purchase screen returns to the activity with request code 3001.
 * onActivityResult passes it to iabHelper, and the listener stored there, a
 * PurchaseFinishedListener, continues the flow. A failure before the screen opens reaches that
 * listener directly with an IabResult code. Missing billing setup goes to onError, which shows a
 * start error and dismisses the dialog.
 */
package com.valrelor.beat.activities;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.utils.IabHelper;
import com.android.vending.billing.utils.IabResult;
import com.valrelor.beat.R;
import com.valrelor.beat.concurrent.CompleteCallback;
import com.valrelor.beat.widgets.BeatProgressDialog;
import com.valrelor.beat.widgets.BeatToastDialog;

final class PurchaseStartCallback extends CompleteCallback {
	final BeatOrderActivity activity;
	final BeatProgressDialog progressDialog;
	private String sku;

	PurchaseStartCallback(BeatOrderActivity activity, String sku, BeatProgressDialog progressDialog) {
		this.activity = activity;
		this.sku = sku;
		this.progressDialog = progressDialog;
	}

	@Override
	protected final void onSuccess(Object result) {
		// The RightsService payload request delivers a String, and it is sent unchanged as the
		// developer payload.
		final String payload = (String) result;

		// Both checks are needed: iabEnabled confirms setup succeeded and iabHelper must still be
		// present.
		if (activity.iabEnabled && activity.iabHelper != null) {
			IabHelper helper = activity.iabHelper;
			String itemType = "inapp";
			IabHelper.OnIabPurchaseFinishedListener listener = new PurchaseFinishedListener(PurchaseStartCallback.this);
			helper.checkNotDisposed();
			helper.checkSetupDone("launchPurchaseFlow");
			// Each failure branch below calls flagEndAsync before reporting, which pairs with this
			// call. A successful launch leaves it open while the purchase screen is up.
			helper.flagStartAsync("launchPurchaseFlow");
			if ("subs".equals(itemType) && !helper.mSubscriptionsSupported) {
				IabResult iabResult = new IabResult(-1009, "Subscriptions are not available.");
				helper.flagEndAsync();
				if (listener != null) {
					listener.onIabPurchaseFinished(iabResult, null);
				}
			}
			else {
				try {
					new StringBuilder("Constructing buy intent for ").append(sku).append(", item type: ").append(itemType);
					// Billing API version 3 is asked for a buy intent for this app's package, sku,
					// type and payload. A response code of 0 from the bundle is the only value
					// treated as success.
					Bundle buyIntent = helper.mService.getBuyIntent(3, helper.mContext.getPackageName(), sku, itemType, payload);
					int response = helper.getResponseCodeFromBundle(buyIntent);
					if (response != 0) {
						helper.logError("Unable to buy item, Error response: " + IabHelper.getResponseDesc(response));
						helper.flagEndAsync();
						IabResult iabResult = new IabResult(response, "Unable to buy item");
						if (listener != null) {
							listener.onIabPurchaseFinished(iabResult, null);
						}
					}
					else {
						PendingIntent pendingIntent = (PendingIntent) buyIntent.getParcelable("BUY_INTENT");
						new StringBuilder("Launching buy intent for ").append(sku).append(". Request code: ").append(3001);
						// The stored request code matches the 3001 that onActivityResult routes to
						// the helper. The stored listener is the one called with the purchase
						// result.
						helper.mRequestCode = 3001;
						helper.mPurchaseListener = listener;
						helper.mPurchasingItemType = itemType;
						// Starts the purchase screen with an empty fill-in intent and no flag
						// changes.
						activity.startIntentSenderForResult(pendingIntent.getIntentSender(), 3001, new Intent(), 0, 0, 0);
					}
				} catch (IntentSender.SendIntentException e) {
					helper.logError("SendIntentException while launching purchase flow for sku " + sku);
					e.printStackTrace();
					helper.flagEndAsync();
					IabResult iabResult = new IabResult(-1004, "Failed to send intent.");
					if (listener != null) {
						listener.onIabPurchaseFinished(iabResult, null);
					}
				} catch (RemoteException e) {
					helper.logError("RemoteException while launching purchase flow for sku " + sku);
					e.printStackTrace();
					helper.flagEndAsync();
					IabResult iabResult = new IabResult(-1001, "Remote exception while starting purchase flow");
					if (listener != null) {
						listener.onIabPurchaseFinished(iabResult, null);
					}
				}
			}
		}
		else {
			onError(new IllegalStateException("iab was not initialized"));
			return;
		}
	}

	@Override
	protected final void onError(Throwable throwable) {
		// Logs under the same tag as the activity.
		Log.e("beat.order", "iab::getPayload", throwable);
		BeatToastDialog.showError(activity.getString(R.string.error_iab_start));
		progressDialog.dismiss();
	}
}
