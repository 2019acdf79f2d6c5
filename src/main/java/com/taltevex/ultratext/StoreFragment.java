/*
 * Shows a store screen with three product tabs, where each radio button selects which StoreBase
 * page is inflated into one shared container. onCreateView creates the three StoreBase instances
 * and tags each radio button with its instance. It then picks the first tab from the
 * PARAM_STORE_CLASS argument, or the sticker pack tab when that argument is absent or empty.
 * setCurrentTabPage rebuilds the page from the item's layout, texts and image, and shows either
 * the buy button or the purchased label from the application's purchase record. The buy handler
 * reads the shared _currentStoreItem when tapped, so it targets whichever tab is current at that
 * moment.
 */
package com.taltevex.ultratext;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.taltevex.ultratext.misc.Utils;
import com.taltevex.ultratext.store.StoreBase;
import com.taltevex.ultratext.store.StoreColors;
import com.taltevex.ultratext.store.StoreFonts;
import com.taltevex.ultratext.store.StoreStickerPackHelen;

public class StoreFragment extends Fragment {
    /**
     * The value must equal Class.toString() of one of the three store classes, for example "class
     * com.taltevex.ultratext.store.StoreFonts", because setCurrentTabPage(String) matches on that
     * exact text.
     */
    public static final String PARAM_STORE_CLASS = "store_page";

    private static final String TAG = "StoreFragment";

    private MainActivity _activity;
    private FrameLayout _tabsContainer;
    private RadioGroup _tabsRadioGroup;
    private View _rootView;

    private StoreBase _storeItemFonts;
    private StoreBase _storeItemStickerPackHelen;
    private StoreBase _storeItemColors;

    /**
     * Set by setCurrentTabPage and read by the buy listener and the radio-button sync; it is
     * compared by reference with each button's tag.
     */
    private StoreBase _currentStoreItem;

    public StoreFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the framework attaches the returned view to the container
        // itself.
        _rootView = inflater.inflate(R.layout.store_fragment, container, false);
        // The cast requires the host to be MainActivity; getApp() and onBackPressed() are called
        // on it later.
        _activity = (MainActivity) getActivity();

        _tabsRadioGroup = (RadioGroup) _rootView.findViewById(R.id.StoreTabsRadioGroup);
        _tabsContainer = (FrameLayout) _rootView.findViewById(R.id.StoreTabHostContainer);

