// Stand-in for the Google Analytics hit builders (the SDK can't be had here): build the hit's
// parameter map, which the stand-in tracker then drops.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
    public static class EventBuilder {
        private final Map<String, String> mParams = new HashMap<String, String>();

        public EventBuilder setCategory(String category) { mParams.put("&ec", category); return this; }

        public EventBuilder setAction(String action) { mParams.put("&ea", action); return this; }

        public EventBuilder setLabel(String label) { mParams.put("&el", label); return this; }

        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<String, String>(mParams);
            hit.put("&t", "event");
            return hit;
        }
    }

    public static class AppViewBuilder {
        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<String, String>();
            hit.put("&t", "screenview");
            return hit;
        }
    }
}
