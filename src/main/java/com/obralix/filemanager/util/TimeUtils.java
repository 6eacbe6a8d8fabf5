/*
 * Converts minutes or seconds to milliseconds; minutes go through seconds, so 2 becomes 120000.
 */
package com.obralix.filemanager.util;

public class TimeUtils {

    public static long minutesToMillis(int minutes) {
        return secondsToMillis(minutes * 60);
    }

    public static long secondsToMillis(int seconds) {
        return seconds * 1000;
    }
}
