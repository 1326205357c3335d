// Stand-in for the Play billing v3 sample helper (com.android.vending.billing.utils, never an artifact): the purchases owned, by SKU.
package com.android.vending.billing.utils;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    public final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();
}
