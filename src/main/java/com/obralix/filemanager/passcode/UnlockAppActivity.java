/*
 * Lock screen shown over the app. It shows either a passcode pad or a pattern grid, depending on
 * the stored lock type, and both send their input to the same check against the saved password. A
 * match sets the KEY_APP_IS_UNLOCKED preference and closes the screen. A miss clears both inputs,
 * shows a toast and reveals the forgot-password link. That link opens ForgotPasswordActivity with
 * request code 1024, and a RESULT_OK coming back from it counts as an unlock.
 */
package com.obralix.filemanager.passcode;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.utils.Logger;
import com.utility.Prefs;
import com.utils.ToastUtils;
import com.obralix.filemanager.AppConfig;
import com.obralix.filemanager.activities.base.BaseActivity;
import com.obralix.filemanager.ads.admob.AdManager;
import com.obralix.filemanager.passcode.forgot.ForgotPasswordActivity;
import com.obralix.filemanager.passcode.setup.PasswordStorage;
import com.obralix.filemanagerpro.v2.R;
import com.obralix.lock.themes.custom.OnPasswordListener;
import com.obralix.lock.themes.custom.passcode.PasscodeStatusView;
import com.obralix.lock.themes.custom.passcode.PasscodeView;
import com.obralix.lock.themes.custom.pattern.PatternView;

public class UnlockAppActivity extends BaseActivity implements View.OnClickListener, OnPasswordListener {

    private TextView forgotPasswordView;
    private PasscodeStatusView passcodeStatusView;
    private PasscodeView passcodeView;
    private PatternView patternView;
    private PasswordStorage passwordStorage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unlock_pass_code);

        // Must exist before initViews, which reads the lock type and saved password from it.
        passwordStorage = new PasswordStorage(this);

        initViews();
        setupListeners();
    }

    private void initViews() {
        forgotPasswordView = findViewById(R.id.tv_forgot_password);
        forgotPasswordView.setPaintFlags(forgotPasswordView.getPaintFlags()
                | Paint.UNDERLINE_TEXT_FLAG);
        forgotPasswordView.setOnClickListener(this);

        patternView = findViewById(R.id.pv_pattern_view);
        passcodeStatusView = findViewById(R.id.tv_state_setup_passcode);
        passcodeView = findViewById(R.id.pv_passcode_view);

        passcodeStatusView.setIsSettingUpPassword(true);
        passcodeStatusView.setupWithPassCodeView(passcodeView);
        passcodeView.setConfirmButtonVisible(true);
        passcodeView.setCancelButtonVisibility(true);

        // State 1 uses the passcode view, any other state the pattern view
        if (passwordStorage.getLockType() == 1) {
            passcodeView.setVisibility(View.VISIBLE);
            passcodeStatusView.setVisibility(View.VISIBLE);
            patternView.setVisibility(View.GONE);

            // The saved value is split on commas and the piece count becomes the pad's maximum
            // length, so a stored 1,2,3,4 gives four pieces and a limit of 4.
            String savedPassword = passwordStorage.getSavedPassword().load(getContext());
            String[] savedPasswords = savedPassword.split(",");
            int numberOfPassCodeLock = savedPasswords.length;
            passcodeView.setMaxLength(numberOfPassCodeLock);
        } else {
            passcodeView.setVisibility(View.GONE);
            passcodeStatusView.setVisibility(View.INVISIBLE);
            patternView.setVisibility(View.VISIBLE);
        }
        ViewGroup adLayout = findViewById(R.id.ll_banner_main);
        // The banner loads only when the layout has the container and ads are enabled in
        // AppConfig.
        if (adLayout != null && AppConfig.showAds) {
            AdManager.loadBanner(adLayout, AdManager.smallBanner);
        }
    }

    @Override
    protected void onStart() {
        Logger.log("");
        super.onStart();
    }

    @Override
    protected void onStop() {
        Logger.log("");
        super.onStop();
    }

    private void setupListeners() {
        // The pad and the pattern grid both report to this activity, so whichever one is visible
        // ends up in checkPassword.
        passcodeView.setPasswordListener(this);
        patternView.setOnPasswordListener(this);
        passcodeView.setOnClickCancelListener(new PasscodeView.OnClickCancelListener() {
            @Override
            public void onClickCancel() {
                passcodeStatusView.setText(getString(R.string.enter_passcode));
            }
        });
    }

    @Override
    public void onPasswordEntered(String password) {
        checkPassword(password);
    }

    private void checkPassword(String password) {
        passcodeStatusView.setText(getString(R.string.enter_passcode));
        // TextUtils.equals compares by content and accepts nulls. Inputs are cleared in both
        // branches so the next attempt starts empty.
        if (TextUtils.equals(password, passwordStorage.getSavedPassword().load(getContext()))) {
            forgotPasswordView.setVisibility(View.GONE);
            passcodeView.clearInput();
            patternView.clearPattern();
            //unlock app
            Prefs.put(this, "KEY_APP_IS_UNLOCKED", true);
            Logger.log("unlock app done!");
            finish();
        } else {
            ToastUtils.show(this, getString(R.string.please_try_again));
            forgotPasswordView.setVisibility(View.VISIBLE);
            passcodeView.clearInput();
            patternView.clearPattern();
        }
    }

    @Override
    public void onPatternProgress(int size) {

    }

    @Override
    public void onPatternError() {
        passcodeStatusView.showError();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1024 matches the request code used when opening ForgotPasswordActivity. That activity
        // returns RESULT_OK only after SetupPasswordActivity has reported success for the
        // replacement password.
        if (requestCode == 1024) {
            if (resultCode == RESULT_OK) {
                //Unlock App
                Prefs.put(this, "KEY_APP_IS_UNLOCKED", true);
                finish();
            } else {
                //Password was not reset, keep the app locked
                Prefs.put(this, "KEY_APP_IS_UNLOCKED", false);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Moving the whole task back leaves this activity on top of the stack, so returning to the
        // app shows the lock again instead of the content behind it.
        moveTaskToBack(true);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_forgot_password) {
            //Navigation to ForgotPasswordActivity
            Prefs.put(this, "KEY_APP_IS_UNLOCKED", true);

            // The result is handled in onActivityResult under request code 1024.
            Intent forgotPassIntent = new Intent(this, ForgotPasswordActivity.class);
            startActivityForResult(forgotPassIntent, 1024);
        }
    }
}
