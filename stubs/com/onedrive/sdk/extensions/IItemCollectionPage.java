// Stands in for the OneDrive SDK's IItemCollectionPage (not served): a listing, in one page.
package com.onedrive.sdk.extensions;

import java.util.List;

public interface IItemCollectionPage {
    List<Item> getCurrentPage();
}
