/*
 * Describes the colors product on the store page. Its texts and image come from app resources and
 * its buy button label from the colors SKU details held by the application object. Its SKU is the
 * application's constant, and it uses the shared store layout.
 */
package com.taltevex.ultratext.store;

import android.content.Context;

import com.taltevex.ultratext.MainActivity;
import com.taltevex.ultratext.R;
import com.taltevex.ultratext.UltratextApplication;

public class StoreColors extends StoreBase {

    public StoreColors(MainActivity activity) {
        super(activity);
    }

    @Override
    public int getLayoutId() {
        return R.layout.store_content_fragment;
    }

    @Override
    public String getTitle() {
        return _activity.getResources().getString(R.string.store_colors_title);
    }

    @Override
    public String getDescription() {
        return _activity.getResources().getString(R.string.store_colors_description);
    }

    @Override
    public int getContentImageViewResourceId() {
        return R.drawable.store_colors;
    }

    @Override
    public String getBuyButtonTitle() {
        return getBuyButtonTitle(_activity.getApp().getSKUColorsDetails());
    }

    @Override
    public String getSku() {
        return UltratextApplication.SKU_COLORS;
    }

    /**
     * Static, so the tab button title and icon can be read before any page object exists.
     */
    public static String getTabButtonTitle(Context context) {
        return context.getResources().getString(R.string.store_colors_button_title);
    }

    public static int getTabButtonResourceId() {
        return R.drawable.store_colors_icon;
    }
}
