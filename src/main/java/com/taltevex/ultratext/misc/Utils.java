/*
 * Static helpers used across the app: crash reporting to Logcat and Crashlytics, showing and
 * hiding the soft keyboard, small string and range checks, recursive file deletion and
 * process-wide view ids. The id counter is the only state they keep.
 */
package com.taltevex.ultratext.misc;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

public class Utils {
    private final static AtomicInteger sNextGeneratedId = new AtomicInteger(1);

    /**
     * Writes the message to Logcat and to the Crashlytics log. The throwable is reported only when
     * one is given.
     */
    public static void SendCrash(String tag, String errorMsg, Throwable cause) {
        Log.e(tag, errorMsg);
        Crashlytics.log(errorMsg);
        if (cause != null)
            Crashlytics.logException(cause);
    }

    public static void showKeyboard(Context context, View view, Window window) {
        // Sets the window's soft input mode as well as asking the input method service. It then
        // requests a layout so the view is measured again around the keyboard.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE |
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        view.requestLayout();
    }

    public static void hideKeyboard(Context context, View view, Window window) {
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE |
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        view.requestLayout();
    }

    /**
     * With ignoreDoubles, a needle that directly follows another needle is not counted. For
     * "a,,b," and ',' the result is 2, and 3 without the flag.
     */
    public static int countOccurrences(String haystack, char needle, boolean ignoreDoubles)
    {
        int count = 0;
        char oldC = 0;
        for (char c : haystack.toCharArray())
        {
            if (c == needle) {
                if ( (ignoreDoubles) && (c == oldC) )
                    continue;
                else
                    count++;
            }
            oldC = c;
        }
        return count;
    }

    /**
     * Endpoints are inclusive and each range is taken as start <= end. So 1..3 and 3..5 overlap,
     * while 1..2 and 3..5 do not.
     */
    public static boolean rangesOverlap(int x1, int x2, int y1, int y2) {
        return x1 <= y2 && y1 <= x2;
    }

    public static boolean containsEmoji(String data) {
        boolean result = false;
        if (data != null) {
            for (int i = 0; i < data.codePointCount(0, data.length()); i++) {
                int unicodeChar = data.codePointAt(i);
                if (isEmoji(unicodeChar)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    public static boolean isEmoji(int unicodeChar) {
        return (unicodeChar >= 0x2600 && unicodeChar <= 0x2800) ||
                (unicodeChar >= 0xD83C && unicodeChar < 0xE000) ||
                (unicodeChar > 0xF900);
    }

    public static void deleteFileRecursive(File fileOrDirectory) {
   	    if (fileOrDirectory.isDirectory())
   	        for (File child : fileOrDirectory.listFiles())
   		        deleteFileRecursive(child);
        fileOrDirectory.delete();
    }

    /**
     * The compare-and-set loop gives each caller a distinct id without locking; if another thread
     * moves the counter first, the loop retries. After 0x00FFFFFF has been returned, the counter
     * starts again at 1.
     */
    public static int generateViewId() {
        for (;;) {
            final int result = sNextGeneratedId.get();
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
            if (sNextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }
}
