/*
 * Maps FileBookMark to the FILE_BOOK_MARK table for greenDAO. createTable defines five columns
 * with _id as an autoincrement key. bindValues writes an entity in that column order, readEntity
 * reads it back from a cursor offset, and after an insert updateKeyAfterInsert copies the new row
 * id into the entity. Property ordinals 0 to 4 must stay in step with bind indexes 1 to 5 and with
 * the cursor offsets.
 */
package com.obralix.filemanager.models.bookmark;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.obralix.filemanager.models.appdata.DaoSession;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "FILE_BOOK_MARK" (written by hand in greenDAO's generated form).
 */
public class FileBookMarkDao extends AbstractDao<FileBookMark, Long> {

    public static final String TABLENAME = "FILE_BOOK_MARK";

    /**
     * Properties of entity FileBookMark. Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property PathFile = new Property(2, String.class, "pathFile", false, "PATH_FILE");
        public final static Property TimeMillisecondsCreate = new Property(3, long.class, "timeMillisecondsCreate", false, "TIME_MILLISECONDS_CREATE");
        public final static Property Type = new Property(4, int.class, "type", false, "TYPE");
    }

    public FileBookMarkDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS, so running it on
        // an existing table raises no error.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"FILE_BOOK_MARK\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," +
                "\"NAME\" TEXT," +
                "\"PATH_FILE\" TEXT," +
                "\"TIME_MILLISECONDS_CREATE\" INTEGER NOT NULL ," +
                "\"TYPE\" INTEGER NOT NULL );");
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, FileBookMark entity) {
        // Nullable fields skip their bind, so clearing first makes them NULL rather than keeping
        // the last entity's values.
        stmt.clearBindings();
        Long id = entity.getId();
        // A null id leaves _id unbound (NULL), so on insert SQLite picks the next autoincrement
        // value.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }
        String pathFile = entity.getPathFile();
        if (pathFile != null) {
            stmt.bindString(3, pathFile);
        }
        // Time and type are primitives and are always bound, which matches their NOT NULL columns;
        // an unset field is written as 0.
        stmt.bindLong(4, entity.getTimeMillisecondsCreate());
        stmt.bindLong(5, entity.getType());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, FileBookMark entity) {
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset) ? null : cursor.getLong(offset);
    }

    @Override
    public FileBookMark readEntity(Cursor cursor, int offset) {
        FileBookMark entity = new FileBookMark();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, FileBookMark entity, int offset) {
        // Only id, name and path can be null. Time and type are read directly because their NOT
        // NULL columns always hold a value.
        entity.setId(cursor.isNull(offset) ? null : cursor.getLong(offset));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setPathFile(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setTimeMillisecondsCreate(cursor.getLong(offset + 3));
        entity.setType(cursor.getInt(offset + 4));
    }

    @Override
    protected final Long updateKeyAfterInsert(FileBookMark entity, long rowId) {
        // Writes the generated row id back: a new bookmark inserted as row 7 then returns 7 from
        // getId().
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(FileBookMark entity) {
        return entity != null ? entity.getId() : null;
    }

    @Override
    public boolean hasKey(FileBookMark entity) {
        // A bookmark not yet inserted has a null id and so reports no key.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
