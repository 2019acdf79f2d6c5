/*
 * Robolectric tests of the word editor. MainTextItemsContainer holds a left padding view, one
 * EditTextEx tile per word and a right padding view. Text reaches a tile through its
 * InputConnection, as from the soft keyboard. The static helpers that find tiles, type and
 * backspace are reused by CameraTest. The tests check splitting and joining words, focus moves,
 * the Enter and IME action rules for sharing, the animation frame strip and tile spans. They also
 * check touch transforms, clearing, the back key, and recreation keeping the document.
 */
package com.taltevex.ultratext;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.Paint;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.taltevex.ultratext.billing.IabHelper;
import com.taltevex.ultratext.dialog.NotDoneDialogFragment;
import com.taltevex.ultratext.misc.SpanHelper;
import com.taltevex.ultratext.ui.AnimationFrameView;
import com.taltevex.ultratext.ui.EditTextEx;
import com.taltevex.ultratext.ui.RoundedBackgroundSpan;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * NATIVE graphics gives real pixels for the frame, strip and span checks.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorTest {
    private ActivityController<MainActivity> _controller;
    private MainActivity _activity;

    @Before
    public void setUp() {
        IabHelper.resetForTest();
        // Each test starts on a fresh activity, after the billing helper is reset.
        _controller = TestApp.launch(TestApp.launcherIntent());
        _activity = _controller.get();
    }

    static LinearLayout words(MainActivity activity) {
        // The container's children are the left padding, the word tiles, then the right padding,
        // so 4 children means 2 words.
        return (LinearLayout) activity.findViewById(R.id.MainTextItemsContainer);
    }

    /** The word tile at item index i (child 0 is the left padding). */
    static EditTextEx word(MainActivity activity, int i) {
        // The +1 skips the left padding; index 0 is the first word.
        return (EditTextEx) words(activity).getChildAt(i + 1);
    }

    static EditTextEx focusedWord(MainActivity activity) {
        LinearLayout words = words(activity);
        // Only tiles are checked, skipping the first and last child, the two paddings. The result
        // is null when no tile has focus.
        for (int i = 1; i < words.getChildCount() - 1; i++) {
            if (words.getChildAt(i).hasFocus())
                return (EditTextEx) words.getChildAt(i);
        }
        return null;
    }

    /** Types as the soft keyboard does, through the focused word's input connection. */
    static void type(MainActivity activity, String text) {
        // Each call builds a fresh InputConnection. newCursorPosition 1 leaves the cursor after
        // the committed text, and the idle lets the tile's posted work run.
        focusedWord(activity).onCreateInputConnection(new EditorInfo()).commitText(text, 1);
        TestApp.idle(600);
    }

    static void backspaceAtStart(MainActivity activity) {
        InputConnection connection = focusedWord(activity).onCreateInputConnection(new EditorInfo());
        connection.setSelection(0, 0);
        // With the cursor at 0 there is no character before it. The tests below show the editor
        // treats this as joining the word to the one before it, or removing it when it comes
        // first.
        connection.deleteSurroundingText(1, 0);
        TestApp.idle(600);
    }

    private int visibility(int id) {
        return _activity.findViewById(id).getVisibility();
    }

    @Test
    public void typingSplitsAndJoinsWords() {
        type(_activity, "HELLO WORLD");

        // The space splits the text into two tiles, HELLO and WORLD, which with the paddings make
        // 4 children. The caption joins the words with a single space.
        assertEquals(4, words(_activity).getChildCount());
        assertEquals("HELLO", word(_activity, 0).getText().toString());
        assertEquals("WORLD", word(_activity, 1).getText().toString());
        assertEquals("HELLO WORLD", _activity.getTextItemManager().getCaption());
        assertEquals(View.VISIBLE, visibility(R.id.MainClearButtonImageView));
        assertEquals(View.VISIBLE, visibility(R.id.MainForwardButtonImageView));
        assertEquals(View.GONE, visibility(R.id.MainTextItemsStartTypingTextView));

        // After the split, focus is on the new second word.
        assertSame(word(_activity, 1), focusedWord(_activity));
        backspaceAtStart(_activity);
        // Backspace at the start of WORLD merges it into HELLO, leaving one word, HELLOWORLD, and
        // 3 children.
        assertEquals(3, words(_activity).getChildCount());
        assertEquals("HELLOWORLD", _activity.getTextItemManager().getCaption());
        assertEquals(1, _activity.getTextItemManager().getItemCount());
    }

    @Test
    public void addWordAndPaddingsPickTheWord() {
        type(_activity, "ONE TWO");
        word(_activity, 0).requestFocus();
        // With word 0 focused, the new empty word goes in right after it at index 1, pushing TWO
        // to index 2, and takes focus.
        _activity.findViewById(R.id.MainAddWordButtonFrameLayout).performClick();
        TestApp.idle(600);

        assertEquals(3, _activity.getTextItemManager().getItemCount());
        assertEquals("", word(_activity, 1).getText().toString());
        assertEquals("TWO", word(_activity, 2).getText().toString());
        assertSame(word(_activity, 1), focusedWord(_activity));

        // The right padding focuses the last word and the left padding the first.
        _activity.findViewById(R.id.MainTextItemsPaddingRight).performClick();
        TestApp.idle(600);
        assertSame(word(_activity, 2), focusedWord(_activity));
        _activity.findViewById(R.id.MainTextItemsPaddingLeft).performClick();
        TestApp.idle(600);
        assertSame(word(_activity, 0), focusedWord(_activity));
    }

    @Test
    public void enterSharesOnlyWithTwoWords() {
        type(_activity, "ONE");
        focusedWord(_activity).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        TestApp.idle(600);
        // Enter with one word shows the dialog that asks for another word, and the editor screen
        // stays.
        assertNotNull(notDoneDialog(_activity));
        assertTrue(TestApp.screen(_activity) instanceof CreateTextFragment);

        // The leading space starts a second word, so the next Enter opens the share screen.
        type(_activity, " TWO");
        focusedWord(_activity).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        TestApp.idle(600);
        assertTrue(TestApp.screen(_activity) instanceof ShareTextFragment);
    }

    @Test
    public void keyboardActionKeyShares() {
        _controller.windowFocusChanged(true);
        type(_activity, "ONE TWO");
        EditorInfo info = new EditorInfo();
        InputConnection connection = focusedWord(_activity).onCreateInputConnection(info);
        // onCreateInputConnection fills info.imeOptions. Only the action bits are sent, as a
        // keyboard's action key would send them.
        connection.performEditorAction(info.imeOptions & EditorInfo.IME_MASK_ACTION);
        TestApp.idle(600);
        assertTrue(TestApp.screen(_activity) instanceof ShareTextFragment);
    }

    @Test
    public void backspaceAtFirstWordRemovesItFromTheDocument() {
        type(_activity, "SUN BIGMOON STAR");
        word(_activity, 0).requestFocus();
        TestApp.idle(600);
        backspaceAtStart(_activity);

        // Backspace at the start of the first word cannot merge into anything, so SUN is removed.
        // Two words and the paddings remain, and the manager's items match the tiles in order.
        assertEquals(4, words(_activity).getChildCount());
        assertEquals(Arrays.asList(word(_activity, 0).getTextItem(), word(_activity, 1).getTextItem()),
                _activity.getTextItemManager().getItems());
        assertEquals("BIGMOON STAR", _activity.getTextItemManager().getCaption());
    }

    static NotDoneDialogFragment notDoneDialog(MainActivity activity) {
        // Looks through the activity's fragments and returns null when the dialog is not showing.
        for (android.app.Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (fragment instanceof NotDoneDialogFragment)
                return (NotDoneDialogFragment) fragment;
        }
        return null;
    }

    private static int centre(ImageView view) {
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // Reads pixel (2,2), near the top-left corner of the thumbnail, where a word's background
        // colour shows.
        return bitmap.getPixel(2, 2);
    }

    @Test
    public void frameStripDrawsNeighbourFrames() {
        type(_activity, "A B");
        word(_activity, 0).requestFocus();
        TestApp.idle(600);
        AnimationFrameView strip = (AnimationFrameView) _activity.findViewById(R.id.MainAnimationFrameView);
        // The strip is drawn once off screen before its children's bitmaps are read.
        strip.draw(new Canvas(Bitmap.createBitmap(strip.getWidth(), strip.getHeight(), Bitmap.Config.ARGB_8888)));

        int[] backgrounds = {word(_activity, 0).getTextItem().getBackgroundColor(), word(_activity, 1).getTextItem().getBackgroundColor()};
        // With the first word current, child 0, the frame before it, is empty and transparent.
        // Children 1 and 2 show the first and second words.
        assertEquals(Color.TRANSPARENT, centre((ImageView) strip.getChildAt(0)));
        assertEquals(backgrounds[0], centre((ImageView) strip.getChildAt(1)));
        assertEquals(backgrounds[1], centre((ImageView) strip.getChildAt(2)));

        Bitmap pastTheWords = _activity.getAnimationHelper().createFrame(2, false);
        // Frame index 2 is past the two words, so its centre (320,320) is transparent.
        assertEquals(Color.TRANSPARENT, pastTheWords.getPixel(320, 320));

        // Back to the first word before the slide to the second has run: the strip stays on the first.
        word(_activity, 1).requestFocus();
        word(_activity, 0).requestFocus();
        TestApp.idle(600);
        strip.draw(new Canvas(Bitmap.createBitmap(strip.getWidth(), strip.getHeight(), Bitmap.Config.ARGB_8888)));
        assertEquals(backgrounds[0], centre((ImageView) strip.getChildAt(1)));
    }

    @Test
    public void tileSpansSitInTheirSlotsAndAreFoundInOrder() {
        TextItemManager.TextItem item = new TextItemManager.TextItem(UUID.randomUUID());
        item.setBackgroundColor(Color.RED);
        RoundedBackgroundSpan first = new RoundedBackgroundSpan(_activity, item);
        RoundedBackgroundSpan second = new RoundedBackgroundSpan(_activity, item);
        SpannableStringBuilder text = new SpannableStringBuilder("ABCDEF");
        text.setSpan(first, 0, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(second, 3, 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Spans are counted by their place in the text, so the span over DEF is index 1.
        assertEquals(1, SpanHelper.getSpanIndex(text, second));

        Paint paint = new Paint();
        paint.setTextSize(30);
        int width = second.getSize(paint, text, 3, 6, null);
        Bitmap line = Bitmap.createBitmap(width + 100, 50, Bitmap.Config.ARGB_8888);
        // Drawn at x 50, from top 0 to bottom 50, with baseline 35.
        second.draw(new Canvas(line), text, 3, 6, 50, 0, 35, 50, paint);
        // Nothing is painted at x 45, left of the span's start.
        assertEquals(Color.TRANSPARENT, line.getPixel(45, 25));
        // The background fills the span's own slot, up to 5 px before its end at 50 + width.
        assertEquals(Color.RED, line.getPixel(50 + width - 5, 25));
    }

    private static MotionEvent touch(int action, float... xy) {
        // xy holds x,y pairs, one per pointer, with pointer ids 0, 1 and so on. Passing
        // 40,30,60,30 makes two pointers.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void dragPinchAndTurnTheWord() {
        type(_activity, "MOVE");
        TextItemManager.TextItem item = focusedWord(_activity).getTextItem();
        Bitmap before = _activity.getAnimationHelper().createFrame(0, false);
        View current = ((AnimationFrameView) _activity.findViewById(R.id.MainAnimationFrameView)).getChildAt(1);

        current.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10));
        current.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 40, 30));
        assertEquals(30f, item.getTextOffsetX(), 0f);
        // The drag from (10,10) to (40,30) moves the text by the difference, 30 and 20.
        assertEquals(20f, item.getTextOffsetY(), 0f);
        assertFalse(before.sameAs(_activity.getAnimationHelper().createFrame(0, false)));

        // A second pointer goes down at (60,30). Its index 1 is packed into the action bits, and
        // the spacing is 20 along x.
        current.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 40, 30, 60, 30));
        current.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 40, 30, 40, 70));
        current.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 40, 30));
        // The second pointer moves to (40,70), making the spacing 40 along y; 40/20 gives a scale
        // of 2.
        assertEquals(2f, item.getScale(), 0.01f);
        // A quarter turn clockwise; the code keeps the raw angle difference, here -270 degrees.
        assertEquals(90f, (item.getRotationDegrees() % 360 + 360) % 360, 0.01f);

        // A second pinch goes on from the first one's scale.
        current.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 40, 30));
        current.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 40, 30, 40, 50));
        // The new pinch starts with a spacing of 20, from y 30 to 50, and an unchanged spacing
        // keeps the scale at 2.
        current.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 40, 30, 40, 50));
        assertEquals(2f, item.getScale(), 0.01f);
        current.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 40, 30, 40, 70));
        // Doubling the spacing to 40 multiplies the stored scale, so 2 becomes 4.
        assertEquals(4f, item.getScale(), 0.01f);
    }

    @Test
    public void clearAsksThenLeavesOneBlankWord() {
        type(_activity, "SOME WORDS");
        _activity.findViewById(R.id.MainClearButtonImageView).performClick();
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        // The negative answer leaves the text as it was.
        question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestApp.idle(600);
        assertEquals("SOME WORDS", _activity.getTextItemManager().getCaption());

        _activity.findViewById(R.id.MainClearButtonImageView).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle(600);
        // The positive answer clears the text, leaving one blank tile between the paddings, and
        // the manager counts as empty.
        assertEquals(3, words(_activity).getChildCount());
        assertTrue(_activity.getTextItemManager().isEmpty());
    }

    @Test
    public void backWithKeyboardDownBringsItBack() {
        type(_activity, "TEXT");
        EditTextEx word = focusedWord(_activity);
        InputMethodManager keyboard = _activity.getSystemService(InputMethodManager.class);
        keyboard.hideSoftInputFromWindow(word.getWindowToken(), 0);
        // The keyboard is hidden first, so Back here finds it down.
        assertFalse(shadowOf(keyboard).isSoftInputVisible());

        // The tile consumes Back before the keyboard sees it. No dialog opens and the activity
        // stays, but the keyboard is shown again.
        assertTrue(word.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        TestApp.idle(100);

        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(_activity.isFinishing());
        assertTrue(shadowOf(keyboard).isSoftInputVisible());

        // Back that reaches the activity on its first screen leaves the app.
        _activity.onBackPressed();
        assertTrue(_activity.isFinishing());
    }

    @Test
    public void recreationKeepsTheDocument() {
        type(_activity, "RED PHOTO");
        word(_activity, 0).requestFocus();
        TestApp.idle(600);
        // The chosen colour goes to word 0, and the photo below goes to word 1, the focused word
        // when addImage runs.
        word(_activity, 0).setBackgroundColor(0, 0xfff84747);
        Bitmap photo = Bitmap.createBitmap(640, 640, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        word(_activity, 1).requestFocus();
        TestApp.idle(600);
        _activity.addImage(photo);
        TestApp.idle(600);

        // recreate() destroys and rebuilds the activity, so everything checked below came through
        // the saved state.
        _controller.recreate();
        TestApp.idle(600);
        MainActivity recreated = _controller.get();

        assertNotSame(_activity, recreated);
        assertTrue(TestApp.screen(recreated) instanceof CreateTextFragment);
        assertEquals("RED PHOTO", recreated.getTextItemManager().getCaption());
        assertEquals("RED", word(recreated, 0).getText().toString());
        assertEquals("PHOTO", word(recreated, 1).getText().toString());
        assertEquals(0xfff84747, word(recreated, 0).getTextItem().getBackgroundColor());
        // No font was chosen, so this is the font word 0 already had.
        assertEquals("BebasNeueBold.otf", word(recreated, 0).getTextItem().getFont().getFileName());
        // The blue photo's pixels come back in the recreated word's image.
        assertEquals(Color.BLUE, word(recreated, 1).getTextItem().getImage().getPixel(320, 320));
    }
}
