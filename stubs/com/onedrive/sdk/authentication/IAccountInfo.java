// Stands in for the OneDrive SDK's IAccountInfo (not served): the signed-in account, whose
// service root here is the local OneDrive folder.
package com.onedrive.sdk.authentication;

public interface IAccountInfo {
    String getServiceRoot();
}
