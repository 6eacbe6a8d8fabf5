// Stands in for the Box Android Content SDK's BoxIteratorItems (not served): a folder's items.
package com.box.androidsdk.content.models;

import java.util.ArrayList;

public class BoxIteratorItems extends ArrayList<BoxItem> {
}
