// Stand-in for the Splunk MINT crash-reporting SDK, which can't be had here: records nothing and
// sends nothing; a logged exception is only printed to System.err.
package com.splunk.mint;

import android.content.Context;

public final class Mint {
    private Mint() {}

    public static void initAndStartSession(Context context, String apiKey) {}

    public static void leaveBreadcrumb(String breadcrumb) {}

    public static void logException(Exception exception) { exception.printStackTrace(); }

    public static void logEvent(String event, MintLogLevel level) {}
}
