package com.obralix.filemanager.activities.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.utility.Prefs;
import com.obralix.filemanager.activities.main.MainActivity;
import com.obralix.filemanager.observer.ObserverService;

/**
 * Started in a fresh task once a new language is saved: opens the main screen again, now under
 * that language, and restarts the file observer that the language change stopped.
 */
public class ChangeLanguageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A move inside the app: the lock does not ask again
        Prefs.put(this, "KEY_APP_IS_UNLOCKED", true);
        ObserverService.startIfEnabled(this);
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
