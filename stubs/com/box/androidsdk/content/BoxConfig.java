// Stands in for the Box Android Content SDK's BoxConfig (not served): the app's Box settings. The
// local stand-in needs no client id; they are kept as the app sets them.
package com.box.androidsdk.content;

import android.content.Context;

public class BoxConfig {
    public static Context APPLICATION_CONTEXT;
    public static boolean IS_LOG_ENABLED = false;
    public static String CLIENT_ID;
    public static String CLIENT_SECRET;
    public static String REDIRECT_URL;
}
