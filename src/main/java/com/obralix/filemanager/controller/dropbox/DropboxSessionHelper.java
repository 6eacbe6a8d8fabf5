package com.obralix.filemanager.controller.dropbox;

import android.content.Context;

import com.dropbox.core.v2.DbxClientV2;

/**
 * Second holder of the signed-in Dropbox session: the context and the client DropboxManager built.
 */
public class DropboxSessionHelper {
    private static Context context;
    private static DbxClientV2 client;

    public static void init(Context ctx, DbxClientV2 dbxClient) {
        context = ctx;
        client = dbxClient;
    }
}
