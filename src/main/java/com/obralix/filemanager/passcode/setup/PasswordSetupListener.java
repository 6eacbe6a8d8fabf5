package com.obralix.filemanager.passcode.setup;

// The current step of SetupPasswordActivity; returns true when it handled the back press itself
public interface PasswordSetupListener {
    boolean onBackPressed();
}
