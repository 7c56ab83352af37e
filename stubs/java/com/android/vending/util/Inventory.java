/*
 * Stand-in for the in-app billing helper's inventory (the app store's billing service can't be had
 * here): what the user owns, which in the stand-in is nothing.
 */
package com.android.vending.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    private final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }
}
