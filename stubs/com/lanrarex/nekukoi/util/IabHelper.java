/*
 * Billing stand-in (stubs/): in-app billing is a store service that is not rebuilt here. It has
 * only the members the app calls and answers unpaid: setup succeeds, an inventory holds no
 * purchase and the purchase screen (StorePurchaseActivity) cancels. Only a test's own call to
 * approveForTest lets a purchase of that SKU go through; the SKU is then owned.
 */
package com.lanrarex.nekukoi.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class IabHelper {

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    // The store listing: SKU, title, price.
    static final String[][] LISTING = {
        { "com.lanrarex.nekukoi.story.kita", "喜多嶋・本編 (ねくこい)", "¥360" },
        { "com.lanrarex.nekukoi.story.kishi", "岸・本編 (ねくこい)", "¥360" },
        { "com.lanrarex.nekukoi.story.kuzu", "葛原・本編 (ねくこい)", "¥360" },
        { "com.lanrarex.nekukoi.story.washi", "鷲見・本編 (ねくこい)", "¥360" },
        { "com.lanrarex.nekukoi.end.kita_normal", "喜多嶋・ノーマルエンド (ねくこい)", "¥120" },
        { "com.lanrarex.nekukoi.end.kita_good", "喜多嶋・グッドエンド (ねくこい)", "¥120" },
        { "com.lanrarex.nekukoi.end.kita_best", "喜多嶋・ベストエンド (ねくこい)", "¥120" },
        { "com.lanrarex.nekukoi.end.kishi_normal", "岸・ノーマルエンド (ねくこい)", "¥120" },
        { "com.lanrarex.nekukoi.end.kishi_good", "岸・グッドエンド (ねくこい)", "¥120" },
        { "com.lanrarex.nekukoi.end.kishi_best", "岸・ベストエンド (ねくこい)", "¥120" },
        { "com.lanrarex.nekukoi.end.kuzu_normal", "葛原・ノーマルエンド (ねくこい)", "¥120" },
        { "com.lanrarex.nekukoi.end.kuzu_good", "葛原・グッドエンド (ねくこい)", "¥120" },
        { "com.lanrarex.nekukoi.end.kuzu_best", "葛原・ベストエンド (ねくこい)", "¥120" },
        { "com.lanrarex.nekukoi.end.washi_normal", "鷲見・ノーマルエンド (ねくこい)", "¥120" },
        { "com.lanrarex.nekukoi.end.washi_good", "鷲見・グッドエンド (ねくこい)", "¥120" },
        { "com.lanrarex.nekukoi.end.washi_best", "鷲見・ベストエンド (ねくこい)", "¥120" },
    };

    static final Set<String> approved = new HashSet<String>();
    static final Set<String> owned = new HashSet<String>();

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mDisposed = false;

    public IabHelper(Context context, String base64PublicKey) {
    }

    /** For tests only: the next purchase of this SKU is approved. */
    public static void approveForTest(String sku) {
        approved.add(sku);
    }

    /** For tests only: nothing approved or owned. */
    public static void resetForTest() {
        approved.clear();
        owned.clear();
    }

    // Listeners run on the main thread after the caller has returned, as the store's do.
    private void post(Runnable runnable) {
        mHandler.post(new Runnable() {
            public void run() {
                if (!mDisposed) runnable.run();
            }
        });
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        post(new Runnable() {
            public void run() {
                listener.onIabSetupFinished(new IabResult(IabResult.OK, "Setup successful."));
            }
        });
    }

    public void queryInventoryAsync(boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener) {
        final Inventory inventory = new Inventory();
        for (String sku : owned) {
            inventory.purchases.put(sku, new Purchase(sku));
        }
        if (querySkuDetails) {
            for (String[] item : LISTING) {
                if (moreSkus.contains(item[0]) || owned.contains(item[0])) {
                    inventory.skuDetails.put(item[0], new SkuDetails(item[1], item[2]));
                }
            }
        }
        post(new Runnable() {
            public void run() {
                listener.onQueryInventoryFinished(new IabResult(IabResult.OK, "Inventory refresh successful."), inventory);
            }
        });
    }

    /** Opens the store's purchase screen; its result goes to act.onActivityResult. */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        Intent intent = new Intent(act, StorePurchaseActivity.class);
        intent.putExtra(StorePurchaseActivity.EXTRA_SKU, sku);
        act.startActivityForResult(intent, requestCode);
    }

    public void flagEndAsync() {
    }

    public void dispose() {
        mDisposed = true;
    }
}
