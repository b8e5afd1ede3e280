// Stand-in for the Facebook SDK's entry point, which can't be had here: does nothing.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private FacebookSdk() {}

    public static void sdkInitialize(Context applicationContext) {}
}
