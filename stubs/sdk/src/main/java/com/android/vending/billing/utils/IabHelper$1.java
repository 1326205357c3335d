// Stand-in for the Play billing v3 sample helper (com.android.vending.billing.utils, never an artifact): the
// billing service connection. Whatever binds, the helper talks to UnpaidBillingService.
package com.android.vending.billing.utils;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.UnpaidBillingService;

public final class IabHelper$1 implements ServiceConnection {
    private final IabHelper helper;
    private final IabHelper.OnIabSetupFinishedListener listener;

    public IabHelper$1(IabHelper helper, IabHelper.OnIabSetupFinishedListener listener) {
        this.helper = helper;
        this.listener = listener;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        if (helper.mDisposed) return;
        helper.logDebug("Billing service connected.");
        helper.mService = new UnpaidBillingService();
        String packageName = helper.mContext.getPackageName();
        try {
            int response = helper.mService.isBillingSupported(3, packageName, "inapp");
            if (response != IabHelper.BILLING_RESPONSE_RESULT_OK) {
                if (listener != null) listener.onIabSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
                helper.mSubscriptionsSupported = false;
                return;
            }
            helper.mSubscriptionsSupported = helper.mService.isBillingSupported(3, packageName, "subs") == IabHelper.BILLING_RESPONSE_RESULT_OK;
            helper.mSetupDone = true;
        } catch (RemoteException e) {
            if (listener != null) listener.onIabSetupFinished(new IabResult(-1001, "RemoteException while setting up in-app billing."));
            return;
        }
        if (listener != null) listener.onIabSetupFinished(new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        helper.logDebug("Billing service disconnected.");
        helper.mService = null;
    }
}
