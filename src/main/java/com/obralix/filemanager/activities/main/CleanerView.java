/*
 * Contract, on top of BaseView, for a screen that receives HomeDataLoader.HomeCountUpdate values
 * and a CleanerObject result, and can hide its cleaner.
 */
package com.obralix.filemanager.activities.main;

import com.obralix.filemanager.activities.base.BaseView;
import com.obralix.filemanager.activities.main.home.HomeDataLoader;
import com.obralix.filemanager.models.api.CleanerObject;

public interface CleanerView extends BaseView {
    void updateCounts(HomeDataLoader.HomeCountUpdate countUpdate);

    void showCleanerResult(CleanerObject cleanerObject);

    void hideCleaner();
}
