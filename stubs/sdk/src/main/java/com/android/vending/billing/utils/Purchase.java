// Stand-in for the Play billing v3 sample helper (com.android.vending.billing.utils, never an artifact): one purchase, read from its JSON.
package com.android.vending.billing.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    public String mItemType;
    public String mSku;
    public String mToken;
    public String mOriginalJson;
    public String mSignature;
    public String mDeveloperPayload;

    public Purchase(String itemType, String json, String signature) throws JSONException {
        mItemType = itemType;
        mOriginalJson = json;
        mSignature = signature;
        JSONObject o = new JSONObject(json);
        mSku = o.optString("productId");
        mDeveloperPayload = o.optString("developerPayload");
        mToken = o.optString("token", o.optString("purchaseToken"));
    }

    @Override
    public String toString() {
        return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson;
    }
}
