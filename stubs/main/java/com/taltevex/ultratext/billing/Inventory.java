// Stand-in for the store's in-app billing service: the purchases owned and the product details given.
package com.taltevex.ultratext.billing;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    private final Map<String, Purchase> _purchases = new HashMap<>();
    private final Map<String, SkuDetails> _skuDetails = new HashMap<>();

    void addPurchase(Purchase purchase) {
        _purchases.put(purchase.getSku(), purchase);
    }

    void addSkuDetails(SkuDetails details) {
        _skuDetails.put(details.getSku(), details);
    }

    public boolean hasPurchase(String sku) {
        return _purchases.containsKey(sku);
    }

    public SkuDetails getSkuDetails(String sku) {
        return _skuDetails.get(sku);
    }
}
