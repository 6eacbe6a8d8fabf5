/*
 * A MainView that also takes a refresh request through onRefresh.
 */
package com.obralix.filemanager.activities.main;

public interface MainScreenView extends MainView {
    void onRefresh();
}
