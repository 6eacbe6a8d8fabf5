package com.obralix.filemanager.controller.dropbox;

import android.content.Context;

import com.dropbox.core.v2.DbxClientV2;

/**
 * Second holder of the signed-in Dropbox session. CloudClient holds the client the app uses, so
 * nothing is kept here.
 */
public class DropboxSessionHelper {

    public static void init(Context ctx, DbxClientV2 dbxClient) {
    }
}
