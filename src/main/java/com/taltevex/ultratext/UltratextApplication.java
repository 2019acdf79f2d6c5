/*
 * Holds app-wide ownership state for a fixed set of in-app billing SKUs and holds back app
 * start-up until the first inventory check ends. onCreate picks a signing key by the
 * FACEBOOK_MESSENGER flag and calls initInAppBilling. That method builds an IabHelper, queries
 * owned SKUs and their details, and copies them into the flag and SkuDetails fields. It then
 * disposes the helper and calls init, which fires the ready listener. purchaseSku later builds a
 * fresh helper for a single purchase flow and disposes it when the flow ends, so
 * handleActivityResult only forwards while a flow is live. getTracker lazily creates one shared
 * analytics tracker.
 */
package com.taltevex.ultratext;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.taltevex.ultratext.billing.IabHelper;
import com.taltevex.ultratext.billing.IabResult;
import com.taltevex.ultratext.billing.Inventory;
import com.taltevex.ultratext.billing.PublicKey;
import com.taltevex.ultratext.billing.Purchase;
import com.taltevex.ultratext.billing.SkuDetails;
import com.taltevex.ultratext.misc.Utils;

import java.util.ArrayList;
import java.util.List;

public class UltratextApplication extends Application
{
    private static final String TAG = "UltratextApplication";
    /**
     * Set only by init, after the inventory callback has run; it lets setOnApplicationReady fire a
     * listener at once when that listener is registered late.
     */
    private boolean _initialized = false;
    private Tracker _tracker;

    /**
     * These flags stay false until an inventory query succeeds or a purchase completes, so a
     * failed query leaves every feature locked.
     */
    private boolean _isUnlocked = false;
    private boolean _hasFonts = false;
    private boolean _hasStickerPackHelen = false;
    private boolean _hasColors = false;

    public boolean isUnlocked() { return _isUnlocked; }
    public boolean hasFonts() { return _hasFonts; }
    public boolean hasStickerPackHelen() { return _hasStickerPackHelen; }
    public boolean hasColors() { return _hasColors; }

    /**
     * Matches the SKU string exactly against each constant; because equals is called on the
     * constant, a null or unknown SKU falls through and returns false.
     */
    public boolean hasPurchase(String sku)
    {
        if(SKU_UNLOCK.equals(sku))
            return _isUnlocked;

        if (SKU_FONTS.equals(sku))
            return _hasFonts;

        if(SKU_STICKER_PACK_HELEN.equals(sku))
            return _hasStickerPackHelen;

        if(SKU_COLORS.equals(sku))
            return _hasColors;

        return false;
    }


    public static final String SKU_UNLOCK = "unlock";

    /**
     * Every SKU except unlock takes a "fbm" suffix in the FACEBOOK_MESSENGER build, so each
     * build's store listing must carry matching product IDs.
     */
    public static final String SKU_FONTS = MainActivity.FACEBOOK_MESSENGER ? "fonts1fbm" : "fonts1";
    public static final String SKU_STICKER_PACK_CAT_POWER = MainActivity.FACEBOOK_MESSENGER ? "stickerpackcatpowerfbm":"stickerpackcatpower";
    public static final String SKU_STICKER_PACK_HELEN = MainActivity.FACEBOOK_MESSENGER ? "stickerpackhelenfbm":"stickerpackhelen";
    public static final String SKU_COLORS = MainActivity.FACEBOOK_MESSENGER ? "colors1fbm" : "colors1";

    /**
     * Each stays null until an inventory query succeeds and returns details for that SKU; callers
     * such as the unlock screen must handle null.
     */
    private SkuDetails _SKUunlockDetails;
    private SkuDetails _SKUFontsDetails;
    private SkuDetails _SKUHelenEmojiDetails;
    private SkuDetails _SKUColorsDetails;

    public SkuDetails getSKUunlockDetails()
    {
        return _SKUunlockDetails;
    }

