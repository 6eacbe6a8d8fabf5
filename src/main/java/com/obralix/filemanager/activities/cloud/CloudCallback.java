package com.obralix.filemanager.activities.cloud;

import com.obralix.filemanager.models.UserAccount;

/**
 * Result of a cloud sign-in.
 */
public interface CloudCallback {
    void onLoginSuccess(UserAccount account);

    void onLoginFailed();
}
