/*
 * Recovers access when the password is forgotten. One button asks ForgotPasswordPresenter to send
 * a verification code, and another passes the typed code to it for checking. The presenter answers
 * through onResetVerified, which opens SetupPasswordActivity in replace mode with request code
 * 1025. When that returns RESULT_OK, this activity returns RESULT_OK to its caller and closes. The
 * presenter is released in onDestroy.
 */
package com.obralix.filemanager.passcode.forgot;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.utils.Logger;
import com.utility.Prefs;
import com.obralix.filemanager.activities.base.BaseActivity;
import com.obralix.filemanager.passcode.forgot.presenter.ForgotPasswordCallback;
import com.obralix.filemanager.passcode.forgot.presenter.ForgotPasswordPresenter;
import com.obralix.filemanager.passcode.setup.SetupPasswordActivity;
import com.obralix.filemanager.util.DialogUtils;
import com.obralix.filemanagerpro.v2.R;

public class ForgotPasswordActivity extends BaseActivity implements
        View.OnClickListener, ForgotPasswordCallback {

    private EditText codeInput;
    private ForgotPasswordPresenter presenter;
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_pass);

        context = this;
        // The callback is set before initViews attaches the click listeners, so no request can
        // reach the presenter without a receiver for its answer.
        presenter = new ForgotPasswordPresenter(context);
        presenter.setCallback(this);

        initViews();
    }

    private void initViews() {
        codeInput = findViewById(R.id.edt_code_to_reset_pass);

        LinearLayout sendVerifyCodeView = findViewById(R.id.view_send_verify_code);
        LinearLayout clickResetView = findViewById(R.id.view_click_reset);

        clickResetView.setOnClickListener(this);
        sendVerifyCodeView.setOnClickListener(this);
    }

    @Override
    public void onResetVerified() {
        Prefs.put(this, "KEY_APP_IS_UNLOCKED", true);
        Intent settingPasswordIntent = new Intent(this, SetupPasswordActivity.class);
        settingPasswordIntent.setAction("action_replace_password");
        startActivityForResult(settingPasswordIntent, 1025);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.view_click_reset:
                // The typed code is passed as is, even when empty, and the presenter judges it.
                String verificationCode = codeInput.getText().toString();
                presenter.requestReset(verificationCode);
                break;
            case R.id.view_send_verify_code:
                String email = Prefs.getString(this, "EMAIL_RESTORE", "");
                // Without a stored recovery email no code can be sent, so a dialog asks for one
                // instead of calling the presenter.
                if (email.isEmpty()) {
                    DialogUtils.showEmailRequired(this);
                } else {
                    presenter.sendVerifyCode();
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1025) {
            if (resultCode == RESULT_OK) {
                // Passing RESULT_OK up lets the caller treat the lock as opened. Any other result
                // leaves this screen open for another try.
                setResult(RESULT_OK);
                finish();
            }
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

    @Override
    protected void onDestroy() {
        presenter.release();
        super.onDestroy();
    }
}
