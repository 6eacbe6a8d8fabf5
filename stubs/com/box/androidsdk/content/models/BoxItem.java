// Stands in for the Box Android Content SDK's BoxItem (not served): a file or folder of the local
// Box folder, by id (its path under that folder, "0" for the root) and name; JSON for the cache.
package com.box.androidsdk.content.models;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BoxItem {
    private final String id;
    private final String name;

    BoxItem(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public abstract String getType();

    public String toJson() {
        try {
            return new JSONObject().put("type", getType()).put("id", id).put("name", name).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static BoxItem createBoxItemFromJson(String json) {
        try {
            JSONObject object = new JSONObject(json);
            String id = object.getString("id");
            String name = object.getString("name");
            return BoxFolder.TYPE.equals(object.getString("type")) ? new BoxFolder(id, name) : new BoxFile(id, name);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
