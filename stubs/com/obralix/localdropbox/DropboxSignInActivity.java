/*
 * Stands in for the Dropbox sign-in web page that the SDK's AuthActivity opens in a browser
 * (https://www.dropbox.com/1/connect?k=<app key>&state=...). The page is asked of the local server
 * (LocalDropboxServer, address in the "dropbox.host" property), which signs its one local account
 * in at once, and its answer (db-<app key>://1/connect?oauth_token=...) is opened, which returns
 * to AuthActivity as the browser would.
 */
package com.obralix.localdropbox;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class DropboxSignInActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String page = "http://" + System.getProperty("dropbox.host") + "/1/connect?" + getIntent().getData().getEncodedQuery();
        new Thread(() -> {
            String answer = null;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(page).openConnection();
                connection.setInstanceFollowRedirects(false);
                answer = connection.getHeaderField("Location");
            } catch (IOException e) {
                Log.e("DropboxSignIn", "sign-in page", e);
            }
            final String location = answer;
            runOnUiThread(() -> {
                if (location != null) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(location)));
                }
                finish();
            });
        }).start();
    }
}
