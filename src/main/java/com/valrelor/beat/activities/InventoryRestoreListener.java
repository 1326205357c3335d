/*
 * Handles the inventory query that starts when a purchase fails because the item is already owned.
 * For each listed sku with an owned purchase it calls consumeIAB, so several owned skus start
 * several verify calls that share one progress dialog. A failed query shows an error and dismisses
 * that dialog.
 */
package com.valrelor.beat.activities;

import android.util.Log;

import com.android.vending.billing.utils.IabHelper;
import com.android.vending.billing.utils.IabResult;
import com.android.vending.billing.utils.Inventory;
import com.android.vending.billing.utils.Purchase;
import com.valrelor.beat.R;
import com.valrelor.beat.widgets.BeatProgressDialog;
import com.valrelor.beat.widgets.BeatToastDialog;

final class InventoryRestoreListener implements IabHelper.QueryInventoryFinishedListener {
    private BeatOrderActivity activity;
    private BeatProgressDialog progressDialog;

    InventoryRestoreListener(BeatOrderActivity activity, BeatProgressDialog progressDialog) {
        this.activity = activity;
        this.progressDialog = progressDialog;
    }

    @Override
    public final void onQueryInventoryFinished(IabResult iabResult, Inventory inventory) {
        if (iabResult.isFailure()) {
            Log.e(BeatOrderActivity.TAG, "iab::restoreIAB:queryInventoryAsync; " + iabResult + "; " + inventory);
            BeatToastDialog.showError(activity.getString(R.string.error_iab_consume));
            progressDialog.dismiss();
            return;
        }

        if (inventory != null) {
            // The loop goes over BEAT_SKU_LIST rather than the inventory, so owned items whose sku
            // is not listed are left alone.
            for (String sku : BeatOrderActivity.BEAT_SKU_LIST) {
                Purchase purchase = inventory.mPurchaseMap.get(sku);
                if (purchase != null) {
                    new StringBuilder("originalJson=").append(purchase.mOriginalJson).append("; payload=")
                            .append(purchase.mDeveloperPayload).append("; signature=").append(purchase.mSignature);
                    activity.consumeIAB(progressDialog, purchase, purchase.mOriginalJson, purchase.mSignature, purchase.mDeveloperPayload);
                }
            }
        }
    }
}
