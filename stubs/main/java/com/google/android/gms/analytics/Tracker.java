// Stand-in for the Google Analytics tracker: each hit it is sent goes to the Android log.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private static final String TAG = "Tracker";
    private final Map<String, String> _params = new HashMap<>();

    public void set(String key, String value) {
        _params.put(key, value);
    }

    public void setScreenName(String screenName) {
        set("&cd", screenName);
    }

    public void send(Map<String, String> hit) {
        Map<String, String> all = new HashMap<>(_params);
        all.putAll(hit);
        Log.i(TAG, "hit " + all);
    }
}
