/*
 * Callback that receives one string message when an operation finishes.
 */
package com.obralix.filemanager.controller;

public interface ResultCallback {
    void onResult(String message);
}
