// Stand-in for the Facebook SDK's access token (the SDK can't be had here). The current token
// lives in memory only: the stand-in LoginManager sets it on sign-in and clears it on logOut.
package com.facebook;

public final class AccessToken {
    private static AccessToken sCurrentAccessToken;
    private final String mToken;

    public AccessToken(String token) {
        mToken = token;
    }

    public static synchronized AccessToken getCurrentAccessToken() { return sCurrentAccessToken; }

    public static synchronized void setCurrentAccessToken(AccessToken accessToken) { sCurrentAccessToken = accessToken; }

    public String getToken() { return mToken; }
}
