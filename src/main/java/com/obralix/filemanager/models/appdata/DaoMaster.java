/*
 * Ties the APP_DATA and FILE_BOOK_MARK DAOs into one schema at version 1. The constructor
 * registers both DAO classes, newSession hands their configs to a DaoSession, and the nested
 * OpenHelper creates both tables when the database is first made. A DAO left out of
 * registerDaoClass would be absent from daoConfigMap, so DaoSession could not build it.
 */
package com.obralix.filemanager.models.appdata;

import android.content.Context;

import com.obralix.filemanager.models.bookmark.FileBookMarkDao;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

/**
 * Master of the schema holding APP_DATA and FILE_BOOK_MARK (written by hand in greenDAO's
 * generated form).
 */
public class DaoMaster extends AbstractDaoMaster {
    /**
     * Passed both to the master and to OpenHelper, which compares it with the version stored in
     * the database.
     */
    public static final int SCHEMA_VERSION = 1;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(Database db, boolean ifNotExists) {
        AppDataDao.createTable(db, ifNotExists);
        FileBookMarkDao.createTable(db, ifNotExists);
    }

    public DaoMaster(Database db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(AppDataDao.class);
        registerDaoClass(FileBookMarkDao.class);
    }

    public DaoSession newSession() {
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }

    /**
     * Calls {@link #createAllTables(Database, boolean)} in {@link #onCreate(Database)}.
     */
    public static abstract class OpenHelper extends DatabaseOpenHelper {
        public OpenHelper(Context context, String name) {
            super(context, name, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            // false, because on a new database neither table can exist yet, so plain CREATE TABLE
            // is used.
            createAllTables(db, false);
        }
    }
}