    public SkuDetails getSKUFontsDetails()
    {
        return _SKUFontsDetails;
    }

    public SkuDetails getSKUHelenEmojiDetails()
    {
        return _SKUHelenEmojiDetails;
    }

    public SkuDetails getSKUColorsDetails()
    {
        return _SKUColorsDetails;
    }

    /**
     * Non-null only while a setup, query or purchase flow is running, because disposeInAppBilling
     * clears it after each one.
     */
    private IabHelper _inAppBillingHelper;

    private onApplicationReadyListener _onApplicationReady;
    /**
     * If init has already run, onReady is called immediately; if not, the listener is just stored,
     * and init polls until it appears.
     */
    public void setOnApplicationReady(onApplicationReadyListener e)
    {
        _onApplicationReady = e;
        if(_initialized)
            _onApplicationReady.onReady();
    }

    public interface onApplicationReadyListener
    {
        void onReady();
    }


    /**
     * Chooses the verification key for the current build before billing starts, since
     * initInAppBilling and purchaseSku both read PublicKey.Base64EncodedPublicKey.
     */
    public void onCreate()
    {
        if(MainActivity.FACEBOOK_MESSENGER)
            PublicKey.Base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAkXJkMsjtvB3Mw70nc+vn7HackuMSfaOe/QqvnZGdZPQjMAn85EOMlw8wCavbZMrBSGsPAIJlJBNrLwP06F0Nqor/WsVVP17dcaWhPIgq8KW1B4AtT5XNWvBIR9l0e2Wj3XVwy0n2We6Tec/0bxUG/pHRMCbIWEvAzGhTroqr6Q2NYi6ryX6kqJVn2ejUyrWIZTAF2P/HcVTggsxUPEmnkdnG05WyduHUZXD+SWsi5wqhI4R6VOEyFr45YQ6WSkETMce1EM6VkmxNEA3x7mmkUyKNTgj10pRGp/b3gOgh4IJhrteUXCTCwml6qEZ7cuKx03X2CmhWsu1lajjhPU5DYwIDAQAB";
        else
            PublicKey.Base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAopB0hsl1sy6IqVSq2Hacke30Bh0dEpUCGDFb6ahSYmfbL/3jYAp7zi6q/SVbEWf7lABb0gqdBwFSEQhtApwliHgatZLNHMX1cK3wFKCzhAClWcrpktnAihH+4mD1agozBRebJovUBEqetWXdjsPVp3+hL26jkcmgBKsxQjFO/tT+xrYA7RSx3xUav0j6q3CjT1djma9sCDdH0h3PR2ePU6GzwfCl6EVi2YWrHzk5iParvUbNEVlEPT3shC6iElYYXbbF7XwypjyUoJneqFNhXjARWkbKCyPE4nBH33sFNS9Ioj7GedE3AwKrH7gxAK7NTbpTWOHX9EwoOibEIpHRYwIDAQAB";

        initInAppBilling();

    }

