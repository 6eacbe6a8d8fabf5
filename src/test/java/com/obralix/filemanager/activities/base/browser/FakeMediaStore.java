/*
 * In-memory ContentProvider that answers MediaStore-style queries for tests. Tests insert rows
 * with add, and query filters the single files table by a media_type taken from the URI path
 * before applying the caller's projection, selection and order. insert, update, delete and getType
 * do nothing.
 */
package com.obralix.filemanager.activities.base.browser;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.io.File;

/**
 * MediaStore for tests: one SQLite table of files; the images, video and audio tables are its rows
 * of that media type. Queries run the loaders' own conditions.
 */
public class FakeMediaStore extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // A null path gives an in-memory database, so each provider instance starts with an empty
        // table.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT, _size INTEGER, date_modified INTEGER, media_type INTEGER, title TEXT)");
        return true;
    }

    /**
     * media_type: 0 none, 1 image, 2 audio, 3 video.
     */
    public void add(File file, int mediaType) {
        ContentValues values = new ContentValues();
        values.put("_data", file.getAbsolutePath());
        values.put("_size", file.length());
        // File times are in milliseconds while date_modified holds seconds, so 5500 becomes 5.
        values.put("date_modified", file.lastModified() / 1000);
        values.put("media_type", mediaType);
        db.insert("files", null, values);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("files");
        String path = uri.getPath();
        // appendWhere is combined with the caller's selection by AND; any other URI path returns
        // rows of every media type.
        if (path.contains("/images/")) builder.appendWhere("media_type=1");
        else if (path.contains("/audio/")) builder.appendWhere("media_type=2");
        else if (path.contains("/video/")) builder.appendWhere("media_type=3");
        // No grouping or having is applied, and args bind to the placeholders in the selection.
        return builder.query(db, projection, selection, args, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
