/*
 * Reuses ImageFileLoader unchanged, pointed at MediaStore's external video collection and tagged
 * with the type "video". createRootInfo builds the entry that stands for the whole list.
 */
package com.obralix.filemanager.activities.main.video.loader;

import android.content.Context;
import android.provider.MediaStore;

import com.obralix.filemanager.activities.base.browser.LoaderListener;
import com.obralix.filemanager.activities.main.image.loader.ImageFileLoader;
import com.obralix.filemanager.models.actionfile.FileInfo;
import com.obralix.filemanagerpro.v2.R;

/**
 * Videos from MediaStore, grouped by folder.
 */
public class VideoFileLoader extends ImageFileLoader {

    /**
     * Unlike the large and recent loaders, this root builder takes a Context for its name string.
     */
    public static FileInfo createRootInfo(Context context) {
        FileInfo rootInfo = new FileInfo();
        rootInfo.setPath("root");
        rootInfo.setName(context.getString(R.string.txt_videos));
        rootInfo.setType("video");
        return rootInfo;
    }

    public VideoFileLoader(Context context, LoaderListener listener) {
        super(context, listener, "video", MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
    }
}
