/*
 * Stand-in for the in-app billing helper's purchase record (the app store's billing service can't
 * be had here). Nothing in the stand-in ever makes one: only a test's own call does.
 */
package com.android.vending.util;

public class Purchase {
    private final String mSku;
    private final String mDeveloperPayload;

    /**
     * Takes the values as given, whereas the imitated Purchase parses signed JSON.
     */
    public Purchase(String sku, String developerPayload) {
        mSku = sku;
        mDeveloperPayload = developerPayload;
    }

    public String getSku() {
        return mSku;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }
}