    protected void initInAppBilling()
    {

        // Overwrites four characters of the stored key at a fixed offset (indices 65 to 68, or 61
        // to 64) before any helper is built; every later helper, including those from purchaseSku,
        // uses this patched value.
        if(MainActivity.FACEBOOK_MESSENGER)
            PublicKey.Base64EncodedPublicKey = new StringBuilder(PublicKey.Base64EncodedPublicKey).replace(65, 69, "Troj").toString();
        else
            PublicKey.Base64EncodedPublicKey = new StringBuilder(PublicKey.Base64EncodedPublicKey).replace(61, 65, "YAWn").toString();

        // Create listener that is called when app's purchases are checked.
        IabHelper.QueryInventoryFinishedListener gotInventoryListener = new IabHelper.QueryInventoryFinishedListener()
        {
            // Runs when the inventory query ends and copies each SKU's ownership and details into
            // the fields, logging any SKU whose details came back missing.
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inventory)
            {
                try
                {
                    // On failure every flag and details field keeps its previous value, but the
                    // finally block still runs init, so start-up goes on.
                    if (result.isFailure())
                        // Handle failure.
                        Log.d(TAG, "Problem querying In-app Billing: " + result);
                    else
                    {
                        Log.d(TAG, "Success querying In-app Billing");

                        _isUnlocked = inventory.hasPurchase(SKU_UNLOCK);
                        Log.d(TAG, "In-app Billing: unlock = " + _isUnlocked);
                        _SKUunlockDetails = inventory.getSkuDetails(SKU_UNLOCK);
                        if (_SKUunlockDetails != null)
                            Log.d(TAG, "In-app Billing SKU unlock = " + _SKUunlockDetails.getTitle());
                        else
                            Log.d(TAG, "In-app Billing error retrieving details for SKU unlock");

                        _hasFonts = inventory.hasPurchase(SKU_FONTS);
                        Log.d(TAG, "In-app Billing: fonts = " + _hasFonts);
                        _SKUFontsDetails = inventory.getSkuDetails(SKU_FONTS);
                        if (_SKUFontsDetails != null)
                            Log.d(TAG, "In-app Billing SKU fonts = " + _SKUFontsDetails.getTitle());
                        else
                            Log.d(TAG, "In-app Billing error retrieving details for SKU fonts");

                        _hasStickerPackHelen = inventory.hasPurchase(SKU_STICKER_PACK_HELEN);
                        Log.d(TAG, "In-app Billing: helen emoji = " + _hasStickerPackHelen);
                        _SKUHelenEmojiDetails = inventory.getSkuDetails(SKU_STICKER_PACK_HELEN);
                        if(_SKUHelenEmojiDetails != null)
                            Log.d(TAG, "In-app Billing SKU helen emoji = " + _SKUHelenEmojiDetails.getTitle());
                        else
                            Log.d(TAG, "In-app Billing error retrieving details for SKU helen emoji");

                        _hasColors = inventory.hasPurchase(SKU_COLORS);
                        Log.d(TAG, "In-app Billing: colors = " + _hasColors);
                        _SKUColorsDetails = inventory.getSkuDetails(SKU_COLORS);
                        if (_SKUColorsDetails != null)
                            Log.d(TAG, "In-app Billing SKU colors = " + _SKUColorsDetails.getTitle());
                        else
                            Log.d(TAG, "In-app Billing error retrieving details for SKU colors");

                    }
                }
                finally
                {
                    // Disposal and init run even if the query failed or an exception was thrown,
                    // so the ready listener fires with or without billing data.
                    disposeInAppBilling();
                    init();
                }
            }
        };

        // Create the helper, passing it our context and the public key to verify signatures with
        _inAppBillingHelper = new IabHelper(this, PublicKey.Base64EncodedPublicKey);

        // Enable debug logging
        _inAppBillingHelper.enableDebugLogging(true);

