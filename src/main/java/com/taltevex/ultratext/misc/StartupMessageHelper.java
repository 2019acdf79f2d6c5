/*
 * Counts app launches in private shared preferences and decides when to show a startup message,
 * doubling the wait after each showing.
 */
package com.taltevex.ultratext.misc;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class StartupMessageHelper {
	private static final String PREF_LAUNCHES_UNTIL_PROMPT = "ae0af87a129eda1348efb6d4cafc61e3";
	private static final String PREF_LAUNCH_COUNT = "fe0af87a129eda0348efb4d4cafc61e7";
	private static final int START_COUNT = 5;
	private static final String SHARED_PREFS_NAME = "fc390b56bbef0bdf977194c2c29164d0";
	private static final String TAG = "StartupMessageHelper";
	
	public static boolean shouldShow(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, 0);
		
		boolean shouldShow = false;
		SharedPreferences.Editor editor = prefs.edit();
		
		try {
			// The count starts at 0 when unset, so the first launch records 1.
			long launch_count = prefs.getLong(PREF_LAUNCH_COUNT, 0);
			launch_count++;
			editor.putLong(PREF_LAUNCH_COUNT, launch_count);		
			Log.i(TAG, "App run #" + launch_count);
						
			long launchesUntilPrompt = prefs.getLong(PREF_LAUNCHES_UNTIL_PROMPT, START_COUNT);
			// The threshold starts at 5 and doubles after each hit, so shouldShow is true on
			// launches 5, 10, 20, 40 and so on.
			if (launch_count >= launchesUntilPrompt) {										
				editor.putLong(PREF_LAUNCHES_UNTIL_PROMPT, 2 * launchesUntilPrompt);						
				shouldShow = true;
			}
		} finally {
			// commit runs in finally, so the incremented count is saved even if the body throws.
			editor.commit();
		}
		
		return shouldShow;
	}
}
