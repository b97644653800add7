// Stand-in for Google Play in-app billing (not rebuilt here): what one query of the store answered.
package com.android.vending.billing.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
    private final Map<String, SkuDetails> mSkuMap;
    private final Map<String, Purchase> mPurchaseMap;

    Inventory(Map<String, SkuDetails> skuMap, Map<String, Purchase> purchaseMap) {
        mSkuMap = skuMap;
        mPurchaseMap = new HashMap<String, Purchase>(purchaseMap);
    }

    public Map<String, SkuDetails> getAllSku() {
        return mSkuMap;
    }

    public List<Purchase> getAllPurchases() {
        return new ArrayList<Purchase>(mPurchaseMap.values());
    }

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }
}
