// Stands in for the OneDrive SDK's IOneDriveClient (not served): the signed-in drive.
package com.onedrive.sdk.extensions;

import com.onedrive.sdk.authentication.MSAAuthenticator;

public interface IOneDriveClient {
    DriveRequestBuilder getDrive();

    MSAAuthenticator getAuthenticator();
}
