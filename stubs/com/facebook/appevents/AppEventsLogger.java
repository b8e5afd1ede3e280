// Stand-in for the Facebook SDK's app-event logger, which can't be had here: logs nothing.
package com.facebook.appevents;

import android.content.Context;

public class AppEventsLogger {
    private AppEventsLogger() {}

    public static void activateApp(Context context) {}

    public static void activateApp(Context context, String applicationId) {}
}
