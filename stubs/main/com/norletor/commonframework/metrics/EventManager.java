// Stand-in for the common framework's analytics event manager: the analytics service is not rebuilt,
// each tracked event is logged under the tag "EventManager".
package com.norletor.commonframework.metrics;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.SMARTBuild;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class EventManager {

    private static EventManager sInstance;

    private EventManager() {
    }

    public static synchronized EventManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new EventManager();
        }
        return sInstance;
    }

    /** Logs "<event_name> <json_to_string>" from the event bundle. */
    public void trackEvent(Context context, Bundle event) {
        Log.i("EventManager", event.getString("event_name") + " " + event.getString("json_to_string"));
    }

    public Map<String, String> getAppProperties() {
        Map<String, String> properties = new LinkedHashMap<>();
        properties.put("Device Model", Build.MODEL);
        properties.put("Display Model", SMARTBuild.MODEL.name());
        return properties;
    }
}
