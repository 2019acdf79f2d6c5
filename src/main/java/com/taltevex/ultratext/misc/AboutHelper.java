/*
 * Builds display strings about the device, the OS and the running app, and an intent that opens
 * the app's store page. The static methods read only the platform's Build constants. The instance
 * methods use the held Context to look up this app's own package in the PackageManager. The build
 * date is not stored anywhere as a value: it is taken from the timestamp of the dex entry inside
 * the installed package archive.
 */
package com.taltevex.ultratext.misc;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class AboutHelper {

    private final Context _context;

    public AboutHelper(Context context) {
        _context = context;
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The model comes first, with the manufacturer directly after it in parentheses and no
        // space between them, so model "M1" with manufacturer "Maker" gives "M1(Maker)".
        return model + "(" + manufacturer + ")";
    }

    public static String getOSVersion() {
        String release = android.os.Build.VERSION.RELEASE;
        String codename = android.os.Build.VERSION.CODENAME;
        String incremental = android.os.Build.VERSION.INCREMENTAL;
        // Joins the release, the codename and the incremental build, so release "9", codename
        // "REL" and incremental "123" give "9 REL (build 123)".
        return release + " " + codename + " (build " + incremental + ")";
    }


    public String getAppVersion() {
        // Gives the plain version name, without the version code.
        return getAppVersion(false);
    }

    /**
     * When showAppCode is true, the version code is appended in brackets, e.g. "1.2 (12)".
     */
    public String getAppVersion(boolean showAppCode) {
        String version;
        try {
            PackageInfo pInfo = _context.getPackageManager().getPackageInfo(_context.getPackageName(), 0);
            version = pInfo.versionName;
            if (showAppCode) {
                version = version + " (" + pInfo.versionCode + ")";
            }

        } catch (PackageManager.NameNotFoundException e) {
            // A failed lookup of this app's own package is logged and turned into a readable
            // placeholder rather than passed to the caller.
            e.printStackTrace();
            version = "(unknown)";
        }
        return version;
    }

    public String getBuildDate() {
        // Stays empty if any step below throws, so callers get "" rather than an exception.
        String result = "";

        ZipFile zf = null;
        try {
            ApplicationInfo ai = _context.getPackageManager().getApplicationInfo(_context.getPackageName(), 0);
            // Opens the installed package file at sourceDir as a zip; the finally block closes it
            // on both success and failure.
            zf = new ZipFile(ai.sourceDir);
            ZipEntry ze = zf.getEntry("classes.dex");
            // The modification time of the dex entry stands in for the build time of the app.
            long time = ze.getTime();
            // Formats as the day without a leading zero, the abbreviated month name and a
            // four-digit year, in the device's default locale.
            SimpleDateFormat format = new SimpleDateFormat("d MMM yyyy", Locale.getDefault());
            result = format.format(new Date(time));

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (zf != null) {
                try {
                    zf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    public static Intent getMarketIntent(String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The package name is passed as the id query parameter of the market URI.
        String url = "market://details" + "?id=" + packageName;
        intent.setData(Uri.parse(url));
        // NO_HISTORY drops the store screen from the back stack once the user leaves it, and
        // NEW_DOCUMENT opens it as its own entry in recents.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        return intent;
    }
}
