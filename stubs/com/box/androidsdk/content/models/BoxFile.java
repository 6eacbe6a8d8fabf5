// Stands in for the Box Android Content SDK's BoxFile (not served): a file of the local Box folder.
package com.box.androidsdk.content.models;

public class BoxFile extends BoxItem {
    public static final String TYPE = "file";

    public BoxFile(String id, String name) {
        super(id, name);
    }

    @Override
    public String getType() {
        return TYPE;
    }
}
