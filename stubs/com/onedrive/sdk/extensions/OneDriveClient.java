// Stands in for the OneDrive SDK's OneDriveClient and its Builder (not served): a drive kept in
// the local OneDrive folder of the signed-in local account. Item ids are paths under that
// folder, "root" is the folder itself; requests run and answer on the calling thread.
package com.onedrive.sdk.extensions;

import android.app.Activity;

import com.onedrive.sdk.authentication.MSAAuthenticator;
import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.core.IClientConfig;

import java.io.File;
import java.util.Calendar;

public class OneDriveClient implements IOneDriveClient {
    private final IClientConfig config;
    private final File root;

    OneDriveClient(IClientConfig config, File root) {
        this.config = config;
        this.root = root;
    }

    @Override
    public DriveRequestBuilder getDrive() {
        return new DriveRequestBuilder(this);
    }

    @Override
    public MSAAuthenticator getAuthenticator() {
        return config.getAuthenticator();
    }

    File file(String id) {
        return "root".equals(id) ? root : new File(root, id);
    }

    Item item(File file) {
        Item item = new Item();
        item.id = file.equals(root) ? "root" : file.getPath().substring(root.getPath().length() + 1);
        item.name = file.getName();
        item.lastModifiedDateTime = Calendar.getInstance();
        item.lastModifiedDateTime.setTimeInMillis(file.lastModified());
        if (file.isDirectory()) {
            item.folder = new Folder();
        } else {
            item.getRawObject().addProperty("@content.downloadUrl", file.toURI().toString());
        }
        return item;
    }

    public static class Builder {
        private IClientConfig config;

        public Builder fromConfig(IClientConfig config) {
            this.config = config;
            return this;
        }

        public void loginAndBuildClient(Activity activity, ICallback<IOneDriveClient> callback) {
            File root;
            try {
                root = config.getAuthenticator().login(activity);
            } catch (ClientException e) {
                callback.failure(e);
                return;
            }
            callback.success(new OneDriveClient(config, root));
        }
    }
}
