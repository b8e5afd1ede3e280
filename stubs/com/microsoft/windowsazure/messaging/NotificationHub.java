// Stand-in for the Azure Notification Hubs client, which can't be had here: no network; register
// keeps the device's tags in this app's shared preferences, where getRegisteredTags (for tests)
// reads them back.
package com.microsoft.windowsazure.messaging;

import android.content.Context;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class NotificationHub {
    private static final String PREFS_NAME = "NotificationHubStandIn";
    private final Context mContext;

    public NotificationHub(String notificationHubPath, String connectionString, Context context) {
        mContext = context;
    }

    public void register(String pnsHandle, String... tags) throws Exception {
        mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putStringSet("tags", new HashSet<String>(Arrays.asList(tags))).commit();
    }

    /** The tags of the last registration, or null when the device never registered. */
    public static Set<String> getRegisteredTags(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getStringSet("tags", null);
    }
}
