/*
 * Implemented by loaders whose loadMore fetches further pages through loadNextPage.
 */
package com.obralix.filemanager.activities.base.browser;

import com.obralix.filemanager.models.actionfile.FileInfo;

import java.util.List;

public interface PagedDataSource {
    List<FileInfo> loadNextPage();
}
