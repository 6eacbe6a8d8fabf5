// Stands in for the OneDrive SDK's Item (not served): a file or folder (folder facet set) of the
// local OneDrive folder; the raw object carries a file's @content.downloadUrl.
package com.onedrive.sdk.extensions;

import com.google.gson.JsonObject;

import java.util.Calendar;

public class Item {
    public String id;
    public String name;
    public Calendar lastModifiedDateTime;
    public Folder folder;
    public ItemReference parentReference;
    private final JsonObject rawObject = new JsonObject();

    public JsonObject getRawObject() {
        return rawObject;
    }
}
