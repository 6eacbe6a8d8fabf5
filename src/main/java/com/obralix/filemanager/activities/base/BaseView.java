package com.obralix.filemanager.activities.base;

// Marker for the views that a BasePresenter drives
public interface BaseView {
}
