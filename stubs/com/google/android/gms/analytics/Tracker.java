// Stand-in for the Google Analytics tracker, which can't be had here: records and sends nothing.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {
    Tracker() {}

    public void setScreenName(String screenName) {}

    public void send(Map<String, String> params) {}
}
