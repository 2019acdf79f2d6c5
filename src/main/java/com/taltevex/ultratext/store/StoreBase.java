/*
 * Base for store pages, where each subclass supplies the layout, texts, image, SKU and buy button
 * label for one product. All of them share the activity passed to the constructor.
 */
package com.taltevex.ultratext.store;

import com.taltevex.ultratext.MainActivity;
import com.taltevex.ultratext.R;
import com.taltevex.ultratext.billing.SkuDetails;

import java.util.Locale;

public abstract class StoreBase {
    protected MainActivity _activity;

    public abstract int getLayoutId();

    public abstract String getTitle();

    public abstract String getDescription();

    public abstract int getContentImageViewResourceId();

    public abstract String getBuyButtonTitle();

    public abstract String getSku();

    public StoreBase(MainActivity activity) {
        _activity = activity;
    }

    /**
     * Without details, the fallback string is used. Otherwise the first word of the product title,
     * upper-cased in the default locale, is joined with the price. For example, title "Fonts pack"
     * at "$1.99" gives "FONTS $1.99".
     */
    protected String getBuyButtonTitle(SkuDetails skuDetails) {
        String buyButtonText = _activity.getString(R.string.button_buy_fallback);
        if (skuDetails != null)
        {
            buyButtonText = skuDetails.getTitle();
            if (buyButtonText != null) {
                int spaceIdx = buyButtonText.indexOf(' ');
                if (spaceIdx > -1)
                    buyButtonText = buyButtonText.substring(0, spaceIdx);
                buyButtonText = buyButtonText.toUpperCase(Locale.getDefault());
            }
            buyButtonText = buyButtonText + " " + skuDetails.getPrice();
        }
        return buyButtonText;
    }
}
