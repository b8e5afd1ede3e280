// Stand-in for Google Cloud Messaging, which can't be had here: no network; register makes a
// registration id locally from the sender ids.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;

public class GoogleCloudMessaging {
    private GoogleCloudMessaging() {}

    public static GoogleCloudMessaging getInstance(Context context) { return new GoogleCloudMessaging(); }

    public String register(String... senderIds) throws IOException {
        return "local-" + String.join(",", senderIds);
    }
}
