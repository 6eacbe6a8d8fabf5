/*
 * Copies, moves, deletes, zips and extracts local files, reads and writes text files, and runs the
 * recycle bin. The operations share one cancelled flag and one optional ProgressListener: byte
 * copies go through pipe, which reports percent and stops once cancel() is called, and copy, move
 * and zip then remove what they had partly written. Paths that StorageHelper reports as locked are
 * written through openOutput, makeDirs and deleteEntry, which use the document tree instead of
 * java.io. The recycle bin moves items into time-named slot folders with moveFile and records
 * their origin for listTrash and restoreFiles.
 */
package com.obralix.filemanager.controller.file;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.support.v4.provider.DocumentFile;

import com.obralix.filemanager.cache.CacheHolder;
import com.obralix.filemanager.controller.storage.StorageHelper;
import com.obralix.filemanager.controller.storage.StorageUriHelper;
import com.obralix.filemanager.filemanager.BaseApplication;
import com.obralix.filemanager.models.actionfile.FileCopyMove;
import com.obralix.filemanager.models.actionfile.FileInfo;
import com.obralix.filemanager.services.ActionWithFileService;
import com.obralix.filemanager.util.FileResult;
import com.obralix.filemanager.util.FileUtils;
import com.obralix.filemanager.util.TaskInfo;
import com.obralix.filemanagerpro.v2.R;
import com.utils.Logger;
import com.utils.ToastUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Local file engine (copy, move, delete, zip, extract, text read/write, SD-card access through the
 * picked document tree) and the recycle bin (move in, restore, list). SD-card paths are written
 * through the document tree when StorageHelper.isPathLocked.
 */
public class FileDeleter {
    /**
     * The leading dot gives the bin a "/." path, so isExcludedPath keeps scanners out of it.
     */
    public static final String RECYCLE_BIN = ".recyclebin_toh_2";

    public interface ProgressListener {
        void updateProgress(int percent);
    }

    private Context context;
    private ProgressListener progressListener;
    /**
     * volatile so a cancel() from another thread is seen by the copy, zip and extract loops;
     * nothing resets it once set.
     */
    private volatile boolean cancelled = false;

    public FileDeleter() {
    }

    public FileDeleter(Context context) {
        this.context = context;
    }

    public void setProgressListener(ProgressListener listener) {
        this.progressListener = listener;
    }

    public void cancel() {
        cancelled = true;
    }

    //region engine

    public FileResult copyFile(Context context, File src, String toDir) {
        // An existing name gets a numbered variant from uniqueTarget, so a copy does not overwrite
        // anything.
        File target = uniqueTarget(new File(toDir, src.getName()));
        try {
            copyEntry(context, src, target);
        } catch (IOException e) {
            Logger.error(e);
            return new FileResult(false, context.getString(R.string.message_copy_failed) + " " + src.getName());
        }
        // A cancelled copy leaves a partial target, which is removed so only complete copies
        // remain.
        if (cancelled) {
            deleteEntry(context, target);
            return new FileResult(false, context.getString(R.string.message_copy_failed) + " " + src.getName());
        }
        return new FileResult(true, context.getString(R.string.txt_copy_success) + " " + target.getName());
    }

    public FileResult moveFile(Context context, File src, String toDir) {
        File target = uniqueTarget(new File(toDir, src.getName()));
        // The destination folder is created first because renameTo needs an existing parent.
        new File(toDir).mkdirs();
        // A plain rename is tried only when neither side is a locked path; it also fails across
        // file systems, and then the item is copied and the source deleted.
        if (!StorageHelper.isPathLocked(context, src.getPath()) && !StorageHelper.isPathLocked(context, toDir)
                && src.renameTo(target)) {
            return new FileResult(true, context.getString(R.string.message_move_success) + " " + target.getName());
        }
        try {
            copyEntry(context, src, target);
        } catch (IOException e) {
            Logger.error(e);
            return new FileResult(false, context.getString(R.string.message_move_failed) + " " + src.getName());
        }
        if (cancelled) {
            deleteEntry(context, target);
            return new FileResult(false, context.getString(R.string.message_move_failed) + " " + src.getName());
        }
        // The source is deleted only after a complete, uncancelled copy, so a failed move leaves
        // the original in place.
        deleteEntry(context, src);
        return new FileResult(true, context.getString(R.string.message_move_success) + " " + target.getName());
    }

