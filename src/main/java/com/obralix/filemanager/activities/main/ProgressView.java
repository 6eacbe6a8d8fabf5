/*
 * Requires implementers to supply showEmptyView, which MainView inherits.
 */
package com.obralix.filemanager.activities.main;

public interface ProgressView {
    void showEmptyView();
}