        // The tag holds the same StoreBase instance the click handler passes, which lets
        // setCurrentTabPage check the matching button by identity; the title and top drawable come
        // from static methods of the store class.
        _storeItemStickerPackHelen = new StoreStickerPackHelen(_activity);
        RadioButton stickerPackHelenButton = (RadioButton) _rootView.findViewById(R.id.StoreItem1RadioButton);
        stickerPackHelenButton.setTag(_storeItemStickerPackHelen);
        stickerPackHelenButton.setText(StoreStickerPackHelen.getTabButtonTitle(_activity));
        stickerPackHelenButton.setCompoundDrawablesWithIntrinsicBounds(0, StoreStickerPackHelen.getTabButtonResourceId(), 0, 0);
        stickerPackHelenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setCurrentTabPage(_storeItemStickerPackHelen);
            }
        });

        _storeItemFonts = new StoreFonts(_activity);
        RadioButton fontsButton = (RadioButton) _rootView.findViewById(R.id.StoreItem2RadioButton);
        fontsButton.setTag(_storeItemFonts);
        fontsButton.setText(StoreFonts.getTabButtonTitle(_activity));
        fontsButton.setCompoundDrawablesWithIntrinsicBounds(0, StoreFonts.getTabButtonResourceId(), 0, 0);
        fontsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setCurrentTabPage(_storeItemFonts);
            }
        });

        _storeItemColors = new StoreColors(_activity);
        RadioButton colorsButton = (RadioButton) _rootView.findViewById(R.id.StoreItem3RadioButton);
        colorsButton.setTag(_storeItemColors);
        colorsButton.setText(StoreColors.getTabButtonTitle(_activity));
        colorsButton.setCompoundDrawablesWithIntrinsicBounds(0, StoreColors.getTabButtonResourceId(), 0, 0);
        colorsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setCurrentTabPage(_storeItemColors);
            }
        });

        // Records whether the argument path already chose a page, so the default tab below is
        // applied only when it did not.
        boolean pageSet = false;

        Bundle args = getArguments();
        if (args != null) {
            String initialStorePageClass = args.getString(PARAM_STORE_CLASS, null);
            // TextUtils.isEmpty treats null and "" alike, so either one falls through to the
            // sticker pack default.
            if (!TextUtils.isEmpty(initialStorePageClass)) {
                setCurrentTabPage(initialStorePageClass);
                pageSet = true;
            }
        }

        if (!pageSet) {
            setCurrentTabPage(_storeItemStickerPackHelen);
        }

        ImageButton closeImageButton = (ImageButton) _rootView.findViewById(R.id.StoreCloseButton);
        closeImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing goes through the activity's back handling instead of removing the
                // fragment here.
                _activity.onBackPressed();
            }
        });

        return _rootView;
    }

    /**
     * Maps the class-name text to one of the three instances already built in onCreateView; when
     * nothing matches, no page is set.
     */
    private void setCurrentTabPage(String storeClass) {
        StoreBase storeItem = null;
        if (StoreFonts.class.toString().equals(storeClass)) {
            storeItem = _storeItemFonts;
        } else if (StoreStickerPackHelen.class.toString().equals(storeClass)) {
            storeItem = _storeItemStickerPackHelen;
        } else if (StoreColors.class.toString().equals(storeClass)) {
            storeItem = _storeItemColors;
        }

        if (storeItem != null) {
            setCurrentTabPage(storeItem);
        }
    }

    /**
     * Each call inflates a fresh page view, fills it from storeItem and replaces whatever page the
     * container held, so it can be called repeatedly for the same item.
     */
    private void setCurrentTabPage(StoreBase storeItem) {
        _currentStoreItem = storeItem;

        LayoutInflater inflater = (LayoutInflater) _activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View tabPage = inflater.inflate(storeItem.getLayoutId(), null);
        final TextView titleTextView = (TextView) tabPage.findViewById(R.id.StoreTitleTextView);
        final TextView descriptionTextView = (TextView) tabPage.findViewById(R.id.StoreDescriptionTextView);
        final Button buyButton = (Button) tabPage.findViewById(R.id.StoreBuyButton);
        final TextView purchasedTextView = (TextView) tabPage.findViewById(R.id.StorePurchasedTextView);

        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // _currentStoreItem is read at tap time, not captured, so the SKU bought is that
                // of the tab current when tapped.
                if (_currentStoreItem != null) {
                    _activity.getApp().purchaseSku(_activity, _currentStoreItem.getSku(), new UltratextApplication.onPurchasedListener() {
                        @Override
                        public void onPurchased() {
                            // The purchase record is checked again before the views change;
                            // runOnUiThread makes the view changes happen on the UI thread
                            // whichever thread calls onPurchased.
                            if (_activity.getApp().hasPurchase(_currentStoreItem.getSku())) {
                                _activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        purchasedTextView.setVisibility(View.VISIBLE);
                                        buyButton.setVisibility(View.GONE);
                                    }
                                });
                            }
                        }
                    });
                }
            }
        });

        titleTextView.setText(storeItem.getTitle());
        descriptionTextView.setText(storeItem.getDescription());

        // Sets both views explicitly in each branch, because a freshly inflated layout may default
        // to either visibility.
        if (_activity.getApp().hasPurchase(storeItem.getSku())) {
            purchasedTextView.setVisibility(View.VISIBLE);
            buyButton.setVisibility(View.GONE);
        } else {
            purchasedTextView.setVisibility(View.GONE);
            buyButton.setText(storeItem.getBuyButtonTitle());
            buyButton.setVisibility(View.VISIBLE);
        }

        ImageView contentImageView = (ImageView) tabPage.findViewById(R.id.StoreContentImageView);
        contentImageView.setImageResource(storeItem.getContentImageViewResourceId());

        // Clearing first keeps exactly one page in the container.
        _tabsContainer.removeAllViews();
        _tabsContainer.addView(tabPage);

        // Checks only the button whose tag is _currentStoreItem and unchecks the rest; children
        // that are not RadioButtons are skipped.
        int count = _tabsRadioGroup.getChildCount();
        for (int i = 0; i < count; ++i) {
            View view = _tabsRadioGroup.getChildAt(i);

            if (view instanceof RadioButton) {
                RadioButton radioButton = (RadioButton) view;
                radioButton.setChecked(_currentStoreItem == radioButton.getTag());
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Sends one screen-view hit for the store screen each time the fragment's activity is
        // created.
        Tracker tracker = _activity.getApp().getTracker();
        tracker.setScreenName(UltratextApplication.GA_SCREEN_STORE);
        tracker.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    public void onResume() {
        super.onResume();

        // Hides the soft keyboard every time the store becomes visible again.
        Utils.hideKeyboard(_activity, _rootView, _activity.getWindow());
    }
}