    public FileResult copyFolder(Context context, String srcPath, String toDir, String fileType) {
        return copyFile(context, new File(srcPath), toDir);
    }

    public FileResult moveFolder(Context context, String srcPath, String toDir, String fileType) {
        return moveFile(context, new File(srcPath), toDir);
    }

    public FileResult deleteFile(Context context, File file) {
        // Fails without touching anything when cancelled or when the file is already gone.
        boolean success = !cancelled && file.exists() && deleteEntry(context, file);
        return new FileResult(success, context.getString(success ? R.string.message_delete_success_one_item
                : R.string.message_delete_failed));
    }

    public FileResult zipFiles(Context context, List<String> paths, String zipPath) {
        File zipFile = new File(zipPath);
        // The archive is opened through openOutput so it can also be written on a locked path.
        try (ZipOutputStream out = new ZipOutputStream(openOutput(context, zipFile))) {
            for (String path : paths) {
                File file = new File(path);
                // Each path goes in under its own name, folders as name/child entries, so the
                // archive holds relative names only.
                zipEntry(out, file, file.getName());
                // Cancel is checked between top-level items; pipe also stops inside a file.
                if (cancelled) break;
            }
        } catch (IOException e) {
            Logger.error(e);
            // A failed or cancelled archive is deleted rather than left half-written.
            deleteEntry(context, zipFile);
            return new FileResult(false, String.valueOf(e.getMessage()));
        }
        if (cancelled) {
            deleteEntry(context, zipFile);
            return new FileResult(false, zipFile.getName());
        }
        return new FileResult(true, context.getString(R.string.lbl_compress) + " " + zipFile.getName());
    }

