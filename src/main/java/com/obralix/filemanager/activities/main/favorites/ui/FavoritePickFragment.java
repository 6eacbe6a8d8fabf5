package com.obralix.filemanager.activities.main.favorites.ui;

import android.os.Bundle;

import com.obralix.filemanager.activities.base.browser.FileBrowserFragment;
import com.obralix.filemanager.activities.main.favorite.loader.FavoritePickLoader;
import com.obralix.filemanager.models.actionfile.FileInfo;

/**
 * Browses storage to pick files and folders for the favorites ("Add to favorites" in an item's
 * menu); after one is added it goes back to the favorites list.
 */
public class FavoritePickFragment extends FileBrowserFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        openLocation(FavoritePickLoader.create(getActivity()));
    }

    @Override
    public void onBookmark(FileInfo info) {
        super.onBookmark(info);
        getActivity().getSupportFragmentManager().popBackStack();
    }
}
