// Stand-in for the Google Analytics service: makes trackers that log their hits instead of sending them.
package com.google.android.gms.analytics;

import android.content.Context;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;

public class GoogleAnalytics {
    private static GoogleAnalytics _instance;
    private final Context _context;

    private GoogleAnalytics(Context context) {
        _context = context;
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (_instance == null)
            _instance = new GoogleAnalytics(context.getApplicationContext());
        return _instance;
    }

    /**
     * Reads the tracking id from the tracker's XML settings (string ga_trackingId).
     */
    public Tracker newTracker(int configResId) {
        Tracker tracker = new Tracker();
        XmlResourceParser parser = _context.getResources().getXml(configResId);
        try {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "ga_trackingId".equals(parser.getAttributeValue(null, "name")))
                    tracker.set("&tid", parser.nextText());
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Unreadable tracker settings", e);
        } finally {
            parser.close();
        }
        return tracker;
    }
}
