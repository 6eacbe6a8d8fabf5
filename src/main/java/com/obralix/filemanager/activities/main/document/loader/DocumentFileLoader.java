/*
 * Queries the MediaStore files table for paths whose extension matches a selection, keeps only
 * those still present as regular files, and builds a FileInfo for each. Subclasses replace
 * getSelection or getSortOrder. loadData ANDs the selection with the app-wide exclusion clause,
 * runs the query with those two hooks and checks each row on disk. Loads run asynchronously and
 * are cached.
 */
package com.obralix.filemanager.activities.main.document.loader;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.obralix.filemanager.activities.base.browser.BaseFileLoader;
import com.obralix.filemanager.activities.base.browser.LoaderListener;
import com.obralix.filemanager.controller.file.FileDeleter;
import com.obralix.filemanager.models.actionfile.FileInfo;
import com.obralix.filemanager.util.FileOpener;
import com.obralix.filemanagerpro.v2.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Documents from MediaStore, newest first. The other MediaStore file categories (compress, large,
 * recent) differ only in their condition and order.
 */
public class DocumentFileLoader extends BaseFileLoader {
    /**
     * Each is matched against the end of the _data path, so ".pdf" inside a folder name does not
     * count.
     */
    private static final String[] EXTENSIONS = {"txt", "doc", "docx", "html", "htm", "pdf", "xls", "xlsx", "ppt", "pptx"};

    public static FileInfo createRootInfo(Context context) {
        FileInfo rootInfo = new FileInfo();
        rootInfo.setPath("root");
        rootInfo.setName(context.getString(R.string.txt_documents));
        rootInfo.setType("document");
        return rootInfo;
    }

    public DocumentFileLoader(Context context, LoaderListener listener) {
        this(context, listener, "document");
    }

    protected DocumentFileLoader(Context context, LoaderListener listener, String type) {
        new LoaderBuilder(context, type)
                .setListener(listener)
                .setUseCache(true)
                .setAsyncLoad(true)
                .applyTo(this);
    }

    /**
     * "(_data LIKE '%.a' OR _data LIKE '%.b' ...)" for the given extensions.
     */
    protected static String extensionClause(String... extensions) {
        StringBuilder sb = new StringBuilder("(");
        for (String extension : extensions) {
            // Before the first term the builder holds only the opening parenthesis, so a length
            // above 1 means a term is already there. Example: ("pdf", "txt") gives "(_data LIKE
            // '%.pdf' OR _data LIKE '%.txt')".
            if (sb.length() > 1) sb.append(" OR ");
            sb.append(MediaStore.Files.FileColumns.DATA).append(" LIKE '%.").append(extension).append("'");
        }
        return sb.append(")").toString();
    }

    protected String getSelection() {
        return extensionClause(EXTENSIONS);
    }

    protected String getSortOrder() {
        return MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC";
    }

    @Override
    protected List<FileInfo> loadData() {
        List<FileInfo> fileInfoList = new ArrayList<>();
        // The extension clause is parenthesised, so its ORs stay grouped and the exclusion applies
        // to every match.
        String selection = getSelection() + " AND " + FileOpener.getExclusionClause(context);
        try (Cursor cursor = context.getContentResolver().query(MediaStore.Files.getContentUri("external"),
                new String[]{MediaStore.Files.FileColumns.DATA}, selection, null, getSortOrder())) {
            while (cursor != null && cursor.moveToNext()) {
                File file = new File(cursor.getString(0));
                // MediaStore rows can outlive their files, so only files still on disk are listed.
                if (file.isFile()) {
                    fileInfoList.add(FileDeleter.buildFileInfo(file, context));
                }
            }
        } catch (Exception e) {
        }
        // On a query or file error the loop stops, and the files collected up to then are
        // returned.
        return fileInfoList;
    }
}
