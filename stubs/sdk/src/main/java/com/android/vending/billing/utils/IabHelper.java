// Stand-in for the Play billing v3 sample helper (com.android.vending.billing.utils, never an artifact): the
// state the app drives directly, and the result handling. It answers unpaid: a purchase result that
// comes back can not be verified here, so it never counts as paid.
package com.android.vending.billing.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.List;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_ERROR = -1008;
    public static final String RESPONSE_CODE = "RESPONSE_CODE";

    public boolean mDebugLog = false;
    public String mDebugTag = "IabHelper";
    public boolean mSetupDone = false;
    public boolean mDisposed = false;
    public boolean mSubscriptionsSupported = false;
    public boolean mAsyncInProgress = false;
    public String mAsyncOperation = "";
    public Context mContext;
    public IInAppBillingService mService;
    public ServiceConnection mServiceConn;
    public int mRequestCode;
    public String mPurchasingItemType;
    public OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    /** Called with the outcome of a consume (shrinker-mangled name, declared as the app implements it). */
    public interface OnConsumeFinishedListener {
        void onConsumeFinished$638d87e5(IabResult result);
    }

    public interface OnConsumeMultiFinishedListener {
        void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
    }

    public IabHelper(Context context) {
        mContext = context.getApplicationContext();
    }

    public void checkNotDisposed() {
        if (mDisposed) throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
    }

    public void checkSetupDone(String operation) {
        if (!mSetupDone) {
            logError("Illegal state for operation (" + operation + "): IAB helper is not set up.");
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    public void flagStartAsync(String operation) {
        if (mAsyncInProgress) {
            throw new IllegalStateException("Can't start async operation (" + operation + ") because another async operation ("
                    + mAsyncOperation + ") is in progress.");
        }
        mAsyncOperation = operation;
        mAsyncInProgress = true;
        logDebug("Starting async operation: " + operation);
    }

    public void flagEndAsync() {
        logDebug("Ending async operation: " + mAsyncOperation);
        mAsyncOperation = "";
        mAsyncInProgress = false;
    }

    public void logDebug(String message) {
        if (mDebugLog) Log.d(mDebugTag, message);
    }

    public void logError(String message) {
        Log.e(mDebugTag, "In-app billing error: " + message);
    }

    public int getResponseCodeFromBundle(Bundle bundle) {
        Object o = bundle.get(RESPONSE_CODE);
        if (o == null) return BILLING_RESPONSE_RESULT_OK;
        if (o instanceof Integer) return (Integer) o;
        if (o instanceof Long) return (int) ((Long) o).longValue();
        logError("Unexpected type for bundle response code: " + o.getClass().getName());
        throw new RuntimeException("Unexpected type for bundle response code: " + o.getClass().getName());
    }

    public static String getResponseDesc(int code) {
        String[] billing = {"OK", "User Canceled", "Unknown", "Billing Unavailable", "Item unavailable",
                "Developer Error", "Error", "Item Already Owned", "Item not owned"};
        String[] helper = {"0:OK", "-1001:Remote exception during initialization", "-1002:Bad response received",
                "-1003:Purchase signature verification failed", "-1004:Send intent failed", "-1005:User cancelled",
                "-1006:Unknown purchase response", "-1007:Missing token", "-1008:Unknown error",
                "-1009:Subscriptions not available", "-1010:Invalid consumption attempt"};
        if (code <= -1000) {
            int index = -1000 - code;
            if (index < helper.length) return helper[index];
            return code + ":Unknown IAB Helper Error";
        }
        if (code < 0 || code >= billing.length) return code + ":Unknown";
        return billing[code];
    }

    /**
     * Handles the result of the purchase flow. No purchase can be verified here (no key, no store),
     * so the listener never gets a paid purchase.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != mRequestCode) return false;
        checkNotDisposed();
        checkSetupDone("handleActivityResult");
        flagEndAsync();

        IabResult result;
        if (data == null) {
            logError("Null data in IAB activity result.");
            result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result");
        } else if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        } else {
            int response = data.getExtras() == null ? BILLING_RESPONSE_RESULT_OK : getResponseCodeFromBundle(data.getExtras());
            if (response != BILLING_RESPONSE_RESULT_OK) {
                result = new IabResult(response, "Problem purchashing item.");
            } else {
                result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed");
            }
        }
        if (mPurchaseListener != null) mPurchaseListener.onIabPurchaseFinished(result, null);
        return true;
    }
}
