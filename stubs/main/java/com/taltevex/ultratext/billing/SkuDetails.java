// Stand-in for the store's in-app billing service: a product's title and price.
package com.taltevex.ultratext.billing;

public class SkuDetails {
    private final String _sku;
    private final String _title;
    private final String _price;

    public SkuDetails(String sku, String title, String price) {
        _sku = sku;
        _title = title;
        _price = price;
    }

    public String getSku() {
        return _sku;
    }

    public String getTitle() {
        return _title;
    }

    public String getPrice() {
        return _price;
    }
}
