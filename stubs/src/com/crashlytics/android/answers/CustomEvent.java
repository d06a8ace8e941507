// Stand-in for Crashlytics Answers' CustomEvent (Fabric is not served): an event name with
// string attributes.
package com.crashlytics.android.answers;

import java.util.LinkedHashMap;
import java.util.Map;

public class CustomEvent {

    private final String eventName;
    private final Map<String, String> attributes = new LinkedHashMap<>();

    public CustomEvent(String eventName) {
        if (eventName == null) {
            throw new NullPointerException("eventName must not be null");
        }
        this.eventName = eventName;
    }

    public CustomEvent putCustomAttribute(String key, String value) {
        attributes.put(key, value);
        return this;
    }

    @Override
    public String toString() {
        return "{eventName=" + eventName + ", attributes=" + attributes + "}";
    }
}
