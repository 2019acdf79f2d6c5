// Stand-in for the Messenger SDK (Messenger is another program): reads Messenger's reply intent and hands files to Messenger.
package com.facebook.messenger.sdk;

import android.app.Activity;
import android.content.Intent;

public class MessengerUtils {
    public static final String PACKAGE_NAME = "com.facebook.orca";
    /** The category of Messenger's reply intent, matched by the app's intent filter. */
    public static final String THREAD_CATEGORY = "com.facebook.orca.category.PLATFORM_THREAD_20150314";
    public static final String EXTRA_THREAD_TOKEN = "com.facebook.orca.extra.THREAD_TOKEN";
    public static final String EXTRA_METADATA = "com.facebook.orca.extra.METADATA";

    /**
     * The thread parameters when the intent is Messenger's reply intent, else null.
     */
    public static MessengerThreadParams getMessengerThreadParamsForIntent(Intent intent) {
        if (!Intent.ACTION_PICK.equals(intent.getAction()) || !intent.hasCategory(THREAD_CATEGORY))
            return null;
        return new MessengerThreadParams(intent.getStringExtra(EXTRA_THREAD_TOKEN), intent.getStringExtra(EXTRA_METADATA));
    }

    /**
     * Starts Messenger's send with the file, for a result.
     */
    public static void shareToMessenger(Activity activity, int requestCode, ShareToMessengerParams params) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setPackage(PACKAGE_NAME);
        intent.setType(params.mimeType);
        intent.putExtra(Intent.EXTRA_STREAM, params.uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // There is no install check; without Messenger this throws ActivityNotFoundException,
        // where the SDK opens Messenger's store page.
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Answers Messenger's reply intent with the file and finishes the activity.
     */
    public static void finishShareToMessenger(Activity activity, ShareToMessengerParams params) {
        Intent result = new Intent();
        result.setDataAndType(params.uri, params.mimeType);
        result.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.setResult(Activity.RESULT_OK, result);
        activity.finish();
    }
}
