/*
 * Billing stand-in (stubs/): a SKU's title and price from the store listing. See IabHelper.
 */
package com.lanrarex.nekukoi.util;

public class SkuDetails {

    private final String mTitle;
    private final String mPrice;

    SkuDetails(String title, String price) {
        mTitle = title;
        mPrice = price;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getPrice() {
        return mPrice;
    }
}
