// Stands in for the Box Android Content SDK's BoxFolder (not served): a folder of the local Box folder.
package com.box.androidsdk.content.models;

public class BoxFolder extends BoxItem {
    public static final String TYPE = "folder";

    public BoxFolder(String id, String name) {
        super(id, name);
    }

    @Override
    public String getType() {
        return TYPE;
    }
}
