// Stand-in for the Google Mobile Ads SDK's ad request, which can't be had here: carries nothing,
// since the stand-in ads fetch nothing.
package com.google.android.gms.ads;

public final class AdRequest {
    public static final String DEVICE_ID_EMULATOR = "emulator";

    private AdRequest() {}

    public static final class Builder {
        public Builder addTestDevice(String deviceId) { return this; }

        public AdRequest build() { return new AdRequest(); }
    }
}
