/*
 * Checks InAppBillingManager against BillingService: with nothing owned, every pack reads unpaid
 * and ads show, and a purchase flow ends without payment or listener calls. A SKU set through
 * setOwnedForTest reads as bought. Purchase state is read through static methods, so the tests set
 * the owned SKU before they construct a manager. tearDown clears the owned SKU and constructs one
 * more manager, so the next test starts from nothing owned.
 */
package com.evlevan.crossdj;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.BillingService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InAppBillingManagerTest {

    /**
     * The four SKUs that must all read unpaid when nothing is owned.
     */
    private static final String[] SKUS = { "fx_pack_delayfilter", "fx_pack_beat", "fx_pack_morphing", "key_lock" };

    private InAppBillingManager newManager() {
        return new InAppBillingManager(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        BillingService.setOwnedForTest(null);
        newManager();
    }

    @Test
    public void billingAnswersUnpaidForEverySku() {
        newManager();
        for (String sku : SKUS)
            assertFalse(sku, InAppBillingManager.isPackPurchased(sku));
        assertTrue(InAppBillingManager.shouldDisplayAds());
    }

    @Test
    public void purchaseFlowLeavesPackUnpaidAndCallsNoListener() {
        InAppBillingManager manager = newManager();
        final List<String> bought = new ArrayList<String>();
        manager.registerInAppBillingListener(new InAppBillingManager.InAppBillingListener() {
            @Override
            public void onSuccessTransaction(String sku) {
                bought.add(sku);
            }
        });
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        manager.buyInapp("fx_pack_beat", activity);
        // The buy request code is still claimed as billing's own, even though nothing gets bought.
        assertTrue(manager.handleActivityResult(InAppBillingManager.REQUEST_CODE_BUY, Activity.RESULT_OK, new Intent()));

        assertFalse(InAppBillingManager.isPackPurchased("fx_pack_beat"));
        assertTrue(bought.isEmpty());
    }

    @Test
    public void foreignRequestCodeIsNotBillings() {
        // Any other request code is left for someone else, even with RESULT_OK and no data.
        assertFalse(newManager().handleActivityResult(InAppBillingManager.REQUEST_CODE_BUY + 1, Activity.RESULT_OK, null));
    }

    @Test
    public void skuOwnedThroughTestCallIsPurchasedAndAdsOff() {
        BillingService.setOwnedForTest("key_lock");
        newManager();

        assertTrue(InAppBillingManager.isPackPurchased("key_lock"));
        assertFalse(InAppBillingManager.shouldDisplayAds());
    }
}
