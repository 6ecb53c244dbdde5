/*
 * Billing stand-in (stubs/): owned purchases and listed SKU details. See IabHelper.
 */
package com.lanrarex.nekukoi.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {

    final Map<String, SkuDetails> skuDetails = new HashMap<String, SkuDetails>();
    final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

    public boolean hasPurchase(String sku) {
        return purchases.containsKey(sku);
    }

    public SkuDetails getSkuDetails(String sku) {
        return skuDetails.get(sku);
    }
}
