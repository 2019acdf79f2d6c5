// Stand-in for the Messenger SDK (Messenger is another program): what is handed to Messenger.
package com.facebook.messenger.sdk;

import android.net.Uri;

public class ShareToMessengerParams {
    public final Uri uri;
    public final String mimeType;

    /**
     * Unchecked; the Messenger SDK rejects null or unsupported URIs and MIME types.
     */
    private ShareToMessengerParams(Uri uri, String mimeType) {
        this.uri = uri;
        this.mimeType = mimeType;
    }

    public static Builder newBuilder(Uri uri, String mimeType) {
        return new Builder(uri, mimeType);
    }

    public static class Builder {
        private final Uri _uri;
        private final String _mimeType;

        Builder(Uri uri, String mimeType) {
            _uri = uri;
            _mimeType = mimeType;
        }

        public ShareToMessengerParams build() {
            return new ShareToMessengerParams(_uri, _mimeType);
        }
    }
}
