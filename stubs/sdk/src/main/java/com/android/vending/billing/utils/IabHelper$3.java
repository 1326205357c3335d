// Stand-in for the Play billing v3 sample helper (com.android.vending.billing.utils, never an artifact): the
// consume run on a worker thread; the listeners are called through the handler.
package com.android.vending.billing.utils;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

public final class IabHelper$3 implements Runnable {
    private final IabHelper helper;
    private final List<Purchase> purchases;
    private final IabHelper.OnConsumeFinishedListener singleListener;
    private final Handler handler;
    private final IabHelper.OnConsumeMultiFinishedListener multiListener;

    public IabHelper$3(IabHelper helper, List<Purchase> purchases, IabHelper.OnConsumeFinishedListener singleListener,
            Handler handler, IabHelper.OnConsumeMultiFinishedListener multiListener) {
        this.helper = helper;
        this.purchases = purchases;
        this.singleListener = singleListener;
        this.handler = handler;
        this.multiListener = multiListener;
    }

    @Override
    public void run() {
        final List<IabResult> results = new ArrayList<IabResult>();
        for (Purchase purchase : purchases) {
            if (purchase.mToken == null || purchase.mToken.length() == 0) {
                results.add(new IabResult(-1007, "PurchaseInfo is missing token for sku: " + purchase.mSku));
                continue;
            }
            try {
                int response = helper.mService.consumePurchase(3, helper.mContext.getPackageName(), purchase.mToken);
                if (response == IabHelper.BILLING_RESPONSE_RESULT_OK) {
                    results.add(new IabResult(response, "Successful consume of sku " + purchase.mSku));
                } else {
                    results.add(new IabResult(response, "Error consuming sku " + purchase.mSku));
                }
            } catch (Exception e) {
                results.add(new IabResult(-1001, "Remote exception while consuming. PurchaseInfo: " + purchase));
            }
        }
        helper.flagEndAsync();
        if (!helper.mDisposed) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (singleListener != null && !results.isEmpty()) singleListener.onConsumeFinished$638d87e5(results.get(0));
                    if (multiListener != null) multiListener.onConsumeMultiFinished(purchases, results);
                }
            });
        }
    }
}
