/*
 * Declares what a cloud controller offers: login, handling an auth result, logout with a
 * completion callback, finishing a pending login and permission results, with providers picked by
 * the four name constants.
 */
package com.obralix.filemanager.controller;

import android.content.Intent;

/**
 * Available actions for all cloud controllers.
 */
public interface CloudActions {

    String GOOGLE_DRIVE = "GOOGLE_DRIVE";
    String DROPBOX = "DROPBOX";
    String ONE_DRIVE = "ONE_DRIVE";
    String BOX = "BOX";

    void login(String cloudName);

    void handleAuthResult(String cloudType, Intent data);

    void logout(String cloudType, CloudController.ActionCallback callback);

    void finishPendingLogin();

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
