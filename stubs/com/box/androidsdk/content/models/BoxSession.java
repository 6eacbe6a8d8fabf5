// Stands in for the Box Android Content SDK's BoxSession (not served). Sign-in is a plain stand-in:
// authenticate() signs in a local account at once, and the user's Box files are kept in a local
// folder, set by the default SharedPreferences key BOX_LOCAL_FOLDER (default <files dir>/box).
package com.box.androidsdk.content.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.box.androidsdk.content.BoxException;
import com.box.androidsdk.content.auth.BoxAuthentication;

import java.io.File;

public class BoxSession {
    private final Context context;
    private BoxAuthentication.AuthListener listener;

    public BoxSession(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setSessionAuthListener(BoxAuthentication.AuthListener listener) {
        this.listener = listener;
    }

    public String getUserId() {
        return prefs().getString("BOX_LOCAL_USER", null);
    }

    public void authenticate(Context context) {
        File root = getRoot();
        BoxAuthentication.BoxAuthenticationInfo info = info();
        if (!root.isDirectory() && !root.mkdirs()) {
            if (listener != null) listener.onAuthFailure(info, new BoxException("Can not create " + root));
            return;
        }
        prefs().edit().putString("BOX_LOCAL_USER", "local").apply();
        if (listener != null) listener.onAuthCreated(info);
    }

    public void logout() {
        prefs().edit().remove("BOX_LOCAL_USER").apply();
        if (listener != null) listener.onLoggedOut(info(), null);
    }

    public File getRoot() {
        return new File(prefs().getString("BOX_LOCAL_FOLDER", new File(context.getFilesDir(), "box").getPath()));
    }

    private BoxAuthentication.BoxAuthenticationInfo info() {
        return new BoxAuthentication.BoxAuthenticationInfo(new BoxUser("Local account", getRoot().getPath()));
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
