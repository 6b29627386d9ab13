package com.ixvoza.netperform.data;

import com.tm.monitoring.Monitor;
import com.ixvoza.netperform.NetPerformContext;
import com.ixvoza.netperform.NetPerformException;

import app.sdk.core.DataMessage;
import app.sdk.core.log.ApiCallLogger;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * You can collect additional data for the next message with this interface.
 */
public class DataCollector {

    private static boolean isValidKey(String key){
        Pattern pattern = null;
        try {
            pattern = Pattern.compile("[a-z0-9.]*");
            Matcher matcher = pattern.matcher(key);
            return matcher.matches();
        } catch (Exception e) {
            throw new NetPerformException("invalid character: " + e.getMessage());
        }
    }

    /**
     * This methods adds a custom data field to the <u>next</u> data message
     * which is sent to the backend.
     *
     * @param key  Key to reference this custom data. Only [a-z] [0-9] and [.] allowed.
     *
     * @param data Raw string data which should be send to the backend. It is trimmed before sending.
     *
     * @return true if the custom data was handed over for sending, false if data collection is disabled.
     */
    public static boolean addCustomDataToNextMessage(String key, String data) {

        long start = ApiCallLogger.currentTime();

        // A null feature-flag object counts as enabled here, so only an explicit disabled flag or
        // inactive data collection stops the call. This check comes before key and data
        // validation, so disabled collection returns false even for bad input.
        if (!NetPerformContext.isDataCollectionActive() || (Monitor.getFeatureFlags() != null && !Monitor.getFeatureFlags().isExtDataEnabled())) {
            ApiCallLogger.logTiming("DataCollector", "addCustomDataToNextMessage", "collection disabled", start, ApiCallLogger.currentTime());
            return false;
        }

        // This must run before isValidKey, because the pattern also matches an empty key.
        if (key == null || key.length() < 1) {
            ApiCallLogger.logTiming("DataCollector", "addCustomDataToNextMessage", "empty key", start, ApiCallLogger.currentTime());
            throw new NetPerformException("key must not be null and length has to be > 0");
        }

        if (!isValidKey(key)) {
            ApiCallLogger.logTiming("DataCollector", "addCustomDataToNextMessage", "invalid key = " + key, start, ApiCallLogger.currentTime());
            throw new NetPerformException("Invalid character in key. The key must only contain characters from the following ASCII subset: "
                    + "[a-z] " + "[0-9] " + "[.]");
        }

        // The length check sees the untrimmed value, so data of only spaces passes and is sent as
        // an empty string.
        if (data == null || data.length() < 1) {
            ApiCallLogger.logTiming("DataCollector", "addCustomDataToNextMessage", "empty message", start, ApiCallLogger.currentTime());
            throw new NetPerformException("message must not be null and length has to be > 0");
        }

        try {
            DataMessage message = new DataMessage();
            // Keys are namespaced on send, so key "a.b" is sent as "ext.a.b".
            message.key= "ext." + key;
            message.value = data.trim();
            message.send();
        } catch (Exception e) {
            Monitor.logException(e);
            // Any send failure is recorded first, then rethrown with only its message.
            throw new NetPerformException(e.getMessage());
        } finally {
            // This runs on both success and failure and logs the untrimmed length.
            ApiCallLogger.logTiming("DataCollector", "addCustomDataToNextMessage", "length=" + data.length(), start, ApiCallLogger.currentTime());
        }
        return true;
    }

    /**
     * @return True if you can add custom data to the next message, false otherwise
     */
    public static boolean isCustomDataCollectionEnabled() {
        // The same rule as addCustomDataToNextMessage: a missing feature-flag object counts as
        // enabled.
        return NetPerformContext.isDataCollectionActive() && (Monitor.getFeatureFlags() == null || Monitor.getFeatureFlags().isExtDataEnabled());
    }

}
