/*
 * Runs the recovery-code reset. sendVerifyCode makes a random six-digit code, keeps it in memory
 * and mails it to the stored recovery address. requestReset then compares the user's entry against
 * it. sendVerifyCode must run first, and each call replaces the code sent before.
 */
package com.obralix.filemanager.passcode.forgot.presenter;

import android.content.Context;

import com.obralix.filemanagerpro.v2.R;
import com.utility.Prefs;
import com.utils.ToastUtils;

import java.security.SecureRandom;
import java.util.Locale;

import recovery.mail.RecoveryMailer;

/**
 * Sends a one-time code to the recovery e-mail; entering that code verifies the reset.
 */
public class ForgotPasswordPresenter {
    private final Context context;
    private ForgotPasswordCallback callback;
    private String sentCode;

    public ForgotPasswordPresenter(Context context) {
        this.context = context;
    }

    public void setCallback(ForgotPasswordCallback callback) {
        this.callback = callback;
    }

    public void sendVerifyCode() {
        String email = Prefs.getString(context, "EMAIL_RESTORE", "");
        // nextInt(1000000) gives 0 to 999999 and %06d zero-pads it to six digits, so 4271 becomes
        // 004271.
        sentCode = String.format(Locale.US, "%06d", new SecureRandom().nextInt(1000000));
        RecoveryMailer.send(email, context.getString(R.string.app_name), sentCode);
        ToastUtils.show(context, context.getString(R.string.msg_verify_code_sent));
    }

    public void requestReset(String code) {
        // Until a code is sent, sentCode is null and every entry fails; spaces around the entry
        // are trimmed before comparing.
        if (sentCode != null && sentCode.equals(code.trim())) {
            if (callback != null) {
                callback.onResetVerified();
            }
        } else {
            ToastUtils.show(context, context.getString(R.string.msg_verify_code_incorrect));
        }
    }

    public void release() {
        // Dropping the callback keeps a later verified code from reaching a screen that has gone.
        callback = null;
    }
}
