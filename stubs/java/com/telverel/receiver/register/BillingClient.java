/*
 * Stand-in for the key-delivery service that hands a bought key to a paid purchase (the maker's
 * server can't be had here). It answers unpaid: never a key.
 */
package com.telverel.receiver.register;

import com.android.vending.util.Purchase;

import java.io.IOException;

public class BillingClient {
    public static class BillingException extends Exception {
        public BillingException(String message) {
            super(message);
        }
    }

    public BillingClient(Purchase purchase, String customerName, String email, int discount, float price) {
    }

    public String deliverKey() throws IOException, BillingException {
        throw new BillingException("unpaid: no key is delivered");
    }
}
