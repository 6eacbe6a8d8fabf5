/*
 * Runs one pass over MediaStore's external files table in an AsyncTask. The pass counts existing
 * files per category, collects rows modified within the recent window into day groups, and adds
 * counts for downloads, favorites, trash, recent files and all rows. onPostExecute swaps in the
 * Result's lists and then sends each count to the listener, so the getters already hold the new
 * data when updateCounts runs. loadCounts cancels any earlier task before starting.
 */
package com.obralix.filemanager.activities.main.home;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.format.DateUtils;

import com.obralix.filemanager.activities.main.CleanerView;
import com.obralix.filemanager.controller.file.FileDeleter;
import com.obralix.filemanager.filemanager.BaseApplication;
import com.obralix.filemanager.models.actionfile.FileInfo;
import com.obralix.filemanager.util.FileOpener;
import com.obralix.filemanager.util.FileUtils;
import com.obralix.filemanagerpro.v2.R;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Counts for the home screen's category tiles and the recent files grouped by day. One
 * MediaStore scan off the main thread; the results reach the listener on the main thread, one
 * HomeCountUpdate per tile, then "file_recent" (groups ready) and "folder" (folder list ready).
 */
public class HomeDataLoader {
    // Same window as the recent-files browser
    private static final long RECENT_MILLIS = 30 * DateUtils.DAY_IN_MILLIS;

    private final Context context;
    /**
     * May be null; the counts are then dropped, but the lists are still stored.
     */
    private CleanerView countListener;
    private AsyncTask<Void, Void, Result> task;
    private List<FileInfo> recentFileInfos = new ArrayList<>();
    private List<String> groupKeys = new ArrayList<>();
    private HashMap<String, List<FileInfo>> groupMap = new HashMap<>();
    private List<FileInfo> folderList = new ArrayList<>();

    public HomeDataLoader(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setCountListener(CleanerView countListener) {
        this.countListener = countListener;
    }

    /**
     * A load still running is dropped for the new one.
     */
    @SuppressLint("StaticFieldLeak")
    public void loadCounts() {
        // A cancelled AsyncTask does not run onPostExecute, so an older scan cannot overwrite
        // newer results.
        cancel();
        task = new AsyncTask<Void, Void, Result>() {
            @Override
            protected Result doInBackground(Void... voids) {
                return scan();
            }

            @Override
            protected void onPostExecute(Result result) {
                recentFileInfos = result.recent;
                groupKeys = result.groupKeys;
                groupMap = result.groupMap;
                folderList = result.folders;
                // Updates arrive in the order scan adds them: image, audio, video, document, app,
                // file_download, compress, favorite, recycler_bin, file_recent, folder.
                for (HomeCountUpdate update : result.updates) {
                    if (countListener != null) countListener.updateCounts(update);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void cancel() {
        if (task != null) {
            task.cancel(true);
            task = null;
        }
    }

    private Result scan() {
        Result result = new Result();
        int image = 0, audio = 0, video = 0, document = 0, app = 0, compress = 0;
        // A file counts as recent if modified at or after now minus the window, with modifyTime
        // compared in epoch milliseconds. Worked: 30 × 86,400,000 = 2,592,000,000 ms, computed as
        // a long.
        long recentSince = System.currentTimeMillis() - RECENT_MILLIS;
        try (Cursor cursor = context.getContentResolver().query(MediaStore.Files.getContentUri("external"),
                new String[]{MediaStore.Files.FileColumns.DATA}, FileOpener.getExclusionClause(context), null,
                MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC")) {
            while (cursor != null && cursor.moveToNext()) {
                File file = new File(cursor.getString(0));
                // Rows whose file is gone are left out of every count and list.
                if (!file.exists()) continue;
                FileInfo info = FileDeleter.buildFileInfo(file, context);
                // Every existing row, file or directory, is added here before the directory check,
                // so the "folder" count equals the number of existing rows.
                result.folders.add(info);
                if (info.isDirectory) continue;
                String path = info.getPath();
                // The checks run in this order and stop at the first match, so each file counts in
                // at most one tile. A file matching none counts in no tile but can still be
                // recent.
                if (FileUtils.isImageFile(path)) image++;
                else if (FileUtils.isAudioFile(path)) audio++;
                else if (FileUtils.isVideoFile(path)) video++;
                else if (FileUtils.isDocumentFile(info.getName())) document++;
                else if (FileUtils.isApkFile(info.getName())) app++;
                else if (FileUtils.isArchive(path)) compress++;
                if (info.modifyTime >= recentSince) {
                    addRecent(result, info);
                }
            }
        } catch (Exception e) {
        }
        // A failed query or row ends the scan early, and the counts gathered up to then are still
        // reported. file_download counts the direct entries of the Downloads folder, subfolders
        // and hidden files included, or 0 when the folder cannot be listed.
        File[] downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles();
        result.add("image", image);
        result.add("audio", audio);
        result.add("video", video);
        result.add("document", document);
        result.add("app", app);
        result.add("file_download", downloads == null ? 0 : downloads.length);
        result.add("compress", compress);
        result.add("favorite", BaseApplication.getInstance().getManager().countExistingBookMarks());
        result.add("recycler_bin", FileDeleter.listTrash().size());
        result.add("file_recent", result.recent.size());
        result.add("folder", result.folders.size());
        return result;
    }

    // Newest first, so groups come in order: today, yesterday, then each earlier day
    private void addRecent(Result result, FileInfo info) {
        String key;
        // Today is checked first. For yesterday, adding one day moves a time from the previous
        // calendar day into today, so that test matches exactly that day.
        if (DateUtils.isToday(info.modifyTime)) {
            key = context.getString(R.string.txt_today);
        } else if (DateUtils.isToday(info.modifyTime + DateUtils.DAY_IN_MILLIS)) {
            key = context.getString(R.string.txt_yesterday);
        } else {
            // Older files are keyed by their medium-format local date, so all files from one day
            // share a key.
            key = DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(info.modifyTime));
        }
        List<FileInfo> group = result.groupMap.get(key);
        // A key is recorded only for the first file of its day, so groupKeys holds each day once,
        // in first-seen order.
        if (group == null) {
            group = new ArrayList<>();
            result.groupMap.put(key, group);
            result.groupKeys.add(key);
        }
        group.add(info);
        result.recent.add(info);
    }

    public List<FileInfo> getRecentFileInfos() {
        return recentFileInfos;
    }

    public List<String> getGroupKeys() {
        return groupKeys;
    }

    public HashMap<String, List<FileInfo>> getGroupMap() {
        return groupMap;
    }

    public List<FileInfo> getFolderList() {
        return folderList;
    }

    public static class HomeCountUpdate {
        public String type;
        public int count;

        HomeCountUpdate(String type, int count) {
            this.type = type;
            this.count = count;
        }
    }

    private static class Result {
        final List<HomeCountUpdate> updates = new ArrayList<>();
        final List<FileInfo> recent = new ArrayList<>();
        final List<String> groupKeys = new ArrayList<>();
        final HashMap<String, List<FileInfo>> groupMap = new HashMap<>();
        final List<FileInfo> folders = new ArrayList<>();

        void add(String type, int count) {
            updates.add(new HomeCountUpdate(type, count));
        }
    }
}
