package com.obralix.filemanager.activities.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

import com.obralix.filemanager.AppConfig;
import com.obralix.filemanager.language.LanguageHelper;
import com.obralix.filemanager.passcode.UnlockAppActivity;
import com.obralix.filemanager.passcode.forgot.ForgotPasswordActivity;
import com.obralix.filemanager.passcode.setup.SetupPasswordActivity;
import com.utility.Prefs;

/**
 * Base of the app's screens: the stored language, the ads hooks and the app lock.
 * The lock: KEY_APP_IS_UNLOCKED is written true before every move inside the app and goes false
 * whenever a screen stops. A screen that comes back after being stopped, while the password is
 * enabled and the flag is false, therefore came back from outside the app and asks for the password.
 */
public abstract class BaseActivity extends AppCompatActivity {
    // Set by a screen stopped for a configuration change, so the new instance does not lock
    private static boolean configurationChanging = false;
    private boolean lockCheckPending = false;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LanguageHelper.applyStoredLanguage(newBase));
    }

    public Activity getActivity() {
        return this;
    }

    public Context getContext() {
        return this;
    }

    public void openActivity(Class<?> activityClass) {
        Prefs.put(this, "KEY_APP_IS_UNLOCKED", true);
        startActivity(new Intent(this, activityClass));
    }

    public void initAds() {
    }

    public void onResumeAds() {
    }

    public boolean isAdFree() {
        return !AppConfig.showAds;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The check waits for onResume, so a result delivered in between can unlock first
        lockCheckPending = !configurationChanging;
        configurationChanging = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (lockCheckPending) {
            lockCheckPending = false;
            if (isLocked()) {
                startActivity(new Intent(this, UnlockAppActivity.class));
            }
        }
    }

    // Back leads to another screen of the app, like the toolbar's up arrow
    @Override
    public void onBackPressed() {
        Prefs.put(this, "KEY_APP_IS_UNLOCKED", true);
        super.onBackPressed();
    }

    // After the subclass's onResume, so its ad state is final by then
    @Override
    protected void onPostResume() {
        super.onPostResume();
        onResumeAds();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (isChangingConfigurations()) {
            configurationChanging = true;
        } else {
            Prefs.put(this, "KEY_APP_IS_UNLOCKED", false);
        }
    }

    // The lock's own screens never ask for the password
    private boolean isLocked() {
        if (this instanceof UnlockAppActivity || this instanceof ForgotPasswordActivity
                || this instanceof SetupPasswordActivity) {
            return false;
        }
        return Prefs.get(this, "ENABLE_PASSWORD", false) && !Prefs.get(this, "KEY_APP_IS_UNLOCKED", false);
    }
}
