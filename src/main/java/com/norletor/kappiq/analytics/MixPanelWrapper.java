package com.norletor.kappiq.analytics;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.ArrayMap;
import android.util.Log;

import com.norletor.commonframework.metrics.EventManager;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class contains methods for initial, tracking events.
 */
public final class MixPanelWrapper {
    private static final boolean DEBUG = "userdebug".equals(Build.TYPE);
    private static EventManager eventManager;
    private static Map<String, Long> timeEvents = new ArrayMap<>();

    /**
     * Method for initial common information needed when tracking events.
     *
     * @param context .
     */
    public static void initializeCommonData(Context context) {
        // The manager is fetched with the application context, which lives as long as the process
        // and is safe to keep in a static field.
        context = context.getApplicationContext();
        eventManager = EventManager.getInstance(context);
    }

    /**
     * Method for sending user MixPanel event with specified event name and additional event properties.
     * General event.
     *
     * @param context   Context.
     * @param eventName String        - name of the event.
     * @param data      JSONObject -  properties map.
     */
    public static void track(Context context, String eventName, JSONObject data) {
        if (context == null) {
            Log.e("MixpanelWrapper","can not track for null context");
            return;
        }
        // initializeCommonData must run before either track method; eventManager stays null until
        // then.
        eventManager.trackEvent(context, generateEventData(eventName, data));
    }

    /**
     * Method for sending user MixPanel event with specified event name and additional event properties.
     * Event with properties in Map.
     *
     * @param context          Context.
     * @param eventName        String.
     * @param additionalParams Map<String, String> -  properties map.
     */
    public static void track(Context context, String eventName, Map<String, String> additionalParams) {
        if (context == null) {
            Log.e("MixpanelWrapper","can not track for null context");
            return;
        }
        JSONObject jData = new JSONObject();
        // A property that fails to be added is logged and skipped, and the remaining properties
        // are still sent.
        for (Map.Entry<String, String> entry : additionalParams.entrySet()) {
            try {
                jData.put(entry.getKey(), entry.getValue());
            } catch (JSONException e) {
                Log.e("MixpanelWrapper","Failed append property: ", e);
            }
        }
        eventManager.trackEvent(context, generateEventData(eventName, jData));
    }

    /**
     * Copies the manager's app properties into the event, skipping those with empty values. App
     * properties overwrite caller keys with the same name. A null map leaves the event unchanged.
     */
    private static void putAppProperties(JSONObject eventProperties) {
        Log.d("MixpanelWrapper","putAppProperties");
        Map<String, String> applicationProperties = eventManager.getAppProperties();
        if (applicationProperties == null) {
            Log.e("MixpanelWrapper","Failed to put app properties -> applicationProperties is null");
            return;
        }
        for (Map.Entry<String, String> property : applicationProperties.entrySet()) {
            String key = property.getKey();
            try {
                if (!property.getValue().isEmpty()) {
                    eventProperties.put(property.getKey(), property.getValue());
                }
            } catch (JSONException e) {
                Log.e("MixpanelWrapper","Failed to put app property for: " + key, e);
                e.printStackTrace();
            }
        }
    }

    private static boolean appendCurrentTimestamp(JSONObject jData) {
        try {
            // Epoch milliseconds, for example 1,000 ms after the epoch is stored as 1000.
            jData.put("UTC Event Time", System.currentTimeMillis());
            return true;
        } catch (JSONException e) {
            Log.e("MixpanelWrapper","Failed append property timestamp: ", e);
            return false;
        }
    }

    /**
     * The event is logged before app properties and the timestamp are added, so the log shows only
     * the caller's data. The caller's JSONObject is modified in place.
     */
    private static Bundle generateEventData(String eventName, JSONObject data) {
        MixPanelUtils.logTrackedEvent(eventName, data);
        putAppProperties(data);
        appendCurrentTimestamp(data);
        Bundle event = new Bundle();
        event.putString("event_name", eventName);
        event.putString("json_to_string", data.toString());
        return event;
    }
}
