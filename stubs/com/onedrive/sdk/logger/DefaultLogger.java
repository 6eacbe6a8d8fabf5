// Stands in for the OneDrive SDK's DefaultLogger (not served): logs to logcat at its level.
package com.onedrive.sdk.logger;

import android.util.Log;

public class DefaultLogger {
    private LoggerLevel level = LoggerLevel.Error;

    public void setLoggingLevel(LoggerLevel level) {
        this.level = level;
    }

    public void logDebug(String message) {
        if (level == LoggerLevel.Debug) Log.d("OneDrive", message);
    }
}
