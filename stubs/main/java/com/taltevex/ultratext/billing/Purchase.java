// Stand-in for the store's in-app billing service: one owned product.
package com.taltevex.ultratext.billing;

public class Purchase {
    private final String _sku;

    public Purchase(String sku) {
        _sku = sku;
    }

    public String getSku() {
        return _sku;
    }
}
