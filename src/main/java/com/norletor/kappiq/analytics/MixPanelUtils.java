package com.norletor.kappiq.analytics;

import android.util.Log;

import org.json.JSONObject;

/**
 * Class to log tracking events.
 */
public final class MixPanelUtils {

    /**
     * This method should be called when event is tracked using MixPanel SDK.
     * Method writes information about tracked event to the log.
     *
     * @param messageId    String - event descriptor, sent to MixPanel.
     * @param propertyObject - JSONObject -  extra information about event.
     */
    public static void logTrackedEvent(String messageId, JSONObject propertyObject) {
        String msg = "Track MixPanel event: " + messageId;
        // Properties are appended only when the object has at least one key, so an empty object
        // logs just the event name.
        if (propertyObject.length() != 0) {
            msg += "\nWith Properties: " + propertyObject.toString();
        }
        Log.i("MixpanelWrapper",msg);
    }
}