    public FileResult extractFile(Context context, String archivePath, String targetDir) {
        File target = new File(targetDir);
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(archivePath))) {
            makeDirs(context, target);
            ZipEntry entry;
            // Cancel stops before the next entry; entries already written stay in place.
            while ((entry = in.getNextEntry()) != null && !cancelled) {
                File out = new File(target, entry.getName());
                // entries may not leave the target folder
                if (!out.getCanonicalPath().startsWith(target.getCanonicalPath())) continue;
                if (entry.isDirectory()) {
                    makeDirs(context, out);
                } else {
                    makeDirs(context, out.getParentFile());
                    try (OutputStream os = openOutput(context, out)) {
                        // ZipEntry.getSize is -1 when the size is unknown; max(1, ...) keeps
                        // pipe's division defined and the percent then reads 100.
                        pipe(in, os, 0, Math.max(1, entry.getSize()));
                    }
                }
            }
        } catch (IOException e) {
            Logger.error(e);
            return new FileResult(false, context.getString(R.string.message_extract_failed));
        }
        return new FileResult(true, context.getString(R.string.btn_extract_file) + " " + target.getName());
    }

    public static long calculateSize(String path) {
        return getFolderSize(path);
    }

    public static FileInfo buildFileInfo(File file, Context context) {
        FileInfo info = new FileInfo(file.getAbsolutePath(), file.getName());
        info.isDirectory = file.isDirectory();
        info.sizeFile = file.isDirectory() ? 0 : file.length();
        info.modifyTime = file.lastModified();
        return info;
    }

    /**
     * Appends " (n)" before the extension with the lowest free n, e.g. "photo.jpg" becomes "photo
     * (1).jpg", then "photo (2).jpg"; folders and names whose only dot is the first character,
     * such as ".nomedia", keep the whole name as base, giving ".nomedia (1)".
     */
    private File uniqueTarget(File target) {
        if (!target.exists()) return target;
        String name = target.getName();
        int dot = target.isDirectory() ? -1 : name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        File candidate = target;
        for (int i = 1; candidate.exists(); i++) {
            candidate = new File(target.getParentFile(), base + " (" + i + ")" + ext);
        }
        return candidate;
    }

    /**
     * Recurses depth-first, creating each folder before its children; a folder whose listFiles is
     * null is copied empty, and a cancel ends the walk before the next child.
     */
    private void copyEntry(Context context, File src, File target) throws IOException {
        if (!src.isDirectory()) {
            copyStream(context, src, target);
            return;
        }
        makeDirs(context, target);
        File[] children = src.listFiles();
        if (children == null) return;
        for (File child : children) {
            if (cancelled) return;
            copyEntry(context, child, new File(target, child.getName()));
        }
    }

    private void copyStream(Context context, File src, File target) throws IOException {
        try (InputStream in = new FileInputStream(src); OutputStream out = openOutput(context, target)) {
            // total is at least 1 so an empty file does not divide by zero in pipe.
            pipe(in, out, 0, Math.max(1, src.length()));
        }
        // Keeps the source's modification time on the copy.
        target.setLastModified(src.lastModified());
    }

    /**
     * Copies in 64 KiB blocks and reports percent = done * 100 / total capped at 100, only when it
     * changes, e.g. 32768 of 65536 bytes gives 50. It stops on end of stream or on cancel without
     * throwing, so callers check cancelled afterwards.
     */
    private void pipe(InputStream in, OutputStream out, long done, long total) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        int read;
        int lastPercent = -1;
        while (!cancelled && (read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
            done += read;
            int percent = (int) Math.min(100, done * 100 / total);
            if (progressListener != null && percent != lastPercent) {
                lastPercent = percent;
                progressListener.updateProgress(percent);
            }
        }
    }

    private void zipEntry(ZipOutputStream out, File file, String name) throws IOException {
        if (file.isDirectory()) {
            // Folder entries end in "/" as zip directory entries do, and an empty folder still
            // gets its entry.
            out.putNextEntry(new ZipEntry(name + "/"));
            out.closeEntry();
            File[] children = file.listFiles();
            if (children == null) return;
            for (File child : children) {
                zipEntry(out, child, name + "/" + child.getName());
            }
        } else {
            out.putNextEntry(new ZipEntry(name));
            try (InputStream in = new FileInputStream(file)) {
                pipe(in, out, 0, Math.max(1, file.length()));
            }
            out.closeEntry();
        }
    }

    private static OutputStream openOutput(Context context, File target) throws IOException {
        if (StorageHelper.isPathLocked(context, target.getPath())) {
            DocumentFile doc = StorageHelper.getDocumentFile(context, target.getPath(), false);
            // No document for a locked path means no access, reported as an IOException that the
            // calling operation turns into a failed result.
            if (doc == null) throw new IOException("No access: " + target);
            return context.getContentResolver().openOutputStream(doc.getUri());
        }
        return new FileOutputStream(target);
    }

    private static void makeDirs(Context context, File dir) throws IOException {
        // An existing folder is accepted as is; otherwise creation must succeed or an IOException
        // ends the operation.
        if (dir.isDirectory()) return;
        if (StorageHelper.isPathLocked(context, dir.getPath())) {
            if (StorageHelper.getDocumentFile(context, dir.getPath(), true) == null)
                throw new IOException("No access: " + dir);
        } else if (!dir.mkdirs()) {
            throw new IOException("Can not create " + dir);
        }
    }

    private static boolean deleteEntry(Context context, File file) {
        // A null context skips the document tree and takes the plain java.io path.
        if (context != null && StorageHelper.isPathLocked(context, file.getPath())) {
            DocumentFile doc = StorageHelper.getDocumentFile(context, file.getPath(), file.isDirectory());
            return doc != null && doc.delete();
        }
        delete(file);
        // Success is judged by the file being gone, since delete reports nothing.
        return !file.exists();
    }

    //endregion

    //region file helpers

    public static void delete(File file) {
        // Children are deleted first because File.delete fails on a non-empty folder; listFiles is
        // null for plain files, which ends the recursion.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    public static long getFolderSize(String path) {
        return FileUtils.getFolderSize(new File(path));
    }

    public static boolean hasSdCardPermission(Context context) {
        return StorageHelper.isPermissionGranted(context);
    }

    public static boolean hasSdCardAccess(Context context) {
        return StorageHelper.isPermissionGranted(context);
    }

    public static boolean hasSdcardAccess(Context context) {
        return StorageHelper.isPermissionGranted(context);
    }

    public static boolean isValidRootUri(String treeUri) {
        return StorageUriHelper.isSdcardUri(treeUri);
    }

    /**
     * Files the new-file watcher reports: media, documents, archives and apps.
     */
    public static boolean isSupportedFile(File file) {
        String path = file.getPath();
        String name = file.getName();
        return FileUtils.isImage(path) || FileUtils.isAudio(path) || FileUtils.isVideoFile(path)
                || FileUtils.isDocumentFile(name) || FileUtils.isArchive(name) || FileUtils.isApkFile(name);
    }

    /**
     * Hidden folders, the recycle bin and app data folders.
     */
    public static boolean isExcludedPath(String path) {
        // Any path segment starting with a dot counts as hidden, e.g. "/sdcard/.thumbnails/a.jpg";
        // a null path is excluded too.
        return path == null || path.contains("/.") || path.contains("/Android/data") || path.contains("/Android/obb");
    }

    public static boolean isScannable(File dir) {
        return dir.canRead() && !isExcludedPath(dir.getPath());
    }

    //endregion

    //region text files

    public static FileResult writeFile(Context context, String path, String text) {
        try (OutputStream out = openOutput(context, new File(path))) {
            // Text is written as UTF-8, the same charset readFile uses.
            out.write(text.getBytes("UTF-8"));
            return new FileResult(true, context.getString(R.string.message_save_file_success));
        } catch (IOException e) {
            Logger.error(e);
            return new FileResult(false, context.getString(R.string.message_save_to_file_failed));
        }
    }

    /**
     * Count 0: text, editable; 2: text, read-only (no write access); 3: failed, label is the error.
     * A file not written yet is empty text, writable where its folder is.
     */
    public static TaskInfo readFile(Context context, String path) {
        File file = new File(path);
        StringBuilder sb = new StringBuilder();
        if (file.exists()) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Lines are rejoined with '\n' and the final line break is dropped, so
                    // "a\r\nb\n" reads back as "a\nb".
                    if (sb.length() > 0) sb.append('\n');
                    sb.append(line);
                }
            } catch (IOException e) {
                return TaskInfo.create("", 3, String.valueOf(e.getMessage()));
            }
        }
        // On a locked path write access is the SD-card grant; otherwise it is the file's own flag,
        // or its folder's when the file does not exist yet.
        boolean writable = StorageHelper.isPathLocked(context, path) ? StorageHelper.isPermissionGranted(context)
                : (file.exists() ? file : file.getParentFile()).canWrite();
        return TaskInfo.create(sb.toString(), writable ? 0 : 2, file.getName());
    }

    //endregion

    //region recycle bin

    public static File getRecycleBin() {
        return new File(FileUtils.getInternalStoragePath(), RECYCLE_BIN);
    }

    /**
     * Moves the items into the recycle bin, each under a folder named by its delete time, and
     * records where it came from.
     */
    public void deleteFiles(List<FileInfo> files) {
        List<FileInfo> trashed = new ArrayList<>();
        // All items of one call share this timestamp and so the same slot folder.
        long now = System.currentTimeMillis();
        for (FileInfo info : files) {
            File src = new File(info.getPath());
            String slot = new File(getRecycleBin(), String.valueOf(now)).getPath();
            FileResult result = moveFile(context, src, slot);
            // Only items that actually moved get a record; the toast reports failure only when
            // none moved.
            if (result.isSuccess()) {
                FileInfo item = buildFileInfo(new File(slot, src.getName()), context);
                item.pathOrigin = src.getAbsolutePath();
                item.deleteTime = now;
                trashed.add(item);
            }
        }
        // listTrash later finds these records by the item's path inside the bin.
        BaseApplication.getInstance().getManager().addRecycleRecords(trashed);
        ToastUtils.showToast(context, context.getString(trashed.isEmpty() ? R.string.message_delete_failed
                : R.string.message_moved_to_recycle_bin));
        // Cached listings are dropped and REFRESH_DATA_FRAGMENT is broadcast so screens reload
        // without the removed items.
        CacheHolder.releaseAll();
        context.sendBroadcast(new Intent("REFRESH_DATA_FRAGMENT"));
    }

    /**
     * Items in the bin followed by the bin folder itself, for emptying it.
     */
    public List<FileInfo> getTrashedFiles() {
        List<FileInfo> files = new ArrayList<>(listTrash());
        // With the bin folder last, deleting in list order empties the items before the folder
        // itself.
        files.add(buildFileInfo(getRecycleBin(), context));
        return files;
    }

    /**
     * Items in the bin with their original path and delete time, newest first.
     */
    public static List<FileInfo> listTrash() {
        List<FileInfo> files = new ArrayList<>();
        File[] slots = getRecycleBin().listFiles();
        if (slots == null) return files;
        // Slot names are millisecond timestamps, so while they have the same number of digits,
        // comparing b with a as strings puts the newest slot first, e.g. "1700000000500" before
        // "1700000000100".
        java.util.Arrays.sort(slots, (a, b) -> b.getName().compareTo(a.getName()));
        for (File slot : slots) {
            File[] items = slot.listFiles();
            if (items == null) continue;
            for (File item : items) {
                // A null context is enough here because buildFileInfo reads only the File.
                FileInfo info = buildFileInfo(item, null);
                info.setType("recycler_bin");
                FileInfo record = BaseApplication.getInstance().getManager().getRecycleRecord(item.getAbsolutePath());
                // Items without a record keep pathOrigin and deleteTime as buildFileInfo left
                // them.
                if (record != null) {
                    info.pathOrigin = record.pathOrigin;
                    info.deleteTime = record.deleteTime;
                }
                files.add(info);
            }
        }
        return files;
    }

    /**
     * Restores the items to the folders they were deleted from (the recycle bin "Restore").
     */
    public void restoreFiles(List<FileInfo> files) {
        FileCopyMove restore = new FileCopyMove();
        restore.fileType = "recycler_bin";
        restore.isMoveFiles = true;
        restore.isRestoring = true;
        restore.from = context.getString(R.string.lbl_recycle_bin);
        restore.listFiles = new ArrayList<>(files);
        restore.listPathTarget = new ArrayList<>();
        for (FileInfo info : files) {
            // Each item goes back to the folder that held it, e.g. origin "/sdcard/Docs/a.txt"
            // restores into "/sdcard/Docs".
            restore.listPathTarget.add(new File(info.pathOrigin).getParent());
        }
        // to is the first target, or empty when no items were passed; the per-item targets are in
        // listPathTarget.
        restore.to = restore.listPathTarget.isEmpty() ? "" : restore.listPathTarget.get(0);
        Intent intent = new Intent(context, ActionWithFileService.class);
        intent.putExtra("FILE_COPY", restore);
        // The move itself runs in ActionWithFileService, started as a foreground service with the
        // job in the FILE_COPY extra.
        ContextCompat.startForegroundService(context, intent);
    }

    //endregion
}
