// Stands in for the OneDrive SDK's DefaultLogger (not served): the stand-in logs nothing.
package com.onedrive.sdk.logger;

public class DefaultLogger {

    public void setLoggingLevel(LoggerLevel level) {
    }
}
