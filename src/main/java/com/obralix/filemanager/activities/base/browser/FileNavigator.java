/*
 * Keeps a stack of visited locations and one BaseFileLoader, turning each navigation into a loader
 * setup and load, and turning the loader's callbacks into FileListView updates. navigateTo swaps
 * the loader only when the location's type changes, points it at the location's path and starts
 * loading. Results come back through the LoaderListener methods, which read the list for the top
 * of the history stack. goBack and reopenCurrent move within the stack without pushing, and
 * PathBarController reads the same stack to build its breadcrumbs.
 */
package com.obralix.filemanager.activities.base.browser;

import android.content.Context;

import com.utils.Logger;
import com.obralix.filemanager.activities.main.apps.loader.ApkFileLoader;
import com.obralix.filemanager.activities.main.audio.loader.AudioFileLoader;
import com.obralix.filemanager.activities.main.compress.loader.CompressFileLoader;
import com.obralix.filemanager.activities.main.document.loader.DocumentFileLoader;
import com.obralix.filemanager.activities.main.favorite.loader.FavoriteFileLoader;
import com.obralix.filemanager.activities.main.favorite.loader.FavoritePickLoader;
import com.obralix.filemanager.activities.main.image.loader.ImageFileLoader;
import com.obralix.filemanager.activities.main.files.loader.GeneralFileLoader;
import com.obralix.filemanager.activities.main.largefile.loader.LargeFileLoader;
import com.obralix.filemanager.activities.main.recent.loader.RecentFileLoader;
import com.obralix.filemanager.activities.main.video.loader.VideoFileLoader;
import com.obralix.filemanager.recyclebin.RecycleBinLoader;
import com.obralix.filemanager.models.actionfile.FileInfo;
import com.obralix.filemanager.util.FileUtils;
import com.obralix.filemanagerpro.v2.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class FileNavigator implements LoaderListener {
    private Context context;
    private FileListView view;

    private BaseFileLoader loader;
    private Stack<FileInfo> history;

    public FileNavigator(Context context, FileListView view) {
        history = new Stack<>();
        this.context = context;
        this.view = view;
    }

    public void navigateTo(FileInfo info, boolean addToHistory) {
        // The loader, together with its state and the list it holds, is kept across locations of
        // the same type, while a new type gets a fresh loader. Types not listed, including folder,
        // fall to GeneralFileLoader.
        if (loader == null || !loader.getType().equals(info.getType())) {
            switch (info.getType()) {
                case "image":           loader = new ImageFileLoader(context, this);            break;
                case "audio":           loader = new AudioFileLoader(context, this);            break;
                case "video":           loader = new VideoFileLoader(context, this);            break;
                case "file_large":      loader = new LargeFileLoader(context, this);            break;
                case "app":             loader = new ApkFileLoader(context, this);              break;
                case "document":        loader = new DocumentFileLoader(context, this);         break;
                case "file_recent":     loader = new RecentFileLoader(context, this);           break;
                case "favorite":        loader = new FavoriteFileLoader(context, this);         break;
                case "compress":        loader = new CompressFileLoader(context, this);         break;
                case "favorite_pick":   loader = new FavoritePickLoader(context, this);         break;
                case "recycler_bin":    loader = new RecycleBinLoader(context, this);           break;
                case "file":
                default:
                    loader = new GeneralFileLoader(context, this);
                    break;
            }
        }
        // Position data is only logged here; reopenCurrent clears it before navigating.
        if (info.getPositionData() != null) {
            Logger.log("FileInfo position revert : " + info.getPositionData());
        }
        // Pushing before loadFiles matters: a synchronous load fires onLoadFinished inside
        // loadFiles, and getFiles reads the path of the stack's top entry.
        if (addToHistory) {
            history.push(info);
        }
        // The path becomes the loader's cache key, so it selects the CacheHolder entry for this
        // load.
        loader.setCacheKey(info.getPath());

        String name = info.getName();
        // Storage roots get a fixed label instead of their folder name; the SD card check runs
        // only while a card is mounted.
        if (info.getType().equals("folder")) {
            if (FileUtils.getInternalStoragePath().equals(info.getPath())) {
                name = context.getString(R.string.txt_internal_storage);
            } else if (FileUtils.isSdCardMounted(context) && FileUtils.getSdCardPath(context).equals(info.getPath())) {
                name = context.getString(R.string.txt_sdcard);
            }
        }
        view.setTitle(name);

        loader.loadFiles();
    }

    void reopenCurrent() {
        if (history == null || history.isEmpty()) return;
        FileInfo info = history.lastElement();
        info.setPositionData(null);
        // Clears the saved position and reloads the top entry without pushing it a second time.
        navigateTo(info, false);
    }

    /**
     * Never pops the last entry: with one entry it returns false and changes nothing. With three
     * entries it pops to two, loads the new top and returns true; inside this branch the result is
     * always true.
     */
    public boolean goBack() {
        if (history.size() > 1) {
            history.pop();
            navigateTo(history.lastElement(), false);
            return history.size() > 0;
        } else {
            return false;
        }
    }

    @Override
    public void onLoadStarted() {
        view.showLoading();
    }

    @Override
    public void onLoadFinished() {
        // Both onLoadFinished and onDataChanged show the no-files message for a null or empty list
        // and otherwise refresh the view with it.
        List<FileInfo> files = getFiles();

        if (files == null || files.isEmpty()) {
            view.showMessage(context.getString(R.string.txt_no_files));
        } else {
            view.refreshFiles(files);
        }
    }

    @Override
    public void onDataChanged() {
        if (getFiles() == null || getFiles().isEmpty()) {
            view.showMessage(context.getString(R.string.txt_no_files));
        } else {
            view.refreshFiles(getFiles());
        }
    }

    /**
     * Carries a single extra page from loadMore to showFiles, with no empty-list check.
     */
    @Override
    public void onFilesLoaded(List<FileInfo> files) {
        view.showFiles(files);
    }

    public List<FileInfo> getFiles() {
        // Returns a new empty list, not null, before any navigation.
        if (loader == null || history == null || history.isEmpty())
            return new ArrayList<FileInfo>();

        return loader.getFiles(history.lastElement().getPath());
    }

    public String getCurrentType() {
        // NONE_DEFINE is returned while no loader has been created.
        return loader == null ? "NONE_DEFINE" : loader.getType();
    }

    public FileInfo getCurrentFile() {
        // The empty FileInfo returned for an empty stack is not added to history.
        return history == null || history.isEmpty() ? new FileInfo() : history.lastElement();
    }

    public Stack<FileInfo> getHistory() {
        // Returns the live stack, so changes made by callers affect navigation.
        return history == null ? new Stack<FileInfo>() : history;
    }

    public BaseFileLoader getLoader() {
        return loader;
    }
}
