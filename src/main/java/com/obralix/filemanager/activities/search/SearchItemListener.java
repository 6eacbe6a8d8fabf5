package com.obralix.filemanager.activities.search;

import android.view.View;

import com.obralix.filemanager.models.actionfile.FileInfo;

import java.util.List;

/**
 * Search result callbacks: the shown results changed, a result was tapped.
 */
interface SearchItemListener {
    void onItemsChanged(List<FileInfo> items);

    void onItemClick(View view, int position);
}
