// Stands in for the OneDrive SDK's MSAAuthenticator (not served). Sign-in is a plain stand-in: an
// interactive login (with an Activity) signs in a local account at once, a silent one (no
// Activity) succeeds only when that account is signed in. The account and the place of the local
// OneDrive folder are kept in the default SharedPreferences (ONE_DRIVE_LOCAL_ACCOUNT,
// ONE_DRIVE_LOCAL_FOLDER, default <files dir>/onedrive).
package com.onedrive.sdk.authentication;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.ClientException;

import java.io.File;

public abstract class MSAAuthenticator {
    private static Context context;

    public abstract String getClientId();

    public abstract String[] getScopes();

    /**
     * The local account's folder, or a ClientException when no account can be signed in.
     */
    public File login(Activity activity) {
        if (activity != null) context = activity.getApplicationContext();
        if (context == null || (activity == null && getAccountInfo() == null)) {
            throw new ClientException("No signed-in account", null);
        }
        File root = new File(prefs().getString("ONE_DRIVE_LOCAL_FOLDER", new File(context.getFilesDir(), "onedrive").getPath()));
        root.mkdirs();
        prefs().edit().putString("ONE_DRIVE_LOCAL_ACCOUNT", root.toURI().toString()).apply();
        return root;
    }

    public void logout(ICallback<Void> callback) {
        prefs().edit().remove("ONE_DRIVE_LOCAL_ACCOUNT").apply();
        callback.success(null);
    }

    public IAccountInfo getAccountInfo() {
        final String root = context == null ? null : prefs().getString("ONE_DRIVE_LOCAL_ACCOUNT", null);
        return root == null ? null : new IAccountInfo() {
            @Override
            public String getServiceRoot() {
                return root;
            }
        };
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
