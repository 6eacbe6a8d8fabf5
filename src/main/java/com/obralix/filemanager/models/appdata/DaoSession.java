/*
 * Builds one DAO per table from the master's shared config map and registers each by entity class,
 * so session-wide calls can find the DAO for an AppData or a FileBookMark. The identity scope type
 * chosen in DaoMaster.newSession is applied to each copied config.
 */
package com.obralix.filemanager.models.appdata;

import com.obralix.filemanager.models.bookmark.FileBookMark;
import com.obralix.filemanager.models.bookmark.FileBookMarkDao;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

import java.util.Map;

/**
 * Session giving the DAOs of the schema (written by hand in greenDAO's generated form).
 */
public class DaoSession extends AbstractDaoSession {

    private final AppDataDao appDataDao;
    private final FileBookMarkDao fileBookMarkDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning gives this session its own identity scope; setting it up on the shared config
        // would mix cached entities across sessions.
        DaoConfig appDataDaoConfig = daoConfigMap.get(AppDataDao.class).clone();
        appDataDaoConfig.initIdentityScope(type);

        DaoConfig fileBookMarkDaoConfig = daoConfigMap.get(FileBookMarkDao.class).clone();
        fileBookMarkDaoConfig.initIdentityScope(type);

        appDataDao = new AppDataDao(appDataDaoConfig, this);
        fileBookMarkDao = new FileBookMarkDao(fileBookMarkDaoConfig, this);

        // Maps each entity class to its DAO; an unregistered class cannot go through the session's
        // generic insert, load or delete.
        registerDao(AppData.class, appDataDao);
        registerDao(FileBookMark.class, fileBookMarkDao);
    }

    public AppDataDao getAppDataDao() {
        return appDataDao;
    }

    public FileBookMarkDao getFileBookMarkDao() {
        return fileBookMarkDao;
    }
}
