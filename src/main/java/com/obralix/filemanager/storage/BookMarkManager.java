/*
 * Stores favorite paths in greenDAO tables of the "book_mark_db" database, keeps per-package app
 * data in the same session, and keeps recycle-bin records in a PaperCache keyed by each item's
 * current path. If opening the database throws, the error is printed and the DAO and session stay
 * null. After that, addBookMark, saveAppData and getAppData catch the failure, and the other
 * database methods throw. Path lookups load every bookmark and compare paths ignoring case.
 */
package com.obralix.filemanager.storage;

import android.content.Context;

import com.utils.ToastUtils;
import com.obralix.filemanager.cache.PaperCache;
import com.obralix.filemanager.models.actionfile.FileInfo;
import com.obralix.filemanager.models.appdata.AppData;
import com.obralix.filemanager.models.appdata.AppDataDao;
import com.obralix.filemanager.models.appdata.DaoMaster;
import com.obralix.filemanager.models.appdata.DaoSession;
import com.obralix.filemanager.models.bookmark.FileBookMark;
import com.obralix.filemanager.models.bookmark.FileBookMarkDao;
import com.obralix.filemanager.viewer.audioandvideo.LocaleContextWrapper;
import com.obralix.filemanagerpro.v2.R;

import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.query.Query;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BookMarkManager {
	private static String dbName = "book_mark_db";
	private Database database;
	private DaoSession session;
	private Context context;
	private FileBookMarkDao bookMarkDao;
	private PaperCache<FileInfo> recycleRecords = new PaperCache<>("RECYCLE_BIN");

	public BookMarkManager(Context context) {
		this.context = context;
		try {
			DatabaseHelper helper = new DatabaseHelper(this.context, dbName);
			database = helper.getWritableDb();
			DaoMaster master = new DaoMaster(database);
			session = master.newSession();
			bookMarkDao = session.getFileBookMarkDao();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing when the database never opened.
	 */
	public void close() {
		if (database != null) database.close();
	}

	private FileBookMark createBookMark(FileInfo fileInfo) {
		FileBookMark bookMark = new FileBookMark();
		bookMark.setName(fileInfo.getName());
		bookMark.setPathFile(fileInfo.getPath());
		return bookMark;
	}

	/**
	 * Inserts without checking for an existing entry for the path. Any failure is printed and no
	 * toast shows. The toast uses a locale-wrapped context.
	 */
	public void addBookMark(FileInfo fileInfo) {
		try {
			FileBookMark bookMark = createBookMark(fileInfo);
			bookMarkDao.insert(bookMark);
			ToastUtils.showToastRes(LocaleContextWrapper.wrap(context), R.string.msg_save_favorites);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Scans every bookmark, ignoring case, so "/Sdcard/a" matches "/sdcard/a".
	 */
	public boolean isBookMarked(String path) {
		List<FileBookMark> bookMarkList = getFavoriteQuery().list();
		for (int i = 0; i < bookMarkList.size(); i++) {
			FileBookMark bookMark = bookMarkList.get(i);
			if (bookMark.getPathFile().equalsIgnoreCase(path)) return true;
		}
		return false;
	}

	/**
	 * Writes name and path to the row keyed by idFileMark and sets its creation time to now.
	 */
	public void updateBookMark(FileInfo fileInfo) {
		FileBookMark bookMark = new FileBookMark();
		bookMark.setName(fileInfo.getName());
		bookMark.setId(fileInfo.idFileMark);
		bookMark.setPathFile(fileInfo.getPath());
		bookMark.setTimeMillisecondsCreate(System.currentTimeMillis());
		bookMarkDao.update(bookMark);
	}

	/**
	 * Uses the stored id unless it is -1, then looks the id up by path; a path with no bookmark
	 * adds -1 to the keys that are deleted.
	 */
	public void removeBookMarks(List<FileInfo> listItem) {
		List<Long> keys = new ArrayList<>();
		for (FileInfo fileInfo : listItem) {
			if (fileInfo.idFileMark != -1) keys.add(fileInfo.idFileMark);
			else keys.add(getBookMarkId(fileInfo.getPath()));
		}
		bookMarkDao.deleteByKeyInTx(keys);
	}

	/**
	 * Ordered by the Type column, ascending.
	 */
	public Query<FileBookMark> getFavoriteQuery() {
		return bookMarkDao.queryBuilder().orderAsc(FileBookMarkDao.Properties.Type).build();
	}

	/**
	 * Counts only bookmarks whose file still exists; for example, five rows with two missing files
	 * return 3.
	 */
	public int countExistingBookMarks() {
		List<FileBookMark> bookMarkList = bookMarkDao.queryBuilder().orderAsc(FileBookMarkDao.Properties.Type).build().list();
		int count = 0;
		for (int i = 0; i < bookMarkList.size(); i++) {
			File file = new File(bookMarkList.get(i).getPathFile());
			if (file.exists()) count++;
		}
		return count;
	}

	/**
	 * Returns -1 when nothing matches; case is ignored, as in isBookMarked.
	 */
	public long getBookMarkId(String path) {
		List<FileBookMark> bookMarkList = getFavoriteQuery().list();
		for (int i = 0; i < bookMarkList.size(); i++) {
			FileBookMark bookMark = bookMarkList.get(i);
			if (path.equalsIgnoreCase(bookMark.getPathFile())) return bookMark.getId();
		}
		return -1;
	}


	/**
	 * Returns the row id from insertOrReplace; any failure, including a session that never opened,
	 * gives -1.
	 */
	public long saveAppData(String packageName, String data) {
		try {
			return session.getAppDataDao().insertOrReplace(AppData.from(packageName, data));
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Recycle-bin records (original path, delete time) of the given items: an item still on disk
	 * keeps or sets its record, an item gone from disk loses it.
	 */
	public void addRecycleRecords(List<FileInfo> listItem) {
		for (FileInfo fileInfo : listItem) {
			// Each record is stored as a one-item list under the item's current path; an existing
			// item with a null pathOrigin keeps its old record.
			if (!new File(fileInfo.getPath()).exists()) recycleRecords.remove(fileInfo.getPath());
			else if (fileInfo.pathOrigin != null) recycleRecords.save(fileInfo.getPath(), new ArrayList<>(Collections.singletonList(fileInfo)));
		}
	}

	/**
	 * The recycle-bin record of the item at path, or null.
	 */
	public FileInfo getRecycleRecord(String path) {
		List<FileInfo> records = recycleRecords.load(path);
		return records.isEmpty() ? null : records.get(0);
	}

	public AppData getAppData(String packageName) {
		try {
			// unique() gives the single matching row or null, and any exception also gives null.
			return session.getAppDataDao().queryBuilder().where(AppDataDao.Properties.Packagename.eq(packageName)).unique();
		} catch (Exception e) {
			return null;
		}

	}
}
