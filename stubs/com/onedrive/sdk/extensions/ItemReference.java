// Stands in for the OneDrive SDK's ItemReference (not served): a parent folder by id.
package com.onedrive.sdk.extensions;

public class ItemReference {
    public String id;
}