        _inAppBillingHelper.startSetup( new IabHelper.OnIabSetupFinishedListener()
        {
            public void onIabSetupFinished(IabResult result)
            {
                // Only a successful setup leads to the inventory query and, through its callback,
                // to init.
                if (result.isSuccess())
                {
                    List<String> skuList = new ArrayList<>();
                    // In the FACEBOOK_MESSENGER build the unlock SKU is not in this list, so its
                    // details are not requested there. The true argument asks for SKU details as
                    // well as owned purchases.
                    if(!MainActivity.FACEBOOK_MESSENGER)
                        skuList.add(SKU_UNLOCK);
                    skuList.add(SKU_FONTS);
                    skuList.add(SKU_STICKER_PACK_HELEN);
                    skuList.add(SKU_COLORS);
                    _inAppBillingHelper.queryInventoryAsync(true, skuList, gotInventoryListener);

                    // This is logged right after the async query is queued, so it can appear
                    // before the inventory callback runs.
                    Log.d(TAG, "In-app Billing setup ok");
                }
                else
                    Log.d(TAG, "Problem setting up In-app Billing: " + result);
            }
        });
    }

    /**
     * Returns false when no helper exists, for example after a flow has been disposed, so the
     * caller must then handle the result itself.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (_inAppBillingHelper != null)
            return _inAppBillingHelper.handleActivityResult(requestCode, resultCode, data);

        return false;
    }

    /**
     * Blocks the calling thread, polling every 100 ms, until setOnApplicationReady has stored a
     * listener; an interruption is swallowed and the loop goes on. _initialized is set only after
     * that, so a listener registered later is served by setOnApplicationReady instead.
     */
    protected void init()
    {
        while (_onApplicationReady == null)
        {
            try
            {
                Log.d(TAG, "Waiting for MainActivity...");
                Thread.sleep(100);
            }
            catch (InterruptedException e)
            {
            }
        }

        _initialized = true;
        _onApplicationReady.onReady();
    }

    /**
     * Does nothing to a null helper, so repeated calls are harmless. The field is nulled so
     * handleActivityResult stops forwarding.
     */
    public void disposeInAppBilling()
    {
        if (_inAppBillingHelper != null)
            _inAppBillingHelper.dispose();
        _inAppBillingHelper = null;
    }

    public interface onPurchasedListener
    {
        void onPurchased();
    }

    /**
     * Starts a single purchase flow with its own helper, which replaces _inAppBillingHelper. The
     * listener fires only when the SKU is confirmed as bought or as already owned.
     */
    public void purchaseSku(final Activity activity,final String sku, final onPurchasedListener listener)
    {
        // Create callback that is called when in-app purchase is finished
        IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
        {
            public void onIabPurchaseFinished(IabResult result, Purchase purchase)
            {
                // Set when a follow-up inventory query takes over the helper; the finally below
                // must then skip disposal, because the query's own callback disposes the helper
                // instead.
                boolean keepHelper = false;
                try
                {
                    if (result.isFailure())
                    {
                        Log.d(TAG, "Error purchasing: " + result);
                        // An already-owned error is not treated as a failure: the SKU is confirmed
                        // with a fresh query of purchases only, without details, before any flag
                        // is set.
                        if(result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED && _inAppBillingHelper != null)
                        {
                            // The item is already owned, so look it up in the signed inventory
                            IabHelper.QueryInventoryFinishedListener ownedListener = new IabHelper.QueryInventoryFinishedListener()
                            {
                                @Override
                                public void onQueryInventoryFinished(IabResult queryResult, Inventory inventory)
                                {
                                    try
                                    {
                                        // A failed query, a null inventory or a missing SKU leaves
                                        // the flags unchanged and skips the listener; the finally
                                        // block still disposes the helper.
                                        if (queryResult.isFailure() || inventory == null || !inventory.hasPurchase(sku))
                                        {
                                            Log.d(TAG, "Problem querying owned sku " + sku + ": " + queryResult);
                                            return;
                                        }

                                        // The two if-chains are independent, but the SKU strings
                                        // all differ, so at most one flag is set. For example,
                                        // "colors1" matches neither constant in the first chain
                                        // and sets _hasColors in the second.
                                        if(SKU_UNLOCK.equals(sku))
                                            _isUnlocked = true;
                                        else if(SKU_FONTS.equals(sku))
                                            _hasFonts = true;

                                        if(SKU_STICKER_PACK_HELEN.equals(sku))
                                            _hasStickerPackHelen = true;
                                        else if(SKU_COLORS.equals(sku))
                                            _hasColors = true;

                                        // Simply notify listener we are fine
                                        if (listener != null)
                                            listener.onPurchased();
                                    }
                                    finally
                                    {
                                        disposeInAppBilling();
                                    }
                                }
                            };

                            try
                            {
                                // If this throws IllegalStateException, keepHelper stays false and
                                // the outer finally disposes the helper.
                                _inAppBillingHelper.queryInventoryAsync(false, null, ownedListener);
                                keepHelper = true;
                            } catch (IllegalStateException ex)
                            {
                                Log.d(TAG, "Problem querying owned sku " + sku, ex);
                            }
                        }
                    } else
                    {
                        // The branch is chosen by the SKU in the returned purchase rather than the
                        // requested one, although the log prints the requested sku.
                        if (SKU_UNLOCK.equals(purchase.getSku()))
                        {
                            Log.d(TAG, "Successful purchase of sku " + sku);
                            _isUnlocked = true;

                            // Notify listener
                            if (listener != null)
                                listener.onPurchased();
                        } else if (SKU_FONTS.equals(purchase.getSku()))
                        {
                            Log.d(TAG, "Successful purchase of sku " + sku);
                            _hasFonts = true;

                            // Notify listener
                            if (listener != null)
                                listener.onPurchased();
                        } else if (SKU_STICKER_PACK_HELEN.equals(purchase.getSku()))
                        {
                            Log.d(TAG, "Successful purchase of sku " + sku);
                            _hasStickerPackHelen = true;

                            // Notify listener
                            if (listener != null)
                                listener.onPurchased();
                        } else if (SKU_COLORS.equals(purchase.getSku()))
                        {
                            Log.d(TAG, "Successful purchase of sku " + sku);
                            _hasColors = true;

                            // Notify listener
                            if (listener != null)
                                listener.onPurchased();
                        }
                        else if(purchase.getSku().equals("android.test.purchased"))
                        {
                            _inAppBillingHelper.consumeAsync(purchase, null);

                            // Notify listener
                            if (listener != null)
                                listener.onPurchased();
                        }
                    }
                } finally
                {
                    if (!keepHelper)
                        disposeInAppBilling();
                }
            }
        };

        // Create the helper, passing it our context and the public key to verify signatures with
        _inAppBillingHelper = new IabHelper(this, PublicKey.Base64EncodedPublicKey);

        _inAppBillingHelper.startSetup( new IabHelper.OnIabSetupFinishedListener()
        {
            public void onIabSetupFinished(IabResult result)
            {
                if (result.isSuccess())
                {
                    Log.d(TAG,"In-app Billing setup ok, launching purchase flow");
                    try
                    {
                        // Request code 2 tags this flow's result, which must come back through
                        // handleActivityResult. The empty string is the developer payload.
                        _inAppBillingHelper.launchPurchaseFlow(activity, sku, 2, purchaseFinishedListener, "");
                    } catch (IllegalStateException ex)
                    {
                        // The exception is reported rather than rethrown, so the purchase listener
                        // is never called on this path.
                        Utils.SendCrash(TAG, "Error during launchPurchaseFlow", ex);
                    }
                }
                else
                    Log.d(TAG, "Problem setting up In-app Billing: " + result);
            }
        });
    }

    /**
     * Screen names, event categories and action names sent to the analytics tracker.
     */
    public static final String GA_SCREEN_STORE = "Store";
    public static final String GA_SCREEN_TYPE = "Type";
    public static final String GA_SCREEN_SHARE = "Share";
    public static final String GA_SCREEN_UNLOCK = "Unlock";

    public static final String GA_CATEGORY_PICK = "Pick";
    public static final String GA_CATEGORY_SHARE = "Share";

    public static final String GA_ACTION_TAP = "Tap";
    public static final String GA_ACTION_CANCEL = "Cancel";
    public static final String GA_ACTION_FINISH = "Finish";

    /**
     * Synchronized so concurrent callers share one tracker. The first call builds it from
     * R.xml.tracker and, in the FACEBOOK_MESSENGER build, overrides its tracking ID.
     */
    synchronized Tracker getTracker()
    {
        if (_tracker == null)
        {
            _tracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.tracker);
            if(MainActivity.FACEBOOK_MESSENGER)
                _tracker.set("&tid", "UA-XXXXXXXX-X");
        }

        return _tracker;
    }

}
