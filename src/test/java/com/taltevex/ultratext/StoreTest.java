/*
 * Robolectric tests of the store, the unlock screen and the main popup menu, driven by clicks on
 * the real views. Each test starts the app through TestApp, then uses the helpers here to open the
 * menu or pick an entry. After each click the main looper runs for 600 ms, so fragment changes and
 * billing callbacks have settled before the asserts. Billing outcomes are queued on IabHelper
 * before the click that uses them: setSkuDetailsForTest gives the buy button its price,
 * setNextPurchaseResponseForTest the result of the next purchase, and setOwnedForTest marks a SKU
 * as owned. Graphics run in native mode so a rendered frame can be read pixel by pixel.
 */
package com.taltevex.ultratext;

import android.content.Intent;
import android.graphics.Color;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.TextView;

import com.taltevex.ultratext.billing.IabHelper;
import com.taltevex.ultratext.store.StoreFonts;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import static com.taltevex.ultratext.EditorTest.type;
import static com.taltevex.ultratext.EditorTest.word;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StoreTest {

    @Before
    public void setUp() {
        IabHelper.resetForTest();
    }

    /**
     * Clicks the menu button, then takes the popup Robolectric saw shown last, so the click must
     * have shown a new popup for the result to be current.
     */
    static PopupMenu openMenu(MainActivity activity) {
        activity.findViewById(R.id.MainMenuImageButton).performClick();
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    /**
     * Fires the popup's item listener with the item found by id, instead of clicking a menu row.
     * It then runs the looper 600 ms so the chosen screen or intent is in place.
     */
    static void chooseMenu(MainActivity activity, int id) {
        PopupMenu popup = openMenu(activity);
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id));
        TestApp.idle(600);
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean shown(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * A store page counts as shown when its tab is checked, its title and description equal the
     * string resources, and its content image has a drawable.
     */
    private static void assertPage(MainActivity activity, int tab, int title, int description) {
        assertTrue(((RadioButton) activity.findViewById(tab)).isChecked());
        assertEquals(activity.getString(title), text(activity, R.id.StoreTitleTextView));
        assertEquals(activity.getString(description), text(activity, R.id.StoreDescriptionTextView));
        assertTrue(((ImageView) activity.findViewById(R.id.StoreContentImageView)).getDrawable() != null);
    }

    @Test
    public void menuStoreShowsTheTabsAndCloses() {
        MainActivity activity = TestApp.start();
        chooseMenu(activity, R.id.menu_store);

        assertTrue(TestApp.screen(activity) instanceof StoreFragment);
        assertPage(activity, R.id.StoreItem1RadioButton, R.string.store_helen_emoji_title, R.string.store_helen_emoji_description);
        // No SKU details are set in this test, so the buy button is expected to carry the fallback
        // label.
        assertEquals(activity.getString(R.string.button_buy_fallback), text(activity, R.id.StoreBuyButton));
        assertTrue(shown(activity, R.id.StoreBuyButton));
        assertFalse(shown(activity, R.id.StorePurchasedTextView));

        activity.findViewById(R.id.StoreItem2RadioButton).performClick();
        assertPage(activity, R.id.StoreItem2RadioButton, R.string.store_fonts_title, R.string.store_fonts_description);
        activity.findViewById(R.id.StoreItem3RadioButton).performClick();
        assertPage(activity, R.id.StoreItem3RadioButton, R.string.store_colors_title, R.string.store_colors_description);

        // No purchase response is queued, so buying colors must change nothing: the button stays,
        // the purchased label stays hidden and hasColors is false.
        activity.findViewById(R.id.StoreBuyButton).performClick();
        TestApp.idle(600);
        assertTrue(shown(activity, R.id.StoreBuyButton));
        assertFalse(shown(activity, R.id.StorePurchasedTextView));
        assertFalse(activity.getApp().hasColors());

        activity.findViewById(R.id.StoreCloseButton).performClick();
        TestApp.idle(600);
        assertTrue(TestApp.screen(activity) instanceof CreateTextFragment);
    }

    @Test
    public void boughtFontsArePurchasedAndApply() {
        // The details are set before start, and the fonts buy button below is expected to read
        // "FONTS $0.99" from them.
        IabHelper.setSkuDetailsForTest(UltratextApplication.SKU_FONTS, "Fonts pack (Ultratext)", "$0.99");
        MainActivity activity = TestApp.start();
        // Gives the editor one word, so word 0 can take the font chosen at the end.
        type(activity, "FONT");
        // Opens the store straight on the fonts page, not through the menu.
        activity.navigateToStoreFragment(StoreFonts.class);
        TestApp.idle(600);
        assertPage(activity, R.id.StoreItem2RadioButton, R.string.store_fonts_title, R.string.store_fonts_description);
        assertEquals("FONTS $0.99", text(activity, R.id.StoreBuyButton));

        // With OK queued, the click completes the purchase, so the buy button hides and the
        // purchased label shows.
        IabHelper.setNextPurchaseResponseForTest(IabHelper.BILLING_RESPONSE_RESULT_OK);
        activity.findViewById(R.id.StoreBuyButton).performClick();
        TestApp.idle(600);
        assertFalse(shown(activity, R.id.StoreBuyButton));
        assertTrue(shown(activity, R.id.StorePurchasedTextView));
        assertTrue(activity.getApp().hasFonts());

        activity.onBackPressed();
        TestApp.idle(600);
        activity.findViewById(R.id.MainFontRadioButton).performClick();
        TestApp.idle(600);
        ListView fonts = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.FontListView);
        // performItemClick needs a row view, so the adapter builds the one for row 0. Picking it
        // must set AmaticSCBold.ttf on word 0.
        fonts.performItemClick(fonts.getAdapter().getView(0, null, fonts), 0, 0);
        TestApp.idle(600);
        assertEquals("AmaticSCBold.ttf", word(activity, 0).getTextItem().getFont().getFileName());
    }

    @Test
    public void alreadyOwnedIsGrantedOnlyWhenInventoryListsIt() {
        MainActivity activity = TestApp.start();
        UltratextApplication app = activity.getApp();
        // A one-element array lets the lambdas count callbacks, since a local they capture must be
        // effectively final.
        final int[] purchased = {0};

        // While the SKU is not marked owned, ALREADY_OWNED must neither grant the pack nor call
        // the callback.
        IabHelper.setNextPurchaseResponseForTest(IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED);
        app.purchaseSku(activity, UltratextApplication.SKU_STICKER_PACK_HELEN, () -> purchased[0]++);
        TestApp.idle(600);
        assertFalse(app.hasStickerPackHelen());
        assertEquals(0, purchased[0]);

        // Once the SKU is marked owned, the same response grants it and calls the callback exactly
        // once.
        IabHelper.setOwnedForTest(UltratextApplication.SKU_STICKER_PACK_HELEN);
        IabHelper.setNextPurchaseResponseForTest(IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED);
        app.purchaseSku(activity, UltratextApplication.SKU_STICKER_PACK_HELEN, () -> purchased[0]++);
        TestApp.idle(600);
        assertTrue(app.hasStickerPackHelen());
        assertEquals(1, purchased[0]);
    }

    @Test
    public void unknownSkuGrantsNothing() {
        MainActivity activity = TestApp.start();
        UltratextApplication app = activity.getApp();
        final int[] purchased = {0};

        IabHelper.setNextPurchaseResponseForTest(IabHelper.BILLING_RESPONSE_RESULT_OK);
        // Even a successful response for this SKU is expected to grant nothing. hasPurchase(null)
        // must also return false.
        app.purchaseSku(activity, UltratextApplication.SKU_STICKER_PACK_CAT_POWER, () -> purchased[0]++);
        TestApp.idle(600);
        assertEquals(0, purchased[0]);
        assertFalse(app.hasPurchase(UltratextApplication.SKU_STICKER_PACK_CAT_POWER));
        assertFalse(app.hasPurchase(null));
    }

    @Test
    public void unlockScreenHeadingAndButtons() {
        MainActivity activity = TestApp.start();
        chooseMenu(activity, R.id.menu_unlock);
        assertTrue(TestApp.screen(activity) instanceof UnlockFragment);

        Spanned heading = (Spanned) ((TextView) activity.findViewById(R.id.MainUnlockHeadingTextView)).getText();
        assertEquals("Go Pro", heading.toString());
        // getSpans(0, 2) covers "Go" and getSpans(3, 6) covers "Pro", so the heading is expected
        // in black, then in the pink resource colour.
        ForegroundColorSpan[] black = heading.getSpans(0, 2, ForegroundColorSpan.class);
        ForegroundColorSpan[] pink = heading.getSpans(3, 6, ForegroundColorSpan.class);
        assertEquals(Color.BLACK, black[0].getForegroundColor());
        assertEquals(activity.getResources().getColor(R.color.pink), pink[0].getForegroundColor());
        assertEquals(activity.getString(R.string.button_buy_fallback), text(activity, R.id.MainUnlockBuyButton));

        // With no response queued, buying keeps the unlock screen up and the app locked.
        activity.findViewById(R.id.MainUnlockBuyButton).performClick();
        TestApp.idle(600);
        assertTrue(TestApp.screen(activity) instanceof UnlockFragment);
        assertFalse(activity.getApp().isUnlocked());

        activity.findViewById(R.id.MainUnlockCancelButton).performClick();
        TestApp.idle(600);
        assertTrue(TestApp.screen(activity) instanceof CreateTextFragment);
    }

    @Test
    public void unlockPurchaseRemovesWatermarkMenuEntryAndUpgrade() {
        IabHelper.setSkuDetailsForTest(UltratextApplication.SKU_UNLOCK, "Unlock everything (Ultratext)", "$1.99");
        MainActivity activity = TestApp.start();
        type(activity, "NO MARK");
        // Word 0 gets the DARK background, so a frame pixel can show whether anything is drawn
        // over it.
        word(activity, 0).setBackgroundColor(0, ShareTest.DARK);
        chooseMenu(activity, R.id.menu_unlock);
        assertEquals("UNLOCK $1.99", ((Button) activity.findViewById(R.id.MainUnlockBuyButton)).getText().toString());

        IabHelper.setNextPurchaseResponseForTest(IabHelper.BILLING_RESPONSE_RESULT_OK);
        activity.findViewById(R.id.MainUnlockBuyButton).performClick();
        TestApp.idle(600);
        assertTrue(TestApp.screen(activity) instanceof CreateTextFragment);
        assertTrue(activity.getApp().isUnlocked());

        // After unlocking, frame 0's pixel at (560, 604) must still be the DARK background set
        // above. The test reads that as no watermark drawn there.
        assertEquals(ShareTest.DARK, activity.getAnimationHelper().createFrame(0, true).getPixel(560, 604));
        // A freshly opened popup must no longer hold the unlock entry, so findItem returns null.
        assertNull(openMenu(activity).getMenu().findItem(R.id.menu_unlock));
        activity.findViewById(R.id.MainForwardButtonImageView).performClick();
        TestApp.idle(600);
        // Once unlocked, the unlock button reached through the forward button must be INVISIBLE.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.MainShareUnlockButton).getVisibility());
    }

    @Test
    public void menuEntriesStartTheirIntents() {
        MainActivity activity = TestApp.start();
        Menu menu = openMenu(activity).getMenu();
        int[] entries = {R.id.menu_unlock, R.id.menu_store, R.id.menu_feedback, R.id.menu_rate, R.id.menu_share_app, R.id.menu_intro};
        // Count and order are both checked: exactly these six entries, in this order.
        assertEquals(entries.length, menu.size());
        for (int i = 0; i < entries.length; i++)
            assertEquals(entries[i], menu.getItem(i).getItemId());

        // Feedback starts a chooser. The intent it wraps carries text holding the version string
        // "2.1 (25)", the device model and the OS release.
        chooseMenu(activity, R.id.menu_feedback);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String body = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body.contains("2.1 (25)"));
        assertTrue(body.contains(android.os.Build.MODEL));
        assertTrue(body.contains(android.os.Build.VERSION.RELEASE));

        chooseMenu(activity, R.id.menu_rate);
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.taltevex.ultratext", market.getDataString());

        chooseMenu(activity, R.id.menu_share_app);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertEquals("text/plain", ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getType());

        // Intro starts no activity and leaves the editor showing.
        chooseMenu(activity, R.id.menu_intro);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(TestApp.screen(activity) instanceof CreateTextFragment);
    }
}
