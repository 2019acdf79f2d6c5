/*
 * Robolectric tests of app start-up. A launcher start should land on the editor with one empty
 * word and nothing unlocked. A start that follows four startup-message checks should open the
 * unlock screen, and Back should leave it for the editor.
 */
package com.taltevex.ultratext;

import android.widget.LinearLayout;

import com.taltevex.ultratext.billing.IabHelper;
import com.taltevex.ultratext.misc.StartupMessageHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        // Test state is set on IabHelper through static calls, as StoreTest does, so it is reset
        // before each test to keep one test's settings out of the next.
        IabHelper.resetForTest();
    }

    @Test
    public void launcherReachesEditorWithOneBlankWord() {
        MainActivity activity = TestApp.start();

        assertTrue(TestApp.screen(activity) instanceof CreateTextFragment);
        assertEquals(1, activity.getTextItemManager().getItemCount());
        assertTrue(activity.getTextItemManager().isEmpty());
        LinearLayout words = (LinearLayout) activity.findViewById(R.id.MainTextItemsContainer);
        assertEquals(3, words.getChildCount());
        assertFalse(activity.getApp().isUnlocked());
    }

    @Test
    public void fifthLaunchShowsUnlockAboveEditor() {
        // Each of these four calls counts as a launch and must return false. TestApp.start then
        // makes the fifth call, and the unlock screen is expected to show for it.
        for (int launch = 1; launch <= 4; launch++)
            assertFalse(StartupMessageHelper.shouldShow(RuntimeEnvironment.getApplication()));

        MainActivity activity = TestApp.start();
        assertTrue(TestApp.screen(activity) instanceof UnlockFragment);

        activity.onBackPressed();
        TestApp.idle(100);
        assertTrue(TestApp.screen(activity) instanceof CreateTextFragment);
    }
}
