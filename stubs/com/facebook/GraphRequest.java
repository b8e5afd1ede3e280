// Stand-in for the Facebook SDK's Graph API request, which can't be had here: sends nothing;
// executeAsync calls back, posted on the main thread as the real one does, with an empty response.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class GraphRequest {
    private final Callback mCallback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters,
                        HttpMethod httpMethod, Callback callback) {
        mCallback = callback;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (mCallback != null) mCallback.onCompleted(new GraphResponse());
        });
    }

    public interface Callback {
        void onCompleted(GraphResponse response);
    }
}
