// Stand-in for the in-app billing sample's result class (the billing library can't be had here).
package com.android.vending.billing;

public class IabResult {
    private final boolean mSuccess;
    private final String mMessage;

    IabResult(boolean success, String message) {
        mSuccess = success;
        mMessage = message;
    }

    public boolean isSuccess() { return mSuccess; }

    public boolean isFailure() { return !mSuccess; }

    @Override
    public String toString() { return "IabResult: " + mMessage; }
}
