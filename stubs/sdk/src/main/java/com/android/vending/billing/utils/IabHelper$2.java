// Stand-in for the Play billing v3 sample helper (com.android.vending.billing.utils, never an artifact): the
// inventory query run on a worker thread; the listener is called through the handler.
package com.android.vending.billing.utils;

import android.os.Bundle;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

public final class IabHelper$2 implements Runnable {
    private final IabHelper helper;
    private final boolean querySkuDetails;
    private final List<String> moreSkus;
    private final IabHelper.QueryInventoryFinishedListener listener;
    private final Handler handler;

    public IabHelper$2(IabHelper helper, boolean querySkuDetails, List<String> moreSkus,
            IabHelper.QueryInventoryFinishedListener listener, Handler handler) {
        this.helper = helper;
        this.querySkuDetails = querySkuDetails;
        this.moreSkus = moreSkus;
        this.listener = listener;
        this.handler = handler;
    }

    @Override
    public void run() {
        IabResult result = new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
        Inventory inventory = null;
        try {
            inventory = new Inventory();
            String continueToken = null;
            do {
                Bundle owned = helper.mService.getPurchases(3, helper.mContext.getPackageName(), "inapp", continueToken);
                int response = helper.getResponseCodeFromBundle(owned);
                if (response != IabHelper.BILLING_RESPONSE_RESULT_OK) {
                    result = new IabResult(response, "Error refreshing inventory (querying owned items).");
                    inventory = null;
                    break;
                }
                ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                for (int i = 0; data != null && i < data.size(); i++) {
                    Purchase purchase = new Purchase("inapp", data.get(i), signatures.get(i));
                    inventory.mPurchaseMap.put(purchase.mSku, purchase);
                }
                continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
            } while (continueToken != null && continueToken.length() > 0);
        } catch (Exception e) {
            result = new IabResult(IabHelper.IABHELPER_UNKNOWN_ERROR, "Error refreshing inventory: " + e);
            inventory = null;
        }
        helper.flagEndAsync();
        final IabResult finalResult = result;
        final Inventory finalInventory = inventory;
        if (!helper.mDisposed && listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onQueryInventoryFinished(finalResult, finalInventory);
                }
            });
        }
    }
}
