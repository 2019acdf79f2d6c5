// Stand-in for the Messenger SDK (Messenger is another program): the Messenger thread this app was started for.
package com.facebook.messenger.sdk;

public class MessengerThreadParams {
    public final String threadToken;
    public final String metadata;

    public MessengerThreadParams(String threadToken, String metadata) {
        this.threadToken = threadToken;
        this.metadata = metadata;
    }
}
