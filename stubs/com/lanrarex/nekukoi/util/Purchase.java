/*
 * Billing stand-in (stubs/): an owned SKU. See IabHelper.
 */
package com.lanrarex.nekukoi.util;

public class Purchase {

    private final String mSku;

    Purchase(String sku) {
        mSku = sku;
    }

    public String getSku() {
        return mSku;
    }

    /** 0: purchased. */
    public int getPurchaseState() {
        return 0;
    }
}
