/*
 * Billing stand-in (stubs/): the store's purchase screen. It answers RESULT_CANCELED unless a
 * test approved the SKU (IabHelper.approveForTest); then RESULT_OK with INAPP_PURCHASE_DATA, and
 * the SKU is owned.
 */
package com.lanrarex.nekukoi.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class StorePurchaseActivity extends Activity {

    static final String EXTRA_SKU = "sku";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String sku = getIntent().getStringExtra(EXTRA_SKU);
        if (IabHelper.approved.remove(sku)) {
            IabHelper.owned.add(sku);
            try {
                Intent data = new Intent();
                data.putExtra("INAPP_PURCHASE_DATA", new JSONObject().put("productId", sku).toString());
                setResult(RESULT_OK, data);
            } catch (JSONException e) {
                setResult(RESULT_CANCELED);
            }
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
