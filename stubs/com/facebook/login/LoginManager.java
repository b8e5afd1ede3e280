// Stand-in for the Facebook SDK's login manager, which can't be had here. Sign-in services are not
// rebuilt: logInWithReadPermissions opens no screen and, posted on the main thread, signs in a
// stand-in account (token "fb-standin-token"): it makes that token current and
// calls onSuccess on the registered callback.
// The stand-in's switch: standInOutcome (SUCCESS by default; the app never changes it) lets a test
// make the sign-in cancelled (onCancel) or refused (onError); neither sets a token. A test that
// changes it sets it back to SUCCESS.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.Collection;

public class LoginManager {
    public enum StandInOutcome { SUCCESS, CANCEL, ERROR }

    public static volatile StandInOutcome standInOutcome = StandInOutcome.SUCCESS;

    private static LoginManager sInstance;
    private FacebookCallback<LoginResult> mCallback;

    private LoginManager() {}

    public static synchronized LoginManager getInstance() {
        if (sInstance == null) sInstance = new LoginManager();
        return sInstance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        mCallback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        final StandInOutcome outcome = standInOutcome;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (outcome == StandInOutcome.SUCCESS) {
                AccessToken token = new AccessToken("fb-standin-token");
                AccessToken.setCurrentAccessToken(token);
                if (mCallback != null) mCallback.onSuccess(new LoginResult(token));
            } else if (mCallback != null) {
                if (outcome == StandInOutcome.CANCEL) mCallback.onCancel();
                else mCallback.onError(new FacebookException("Sign-in refused"));
            }
        });
    }

    public void logOut() { AccessToken.setCurrentAccessToken(null); }
}
