// Stands in for Google Play services sign-in, which the host lacks. The account picked in the
// account picker is an Android account of type "com.google" on the device (a local account), and
// its access token is made here instead of by GoogleAuthUtil; LocalDriveServer accepts it. The
// accounts are looked up through the application context, the one account list of the device.
package com.obralix.localdrive;

import android.content.Context;
import android.text.TextUtils;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;

import java.util.Collection;

public class LocalAccountCredential extends GoogleAccountCredential {
    public static final String TOKEN_PREFIX = "local-";

    public LocalAccountCredential(Context context, String scope) {
        super(context.getApplicationContext(), scope);
    }

    public static GoogleAccountCredential usingOAuth2(Context context, Collection<String> scopes) {
        return new LocalAccountCredential(context, "oauth2:" + TextUtils.join(" ", scopes));
    }

    @Override
    public String getToken() {
        return TOKEN_PREFIX + getSelectedAccountName();
    }
}
