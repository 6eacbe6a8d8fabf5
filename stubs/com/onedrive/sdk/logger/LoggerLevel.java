// Stands in for the OneDrive SDK's LoggerLevel (not served).
package com.onedrive.sdk.logger;

public enum LoggerLevel {
    Debug
}
