/*
 * Maps AppData to the APP_DATA table for greenDAO. createTable defines the schema, bindValues
 * writes an entity into a prepared statement in column order, and readKey and readEntity read a
 * cursor row back from a given column offset. Property ordinals 0 and 1 must match bind indexes 1
 * and 2 and cursor offsets offset and offset + 1. The key is taken from the entity, never from the
 * SQLite row id.
 */
package com.obralix.filemanager.models.appdata;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "APP_DATA" (written by hand in greenDAO's generated form). The package name is
 * the key, so insertOrReplace replaces the row of that package.
 */
public class AppDataDao extends AbstractDao<AppData, String> {

    public static final String TABLENAME = "APP_DATA";

    /**
     * Properties of entity AppData. Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Packagename = new Property(0, String.class, "packagename", true, "PACKAGENAME");
        public final static Property Data = new Property(1, String.class, "data", false, "DATA");
    }

    public AppDataDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS "APP_DATA" (...),
        // so running it against an existing table raises no error.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"APP_DATA\" (" +
                "\"PACKAGENAME\" TEXT PRIMARY KEY NOT NULL ," +
                "\"DATA\" TEXT);");
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, AppData entity) {
        // Null fields skip their bind, so clearing first makes them NULL; without it a reused
        // statement would keep the previous entity's value.
        stmt.clearBindings();
        String packagename = entity.getPackagename();
        if (packagename != null) {
            stmt.bindString(1, packagename);
        }
        String data = entity.getData();
        if (data != null) {
            stmt.bindString(2, data);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, AppData entity) {
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset) ? null : cursor.getString(offset);
    }

    @Override
    public AppData readEntity(Cursor cursor, int offset) {
        AppData entity = new AppData();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, AppData entity, int offset) {
        // Reading from offset lets this work when the row's columns do not start at 0: package
        // name sits at offset, data at offset + 1.
        entity.setPackagename(cursor.isNull(offset) ? null : cursor.getString(offset));
        entity.setData(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
    }

    @Override
    protected final String updateKeyAfterInsert(AppData entity, long rowId) {
        // The text key is already on the entity, so the SQLite row id is ignored.
        return entity.getPackagename();
    }

    @Override
    public String getKey(AppData entity) {
        return entity != null ? entity.getPackagename() : null;
    }

    @Override
    public boolean hasKey(AppData entity) {
        // An entity with no package name counts as having no key.
        return entity.getPackagename() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
