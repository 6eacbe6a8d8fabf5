package com.obralix.filemanager.controller.onedrive;

import android.content.Context;

import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.ClientException;
import com.utils.Logger;

/**
 * OneDrive callback whose failure is logged; callers override success, and failure when they
 * have more to do.
 */
public abstract class DefaultCallback<T> implements ICallback<T> {
    protected Context context;

    public DefaultCallback(Context context) {
        this.context = context;
    }

    @Override
    public void failure(ClientException error) {
        Logger.error(error);
    }
}
