package com.evlevan.crossdj;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.android.vending.billing.BillingService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The app's in-app purchases over the billing service: which packs are owned, buying a pack, and
 * telling listeners about a successful purchase.
 */
public class InAppBillingManager {

    /** Request code of the purchase flow, seen again in handleActivityResult */
    static final int REQUEST_CODE_BUY = 10001;

    /** Told about each SKU bought through buyInapp */
    public interface InAppBillingListener {
        void onSuccessTransaction(String sku);
    }

    /** SKUs owned, as last queried by a manager; static because callers ask statically */
    private static final Set<String> sOwnedSkus = new HashSet<String>();

    private final BillingService mBillingService;
    private final List<InAppBillingListener> mListeners = new ArrayList<InAppBillingListener>();

    /** Connects to the billing service and reads the SKUs owned */
    public InAppBillingManager(Context context) {
        mBillingService = new BillingService(context);
        sOwnedSkus.clear();
        sOwnedSkus.addAll(mBillingService.queryOwnedSkus());
    }

    /** True only if the SKU is owned */
    public static boolean isPackPurchased(String sku) {
        return sOwnedSkus.contains(sku);
    }

    /** Ads show while no pack is owned */
    public static boolean shouldDisplayAds() {
        return sOwnedSkus.isEmpty();
    }

    /** Starts the purchase flow of a SKU; its result comes back through handleActivityResult */
    public void buyInapp(String sku, Activity activity) {
        mBillingService.launchPurchaseFlow(activity, sku, REQUEST_CODE_BUY);
    }

    /**
     * Returns false for a request code that is not billing's. Otherwise a SKU reported bought is
     * added to the owned set and every listener is told, and true is returned.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE_BUY)
            return false;
        String sku = mBillingService.getPurchasedSku(resultCode, data);
        if (sku != null) {
            sOwnedSkus.add(sku);
            for (InAppBillingListener listener : new ArrayList<InAppBillingListener>(mListeners))
                listener.onSuccessTransaction(sku);
        }
        return true;
    }

    public void registerInAppBillingListener(InAppBillingListener listener) {
        if (!mListeners.contains(listener))
            mListeners.add(listener);
    }

    public void unRegisterInAppBillingListener(InAppBillingListener listener) {
        mListeners.remove(listener);
    }
}
