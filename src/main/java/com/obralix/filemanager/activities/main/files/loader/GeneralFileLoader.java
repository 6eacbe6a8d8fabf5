/*
 * Lists the directory named by the loader's cache key. loadData reads and filters it, sorts it by
 * the user's sort type and direction, keeps the whole result in allFiles and returns only the
 * first page. loadNextPage then serves further slices of that same list. Loading is synchronous
 * and uncached, so each loadData rereads the disk and resets paging.
 */
package com.obralix.filemanager.activities.main.files.loader;

import android.content.Context;
import android.os.Environment;

import com.obralix.filemanager.activities.base.browser.BaseFileLoader;
import com.obralix.filemanager.activities.base.browser.LoaderListener;
import com.obralix.filemanager.activities.base.browser.PagedDataSource;
import com.obralix.filemanager.controller.file.FileDeleter;
import com.obralix.filemanager.models.actionfile.FileInfo;
import com.obralix.filemanager.util.AppSettings;
import com.obralix.filemanager.util.FileUtils;
import com.obralix.filemanager.util.ViewUtils;
import com.obralix.filemanagerpro.v2.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists one folder (the cache key is its path), sorted by the sort setting, hidden files per
 * setting, PAGE_SIZE entries per page.
 */
public class GeneralFileLoader extends BaseFileLoader implements PagedDataSource {
    static final int PAGE_SIZE = 100;

    private List<FileInfo> allFiles = new ArrayList<>();
    /**
     * The pages handed out so far, in order; each new page is appended here.
     */
    private List<FileInfo> shownFiles = new ArrayList<>();

    public static FileInfo createInternalInfo(Context context) {
        return createInfo(Environment.getExternalStorageDirectory().getAbsolutePath(), context.getString(R.string.txt_internal_storage));
    }

    public static FileInfo createSdCardInfo(Context context) {
        return createInfo(FileUtils.getSdCardPath(context), context.getString(R.string.txt_sdcard));
    }

    public static FileInfo createDownloadsInfo() {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        return createInfo(downloads.getAbsolutePath(), downloads.getName());
    }

    public static FileInfo createPathInfo(Context context, String path) {
        return createInfo(path, new File(path).getName());
    }

    private static FileInfo createInfo(String path, String name) {
        FileInfo info = new FileInfo(path, name);
        info.isDirectory = true;
        info.setType("folder");
        return info;
    }

    public GeneralFileLoader(Context context, LoaderListener listener) {
        this(context, listener, "folder");
    }

    protected GeneralFileLoader(Context context, LoaderListener listener, String type) {
        new LoaderBuilder(context, type)
                .setListener(listener)
                .setUseCache(false)
                .setAsyncLoad(false)
                .applyTo(this);
    }

    @Override
    protected List<FileInfo> loadData() {
        allFiles = new ArrayList<>();
        // listFiles gives null when the path is not a readable directory, and the listing is then
        // empty.
        File[] files = new File(getCacheKey()).listFiles();
        boolean showHidden = AppSettings.isShowHiddenFiles(context);
        if (files != null) {
            for (File file : files) {
                // A name starting with a dot counts as hidden and is skipped unless the setting is
                // on.
                if (!showHidden && file.getName().startsWith(".")) continue;
                allFiles.add(FileDeleter.buildFileInfo(file, context));
            }
        }
        FileUtils.sortFiles(ViewUtils.getSortType(context), context, allFiles, ViewUtils.isAscending(context));
        pageIndex = 0;
        // The first page is copied out of the sorted list. Example: 250 entries give entries 0 to
        // 99 with hasMore true, and 40 entries give all 40 with hasMore false.
        shownFiles = new ArrayList<>(allFiles.subList(0, Math.min(PAGE_SIZE, allFiles.size())));
        hasMore = allFiles.size() > PAGE_SIZE;
        return shownFiles;
    }

    /**
     * The next PAGE_SIZE entries; they are also appended to the shown list.
     */
    @Override
    public List<FileInfo> loadNextPage() {
        // Both bounds are clamped to the list size, so an index past the end gives an empty page
        // and hasMore false. Example: with 250 entries and pageIndex 2, the page is entries 200 to
        // 249 and hasMore becomes false.
        int from = Math.min(pageIndex * PAGE_SIZE, allFiles.size());
        int to = Math.min(from + PAGE_SIZE, allFiles.size());
        List<FileInfo> page = new ArrayList<>(allFiles.subList(from, to));
        shownFiles.addAll(page);
        hasMore = to < allFiles.size();
        return page;
    }
}
