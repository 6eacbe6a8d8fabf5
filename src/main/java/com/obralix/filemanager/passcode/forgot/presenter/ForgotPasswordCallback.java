/*
 * Lets a screen react once the entered recovery code has matched.
 */
package com.obralix.filemanager.passcode.forgot.presenter;

public interface ForgotPasswordCallback {
    void onResetVerified();
}
