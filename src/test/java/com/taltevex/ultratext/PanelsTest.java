/*
 * Drives the editor's color bar, font panel and sticker panel under Robolectric with native
 * graphics. Each test checks that a choice changes the focused word and the rendered frame, and
 * that a locked choice opens a store page instead of applying. Each test starts a fresh activity
 * through TestApp. The helpers click a panel's button and then idle the main looper for 600 ms, so
 * animations and fragment transactions finish before views are looked up. The last two tests check
 * ColorTable, Stickers and ColorFragment rules directly, without an activity.
 */
package com.taltevex.ultratext;

import android.app.Dialog;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.taltevex.ultratext.billing.IabHelper;
import com.taltevex.ultratext.misc.ColorTable;
import com.taltevex.ultratext.misc.Stickers;
import com.taltevex.ultratext.store.StoreColors;
import com.taltevex.ultratext.store.StoreFonts;
import com.taltevex.ultratext.store.StoreStickerPackHelen;
import com.taltevex.ultratext.ui.CustomFont;
import com.taltevex.ultratext.ui.EditTextEx;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import me.relex.circleindicator.CircleIndicator;

import static com.taltevex.ultratext.EditorTest.focusedWord;
import static com.taltevex.ultratext.EditorTest.type;
import static com.taltevex.ultratext.EditorTest.word;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PanelsTest {

    /**
     * Purchases granted by IabHelper.setOwnedForTest and the active palette are both global.
     * ownedColorsSetPaletteTwo leaves the palette at 2, so both are reset before each test to keep
     * the other tests' expectations of palette 0 independent of test order.
     */
    @Before
    public void setUp() {
        IabHelper.resetForTest();
        ColorTable.setActivePalette(0);
    }

    /** The store page a locked item opened, or null when the store is not on screen. */
    static String storePage(MainActivity activity) {
        Fragment screen = TestApp.screen(activity);
        // A null result means some other screen is showing, so assertNull(storePage(...)) proves a
        // choice was applied rather than sent to the store.
        return screen instanceof StoreFragment ? screen.getArguments().getString(StoreFragment.PARAM_STORE_CLASS) : null;
    }

    private static ViewPager showColorBar(MainActivity activity) {
        // The checkbox toggles the color bar, so calling this while the bar is already shown hides
        // it instead, as colorWheelHidesTheBarAgain relies on.
        activity.findViewById(R.id.MainColorWheelCheckBox).performClick();
        TestApp.idle(600);
        return (ViewPager) activity.findViewById(R.id.MainColorViewPager);
    }

    private static RadioGroup colors(MainActivity activity, ViewPager pager, int page, int groupId) {
        // The page is made current first, with no smooth scroll, so the pager has created its
        // fragment before the lookup below.
        pager.setCurrentItem(page, false);
        TestApp.idle(600);
        Fragment createText = TestApp.screen(activity);
        // FragmentPagerAdapter tags each page fragment "android:switcher:<pager id>:<position>".
        // The palette fragments live in the child fragment manager of the create-text screen that
        // holds the pager.
        Fragment palette = createText.getChildFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":" + page);
        return (RadioGroup) palette.getView().findViewById(groupId);
    }

    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        // Sends a real down/up pair at (5, 5) in the view's own coordinates, 50 ms apart, so the
        // swatch goes through its touch handling rather than performClick.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        TestApp.idle(600);
    }

    @Test
    public void colorWheelShowsPalettesAndSetsColors() {
        MainActivity activity = TestApp.start();
        type(activity, "HUE");
        ViewPager pager = showColorBar(activity);
        View colorBar = activity.findViewById(R.id.MainColorBarFrameLayout);
        assertEquals(View.VISIBLE, colorBar.getVisibility());
        // The color pager has four palette pages, one per ColorTable palette.
        assertEquals(4, pager.getAdapter().getCount());

        // Child index 2 of the text-color group on page 0 maps to ColorTable.getColor(0, 2). The
        // same page/index pairing holds for the background group below.
        tap(colors(activity, pager, 0, R.id.MainTextColorRadioGroup).getChildAt(2));
        assertEquals(ColorTable.getColor(0, 2), focusedWord(activity).getTextItem().getTextColor());
        tap(colors(activity, pager, 0, R.id.MainBackgroundColorRadioGroup).getChildAt(7));
        assertEquals(ColorTable.getColor(0, 7), focusedWord(activity).getTextItem().getBackgroundColor());
        // Frame 0 is the first word's frame. Pixel (1, 1) shows the word's background, so the new
        // background color reaches rendering as well as the model.
        assertEquals(ColorTable.getColor(0, 7), activity.getAnimationHelper().createFrame(0, false).getPixel(1, 1));

        // Page 2 is locked here because setUp cleared all purchases. The circle indicator follows
        // the pager to page 2, and the purchase icon shows.
        RadioGroup locked = colors(activity, pager, 2, R.id.MainBackgroundColorRadioGroup);
        assertEquals(2, ((CircleIndicator) activity.findViewById(R.id.MainColorCircleIndicator)).getCurrentPage());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.PurchaseColorsImageView).getVisibility());
        // A tap on a locked swatch opens the StoreColors page and leaves both the word and the
        // active palette unchanged.
        tap(locked.getChildAt(4));
        assertEquals(StoreColors.class.toString(), storePage(activity));
        assertEquals(0, ColorTable.getActivePalette());

        // Going back from the store returns to the editor, and the background set before the
        // detour is still on the first word.
        activity.onBackPressed();
        TestApp.idle(600);
        assertTrue(TestApp.screen(activity) instanceof CreateTextFragment);
        assertEquals(ColorTable.getColor(0, 7), word(activity, 0).getTextItem().getBackgroundColor());
    }

    @Test
    public void colorWheelHidesTheBarAgain() {
        MainActivity activity = TestApp.start();
        showColorBar(activity);
        activity.findViewById(R.id.MainColorWheelCheckBox).performClick();
        TestApp.idle(600);
        assertEquals(View.GONE, activity.findViewById(R.id.MainColorBarFrameLayout).getVisibility());
    }

    @Test
    public void ownedColorsSetPaletteTwo() {
        IabHelper.setOwnedForTest(UltratextApplication.SKU_COLORS);
        MainActivity activity = TestApp.start();
        type(activity, "HUE");
        ViewPager pager = showColorBar(activity);

        // With SKU_COLORS owned, the same tap that opened the store above applies palette 2, index
        // 4. It records palette 2 as the word's hint and makes palette 2 the active one.
        tap(colors(activity, pager, 2, R.id.MainBackgroundColorRadioGroup).getChildAt(4));
        assertNull(storePage(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.PurchaseColorsImageView).getVisibility());
        assertEquals(ColorTable.getColor(2, 4), focusedWord(activity).getTextItem().getBackgroundColor());
        assertEquals(2, focusedWord(activity).getTextItem().getBackgroundColorPaletteHint());
        assertEquals(2, ColorTable.getActivePalette());
    }

    /** Opens the panel of a button-bar button; the view of the panel with the given id. */
    private static View panel(MainActivity activity, int buttonId, int viewId) {
        activity.findViewById(buttonId).performClick();
        TestApp.idle(600);
        // Each panel opens as a dialog, so its views are found through the latest dialog rather
        // than the activity.
        return ShadowDialog.getLatestDialog().findViewById(viewId);
    }

    private static ListView fontList(MainActivity activity) {
        return (ListView) panel(activity, R.id.MainFontRadioButton, R.id.FontListView);
    }

    @Test
    public void fontPanelListsFontsAndLockedChoiceOpensStore() {
        MainActivity activity = TestApp.start();
        ListView list = fontList(activity);
        FontAdapter adapter = (FontAdapter) list.getAdapter();

        // The panel lists 15 fonts, and the list starts with the default font checked.
        assertEquals(15, adapter.getCount());
        assertEquals(FontAdapter.getDefaultFontIndex(), list.getCheckedItemPosition());
        // Every row must show its font's display name in the cached typeface; assertSame proves
        // the cache hands out one shared Typeface instance per file.
        for (int i = 0; i < adapter.getCount(); i++) {
            CheckedTextView row = (CheckedTextView) adapter.getView(i, null, list);
            com.taltevex.ultratext.misc.Font font = (com.taltevex.ultratext.misc.Font) adapter.getItem(i);
            assertEquals(font.getDisplayName(), row.getText().toString());
            assertSame(CustomFont.TypefaceCache.getTypeface(activity, font.getFileName()), row.getTypeface());
        }
        assertEquals("Bebas Bold", ((com.taltevex.ultratext.misc.Font) adapter.getItem(4)).getDisplayName());

        // Index 9 is locked without SKU_FONTS. Picking it opens StoreFonts, and the global font
        // stays on the Bebas file that item 4 names.
        list.performItemClick(adapter.getView(9, null, list), 9, 0);
        TestApp.idle(600);
        assertEquals(StoreFonts.class.toString(), storePage(activity));
        assertEquals("BebasNeueBold.otf", TextItemManager.getFont().getFileName());
    }

    @Test
    public void ownedFontsChangeWordAndDefault() {
        IabHelper.setOwnedForTest(UltratextApplication.SKU_FONTS);
        MainActivity activity = TestApp.start();
        type(activity, "FONT");
        ListView list = fontList(activity);

        // With SKU_FONTS owned, index 9 becomes the global default font, is applied to the first
        // word, and moves the list's check to row 9.
        list.performItemClick(list.getAdapter().getView(9, null, list), 9, 0);
        TestApp.idle(600);
        assertNull(storePage(activity));
        assertEquals("Knewave.ttf", TextItemManager.getFont().getFileName());
        assertEquals("Knewave.ttf", word(activity, 0).getTextItem().getFont().getFileName());
        assertEquals(9, list.getCheckedItemPosition());
    }

    private static GridView stickerGrid(MainActivity activity) {
        return (GridView) panel(activity, R.id.MainStickersRadioButton, R.id.StickersGridView);
    }

    @Test
    public void lockedStickerOpensStore() {
        MainActivity activity = TestApp.start();
        GridView grid = stickerGrid(activity);
        // The sticker grid shows 25 stickers, matching the code points U+E000 to U+E018 checked in
        // paletteAndStickerRules.
        assertEquals(25, grid.getAdapter().getCount());

        // Sticker 3 belongs to the Helen pack. Without it, the click opens that store page and
        // inserts nothing, so no text item exists.
        grid.performItemClick(grid.getAdapter().getView(3, null, grid), 3, 3);
        TestApp.idle(600);
        assertEquals(StoreStickerPackHelen.class.toString(), storePage(activity));
        assertTrue(activity.getTextItemManager().isEmpty());
    }

    @Test
    public void ownedStickerIsInsertedDrawnAndDeleted() {
        IabHelper.setOwnedForTest(UltratextApplication.SKU_STICKER_PACK_HELEN);
        MainActivity activity = TestApp.start();
        // Typing "A B" makes two words. The width of the focused word is taken while it still
        // holds one letter, and then its text is cleared so the sticker lands in an empty word.
        type(activity, "A B");
        EditTextEx tile = focusedWord(activity);
        tile.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int narrow = tile.getMeasuredWidth();
        tile.setText("");
        GridView grid = stickerGrid(activity);

        grid.performItemClick(grid.getAdapter().getView(3, null, grid), 3, 3);
        TestApp.idle(600);
        // Index 3 becomes code point U+E000 + 3, and the word grows wider than it was with a
        // single letter.
        assertEquals("\uE003", tile.getText().toString());
        tile.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        assertTrue(tile.getMeasuredWidth() > narrow);
        Bitmap sticker = Stickers.getStickerByIndex(3).getBitmap(activity);
        // Frame 1 is the second word, the one holding the sticker. Its pixel (320, 320) must equal
        // the sticker bitmap's pixel (32, 32).
        Bitmap frame = activity.getAnimationHelper().createFrame(1, false);
        assertEquals(sticker.getPixel(32, 32), frame.getPixel(320, 320));

        View delete = ShadowDialog.getLatestDialog().findViewById(R.id.StickerKeyDelete);
        // The first delete removes the sticker and leaves an empty word. A second delete on that
        // empty word removes the word itself, leaving only "A".
        delete.performClick();
        TestApp.idle(600);
        assertEquals("", tile.getText().toString());
        delete.performClick();
        TestApp.idle(600);
        assertEquals("A", activity.getTextItemManager().getCaption());
    }

    @Test
    public void paletteAndStickerRules() {
        assertEquals(0xff765cf7, ColorTable.getColor(0, 2));
        // Palette 1 gives 0 at index 9. getColorIndex gives -1 for a color that is not in the
        // palette.
        assertEquals(0, ColorTable.getColor(1, 9));
        assertEquals(4, ColorTable.getColorIndex(3, 0xfffe9459));
        assertEquals(-1, ColorTable.getColorIndex(0, 0xff123456));
        assertEquals(1, ColorTable.getColorIndex(2, 0xff020605));

        // Sticker code points run from U+E000 to U+E018, one per sticker. Values just outside that
        // range are not stickers and find no sticker.
        assertEquals("\uE018", Stickers.getCodePoint(24).toString());
        assertTrue(Stickers.isSticker(0xE000));
        assertTrue(Stickers.isSticker(0xE018));
        assertFalse(Stickers.isSticker(0xE019));
        assertFalse(Stickers.isSticker(0xDFFF));
        assertNull(Stickers.getStickerByCodePoint(0xE019));
        assertEquals(R.drawable.sticker_helen_wolf, Stickers.getStickerByCodePoint(0xE018).getResourceId());
        // Index 25 returns the same object as index 0, so indexes past the 25 stickers wrap
        // around.
        assertSame(Stickers.getStickerByIndex(0), Stickers.getStickerByIndex(25));
    }

    @Test
    public void nearBlackSwatchesShowGrey() {
        // getPresentationColor replaces dark swatches with one fixed grey, including palette 2's
        // 0xff020605, and passes light colors through unchanged.
        ColorFragment fragment = new ColorFragment();
        assertEquals(-13421773, fragment.getPresentationColor(0xff141414));
        assertEquals(-13421773, fragment.getPresentationColor(Color.BLACK));
        assertEquals(-13421773, fragment.getPresentationColor(0xff020605));
        assertEquals(0xfff5f5f5, fragment.getPresentationColor(0xfff5f5f5));
    }
}
