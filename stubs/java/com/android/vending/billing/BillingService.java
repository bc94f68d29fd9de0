/*
 * Stands for Google Play billing, which is not rebuilt here. It answers UNPAID for every SKU: no SKU
 * is owned and no purchase flow ever pays. Only a test may mark a SKU as owned, via setOwnedForTest.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashSet;
import java.util.Set;

public class BillingService {

    private static final Set<String> sOwnedForTest = new HashSet<String>();

    /** Connects to the billing service; the stand-in needs nothing from the context */
    public BillingService(Context context) {
    }

    /** The SKUs the user owns: none, unless a test set one */
    public Set<String> queryOwnedSkus() {
        return new HashSet<String>(sOwnedForTest);
    }

    /** Starts the purchase flow of a SKU; the stand-in shows nothing and nothing is paid */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode) {
    }

    /** The SKU bought by a finished purchase flow, or null: always null (not bought) */
    public String getPurchasedSku(int resultCode, Intent data) {
        return null;
    }

    /** For tests only: marks a SKU as owned in later queries; null clears every SKU set so */
    public static void setOwnedForTest(String sku) {
        if (sku == null)
            sOwnedForTest.clear();
        else
            sOwnedForTest.add(sku);
    }
}
