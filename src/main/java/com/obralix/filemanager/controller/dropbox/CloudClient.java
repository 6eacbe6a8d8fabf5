package com.obralix.filemanager.controller.dropbox;

import android.content.Context;

import com.dropbox.core.DbxHost;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.DbxClientV2;
import com.obralix.localdropbox.LocalHttpRequestor;

/**
 * Holds the one Dropbox client the app shares. The system property "dropbox.host" points it at a
 * local server (host:port, plain HTTP; the SDK's hosts take no port, the requestor adds it);
 * without it the SDK's default Dropbox hosts are used.
 */
public class CloudClient {
    private static DbxClientV2 client;

    public static void init(Context context, String accessToken) {
        DbxRequestConfig.Builder config = DbxRequestConfig.newBuilder("filemanager");
        String host = System.getProperty("dropbox.host");
        if (host == null) {
            client = new DbxClientV2(config.build(), accessToken);
        } else {
            String name = host.replaceFirst(":.*", "");
            client = new DbxClientV2(config.withHttpRequestor(new LocalHttpRequestor(host)).build(), accessToken,
                    new DbxHost(name, name, name, name));
        }
    }

    public static DbxClientV2 getClient() {
        return client;
    }

    public static void setClient(DbxClientV2 dbxClient) {
        client = dbxClient;
    }
}
