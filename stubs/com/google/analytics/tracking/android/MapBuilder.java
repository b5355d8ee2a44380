// Stand-in for Google Analytics v3's MapBuilder, which can't be had here: builds a hit's fields
// as a plain map for the EasyTracker stand-in.
package com.google.analytics.tracking.android;

import java.util.LinkedHashMap;
import java.util.Map;

public class MapBuilder {

    private final Map<String, String> mFields = new LinkedHashMap<String, String>();

    public static MapBuilder createTiming(String category, Long intervalMillis, String name, String label) {
        // The keys are plain names here; the real MapBuilder uses the ampersand keys from Fields.
        return new MapBuilder().set("hitType", "timing").set("timingCategory", category)
                .set("timingValue", intervalMillis).set("timingVar", name).set("timingLabel", label);
    }

    public static MapBuilder createEvent(String category, String action, String label, Long value) {
        return new MapBuilder().set("hitType", "event").set("eventCategory", category)
                .set("eventAction", action).set("eventLabel", label).set("eventValue", value);
    }

    private MapBuilder set(String key, Object value) {
        if (value != null) {
            mFields.put(key, String.valueOf(value));
        }
        return this;
    }

    public Map<String, String> build() {
        return new LinkedHashMap<String, String>(mFields);
    }
}
