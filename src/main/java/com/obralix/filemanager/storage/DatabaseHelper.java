package com.obralix.filemanager.storage;

import android.content.Context;

import com.obralix.filemanager.models.appdata.DaoMaster;

/**
 * Opens the bookmark database. It creates the tables and never drops them.
 */
public class DatabaseHelper extends DaoMaster.OpenHelper {

    public DatabaseHelper(Context context, String name) {
        super(context, name);
    }
}
