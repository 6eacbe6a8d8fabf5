/*
 * Static helpers shared by the file manager's screens. extensionOf feeds the image, audio, video,
 * document, apk and zip tests, and these decide icons, type labels, category sizes and which
 * viewer or app opens a file. Opening and sharing go through FileOpener's content Uris. The two
 * viewer launches first store the file list in FileListHolder under a type key and then start the
 * activity with only a "position" extra. The two static progress-dialog fields each hold at most
 * one dialog, because every show call dismisses the previous dialog of its kind first.
 */
package com.obralix.filemanager.util;

import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Typeface;
import android.provider.MediaStore;
import android.support.v4.provider.DocumentFile;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import com.bumptech.glide.Glide;
import com.obralix.filemanagerpro.v2.R;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.obralix.filemanager.cache.FileListHolder;
import com.obralix.filemanager.models.actionfile.FileInfo;
import com.obralix.filemanager.viewer.audio.AudioPlayerActivity;
import com.obralix.filemanager.viewer.audioandvideo.YTPlayerActivity;
import com.obralix.filemanager.viewer.image.ImageViewerActivity;
import com.obralix.filemanager.viewer.texteditor.TextEditorActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Static file helpers.
 */
public final class FileUtils {

    /**
     * Binary gigabytes: 1073741824 bytes gives 1.0 and 536870912 gives 0.5, and the floating-point
     * division keeps the fraction.
     */
    public static double toGb(long bytes) {
        return bytes / (1024.0 * 1024.0 * 1024.0);
    }

    /**
     * Both this and getFreeSpace return 0 when the path does not name a partition, which
     * getUsedPercent turns into 0 percent.
     */
    public static long getTotalSpace(String path) {
        return new File(path).getTotalSpace();
    }

    public static long getFreeSpace(String path) {
        return new File(path).getFreeSpace();
    }

    /**
     * Used share in percent; 0 for an empty or missing volume.
     */
    public static double getUsedPercent(double total, double free) {
        // The guard avoids a division by zero. Example: total 64 and free 16 give (64 - 16) * 100
        // / 64 = 75.0.
        return total <= 0 ? 0 : (total - free) * 100 / total;
    }

    public static void setKeyboardVisible(Activity activity, boolean visible) {
        android.view.View focus = activity.getCurrentFocus();
        android.view.inputmethod.InputMethodManager imm = (android.view.inputmethod.InputMethodManager)
                activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Showing targets the focused view, while hiding needs that view's window token, so hiding
        // is skipped when nothing has focus.
        if (visible) {
            imm.showSoftInput(focus, 0);
        } else if (focus != null) {
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    /**
     * Null when the text is not JSON of that shape.
     */
    public static <T> T fromJson(String json, Class<T> type) {
        // Any parse failure, whether malformed text or a shape that does not fit type, is caught
        // and reported as null, so callers test the result instead of catching.
        try {
            return new com.google.gson.Gson().fromJson(json, type);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Holds the one loading dialog, so that hideLoading can reach it from anywhere.
     */
    private static android.app.ProgressDialog loadingDialog;

    public static void showLoading(Context context, boolean cancelable, String message) {
        // Dismissing an earlier dialog first keeps a single loading dialog on screen and the field
        // pointing at the one shown.
        hideLoading();
        loadingDialog = new android.app.ProgressDialog(context);
        loadingDialog.setMessage(message);
        loadingDialog.setCancelable(cancelable);
        loadingDialog.show();
    }

    public static void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        // The field is cleared even when the dialog had already been dismissed, so the Context the
        // dialog holds is not kept alive by this static field.
        loadingDialog = null;
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Cancel only closes the dialog; onPositive alone gets the positive click.
     */
    public static void showConfirmDialog(Activity activity, String message, String positiveText,
                                         android.content.DialogInterface.OnClickListener onPositive) {
        new android.support.v7.app.AlertDialog.Builder(activity)
                .setMessage(message)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(positiveText, onPositive)
                .show();
    }

    /**
     * Shares a cloud file's local copy.
     */
    public static void showFile(Context context, String path) {
        shareFile(context, path);
    }

    public static void openWith(File file, Activity activity) {
        openFileWithApp(file, activity, true);
    }

    /**
     * Whether the text editor holds unsaved edits.
     */
    public static void setEditMode(Context context, boolean editMode) {
        // Stored as a boolean preference under the key "KEY_EDIT_MODE".
        com.utility.Prefs.put(context, "KEY_EDIT_MODE", editMode);
    }

    /**
     * ISO-8601 / RFC 3339 time ("2019-01-01T10:00:00Z") in ms.
     */
    public static long parseDateTime(String text) {
        // The result is milliseconds since the Unix epoch, with any offset written in the text
        // applied.
        return com.google.api.client.util.DateTime.parseRfc3339(text).getValue();
    }

    /**
     * Kept apart from loadingDialog, so the two dialogs are shown and hidden on their own; this
     * one can never be cancelled by the user.
     */
    private static android.app.ProgressDialog progressDialog;

    public static boolean isNetworkAvailable(Context context) {
        return isNetworkConnected(context);
    }

    public static void showProgressDialog(Context context, String message) {
        hideProgressDialog();
        progressDialog = new android.app.ProgressDialog(context);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public static void hideProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    public static void showMessage(Context context, String message) {
        showToast(context, message);
    }

    /**
     * Folder of a cloud's local copies, made here: new editor files sit at its top level.
     */
    public static String getCloudRoot(Context context, String type) {
        // mkdirs runs on every call and its result is ignored, so an existing folder is simply
        // reused.
        File root = new File(getCachePath(context, type));
        root.mkdirs();
        return root.getAbsolutePath();
    }

    /**
     * Local copy of cloud file id: <cloud root>/<id>/<name>; its folder is made here.
     */
    public static String getCloudFilePath(Context context, String type, String id, String name) {
        // Example: type "x", id "42" and name "a.txt" give <cache dir>/x/42/a.txt, and the id
        // folder lets two files of the same name coexist.
        File dir = new File(getCloudRoot(context, type), id);
        dir.mkdirs();
        return new File(dir, name).getAbsolutePath();
    }

    public static boolean isNetworkConnected(Context context) {
        // getActiveNetworkInfo gives null when there is no network, which is reported as not
        // connected.
        android.net.ConnectivityManager manager = (android.net.ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Folders the new-file watcher leaves out: Android (the apps' private data and obb trees).
     */
    public static boolean isSkippedDirectory(File dir) {
        // Matches a folder named exactly "Android" at any depth, case-sensitively.
        return "Android".equals(dir.getName());
    }

    /**
     * Lowercase entries, since extensionOf lowercases the extension before lookup.
     */
    private static final List<String> DOCUMENT_EXTENSIONS = Arrays.asList(
            "txt", "doc", "docx", "html", "htm", "pdf", "xls", "xlsx", "ppt", "pptx");

    /**
     * Archives the app can extract (java.util.zip).
     */
    public static boolean isArchive(String path) {
        return "zip".equals(extensionOf(path));
    }

    public static boolean isImage(String path) {
        return isImageFile(path);
    }

    public static boolean isDocumentFile(String name) {
        return DOCUMENT_EXTENSIONS.contains(extensionOf(name));
    }

    public static boolean isApkFile(String name) {
        return "apk".equals(extensionOf(name));
    }

    /**
     * Files whose thumbnail comes from BitmapUtils.loadThumbnail (app icons).
     */
    public static boolean isThumbnailSupported(String name) {
        return isApkFile(name);
    }

    /**
     * True when the file at path belongs to the category type.
     */
    private static boolean isOfType(String type, String path) {
        // Any other type, such as the "folder" passed by getFolderSize(File), counts every file.
        switch (type) {
            case "image": return isImageFile(path);
            case "audio": return isAudioFile(path);
            case "video": return isVideoFile(path);
            case "document": return isDocumentFile(path);
            case "app": return isApkFile(path);
            case "compress": return isArchive(path);
            default: return true;
        }
    }

    public static String getInternalStoragePath() {
        // The primary shared storage, which is what the app treats as internal storage.
        return android.os.Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * Root of the removable SD card (the volume of the second app-specific external folder), or
     * null when there is none.
     */
    public static String getSdCardPath(Context context) {
        // Entry 0 is the primary storage, so the loop starts at 1; an entry is null while its
        // volume is unavailable.
        File[] dirs = context.getExternalFilesDirs(null);
        for (int i = 1; i < dirs.length; i++) {
            if (dirs[i] != null && dirs[i].getPath().contains("/Android/data")) {
                // Cuts the path at the app-specific part:
                // "/storage/sdcard1/Android/data/pkg/files" gives "/storage/sdcard1".
                return dirs[i].getPath().substring(0, dirs[i].getPath().indexOf("/Android/data"));
            }
        }
        return null;
    }

    public static boolean isSdCardMounted(Context context) {
        return getSdCardPath(context) != null;
    }

    public static boolean hasSdCard(Context context) {
        return isSdCardMounted(context);
    }

    public static boolean isSdCardPath(Context context, String path) {
        String root = getSdCardPath(context);
        // A plain prefix test against the card root found above.
        return root != null && path != null && path.startsWith(root);
    }

    /**
     * The folders in dir, by name, for the copy/move target picker; hidden ones per setting.
     */
    public static List<FileInfo> listFiles(Context context, String dir) {
        List<FileInfo> folders = new ArrayList<>();
        // A null dir, a missing folder or an unreadable one all leave files null, which yields an
        // empty list.
        File[] files = dir == null ? null : new File(dir).listFiles();
        if (files == null) return folders;
        boolean showHidden = AppSettings.isShowHiddenFiles(context);
        for (File file : files) {
            // Only folders are listed; a name starting with "." counts as hidden.
            if (file.isDirectory() && (showHidden || !file.getName().startsWith("."))) {
                FileInfo info = new FileInfo(file.getAbsolutePath(), file.getName());
                info.isDirectory = true;
                info.setType("folder");
                info.modifyTime = file.lastModified();
                folders.add(info);
            }
        }
        // Every entry is a folder, so only the name order takes effect.
        sortFiles("NAME", context, folders, true);
        return folders;
    }

    /**
     * Sorts in place by NAME, TYPE (extension), SIZE or DATE; folders always come first.
     */
    public static void sortFiles(String sortType, Context context, List<FileInfo> files, boolean ascending) {
        if (files == null) return;
        Comparator<FileInfo> comparator;
        // A null type and any unknown type both end in the NAME comparator.
        switch (sortType == null ? "NAME" : sortType.toUpperCase(Locale.US)) {
            case "TYPE":
                comparator = (a, b) -> extensionOf(a.getName()).compareTo(extensionOf(b.getName()));
                break;
            case "SIZE":
                // Folders count as size 0, so whatever sizeFile they carry never affects the
                // order.
                comparator = (a, b) -> Long.compare(a.isDirectory ? 0 : a.sizeFile, b.isDirectory ? 0 : b.sizeFile);
                break;
            case "DATE":
                comparator = (a, b) -> Long.compare(a.modifyTime, b.modifyTime);
                break;
            default:
                // String.valueOf turns a null name into "null" instead of throwing.
                comparator = (a, b) -> String.valueOf(a.getName()).compareToIgnoreCase(String.valueOf(b.getName()));
                break;
        }
        // Reversing applies inside the folder and file groups only; folders still come first when
        // descending.
        Comparator<FileInfo> ordered = ascending ? comparator : comparator.reversed();
        // Collections.sort is stable, so entries that compare equal keep their earlier order.
        Collections.sort(files, (a, b) -> a.isDirectory != b.isDirectory ? (a.isDirectory ? -1 : 1) : ordered.compare(a, b));
    }

    public static String formatSize(long size) {
        // Values below 1024 stay in bytes, which also keeps unit from ever reaching -1 below.
        if (size < 1024) return size + " B";
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = size;
        int unit = -1;
        // Example: 1536 divides once to 1.5 with unit 0, giving "1.5 KB". The unit cap stops at
        // TB, so 2048 TB shows "2048.0 TB".
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", value, units[unit]);
    }

    public static String getDateFormat(Context context) {
        // Follows the device's 12/24-hour setting and always puts the day before the month.
        return android.text.format.DateFormat.is24HourFormat(context) ? "dd/MM/yyyy HH:mm" : "dd/MM/yyyy hh:mm a";
    }

    public static String formatDate(Context context, long time) {
        // A new formatter on each call, so no SimpleDateFormat instance is shared between threads.
        return new SimpleDateFormat(getDateFormat(context), Locale.getDefault()).format(new Date(time));
    }

    public static String getModifiedTime(String path, String format) {
        // lastModified is 0 for a missing file, which formats as the start of the Unix epoch.
        return new SimpleDateFormat(format, Locale.getDefault()).format(new Date(new File(path).lastModified()));
    }

    public static String getFileLength(String path) {
        return formatSize(new File(path).length());
    }

    public static long getFolderSize(File folder) {
        // "folder" is not a category in isOfType, so every file counts.
        return getFolderSize(null, folder.getPath(), "folder");
    }

    /**
     * Size of the files under path that belong to the category type (all files for other types).
     */
    public static long getFolderSize(Context context, String path, String type) {
        File file = new File(path);
        // Plain files end the recursion; a folder sums its children, and an unreadable folder
        // (listFiles null) adds 0.
        if (!file.isDirectory()) return isOfType(type, path) ? file.length() : 0;
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getFolderSize(context, child.getPath(), type);
            }
        }
        return size;
    }

    /**
     * The kind of file shown in the properties dialog.
     */
    public static String getFileType(FileInfo info, Context context) {
        String path = info.getPath();
        // The folder check comes first. The extension sets do not overlap, so the order of the
        // rest does not matter. Example: "notes.md" gives "MD" and "README" gives the plain file
        // label.
        if (new File(path).isDirectory()) return context.getString(R.string.lbl_folder);
        if (isImageFile(path)) return context.getString(R.string.txt_images);
        if (isVideoFile(path)) return context.getString(R.string.txt_videos);
        if (isAudioFile(path)) return context.getString(R.string.txt_audios);
        if (isDocumentFile(path)) return context.getString(R.string.txt_documents);
        if (isApkFile(path)) return context.getString(R.string.txt_apps);
        if (isArchive(path)) return context.getString(R.string.lbl_compress);
        String ext = extensionOf(path);
        return ext.isEmpty() ? context.getString(R.string.lbl_file) : ext.toUpperCase(Locale.US);
    }

    /**
     * The extension, the key of loadFileTypeIcon.
     */
    public static String getFileType(String name) {
        return extensionOf(name);
    }

    public static int getFileIcon(String name) {
        // Media kinds are matched first; the switch covers only document extensions, so apk, zip
        // and others fall to file_unknown.
        String ext = extensionOf(name);
        if (isImageFile(name)) return R.drawable.file_jpg;
        if (isVideoFile(name)) return R.drawable.file_mov;
        if (isAudioFile(name)) return R.drawable.file_mp3;
        switch (ext) {
            case "txt": return R.drawable.file_txt;
            case "doc": case "docx": return R.drawable.file_doc;
            case "html": case "htm": return R.drawable.file_html;
            case "pdf": return R.drawable.file_pdf;
            case "xls": case "xlsx": return R.drawable.file_xls;
            case "ppt": case "pptx": return R.drawable.file_ppt;
            default: return R.drawable.file_unknown;
        }
    }

    public static void loadIcon(Context context, int iconRes, ImageView imageView) {
        imageView.setImageResource(iconRes);
    }

    public static void loadFileTypeIcon(Context context, String fileType, ImageView imageView) {
        // The leading dot makes extensionOf read fileType as the extension, e.g. "pdf" becomes
        // ".pdf" and yields file_pdf.
        imageView.setImageResource(getFileIcon("." + fileType));
    }

    public static void loadImage(Context context, Object source, ImageView imageView, int placeholder) {
        // The same drawable shows while loading and when loading fails.
        Glide.with(context).load(source).placeholder(placeholder).error(placeholder).into(imageView);
    }

    /**
     * The MediaStore Uri of a media file, or null when MediaStore does not know it.
     */
    public static Uri getMediaUri(Context context, String path) {
        // The table is chosen by extension alone, so any other kind of file is not looked up.
        Uri table = isImageFile(path) ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                : isVideoFile(path) ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : isAudioFile(path) ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI : null;
        if (table == null) return null;
        // Looks for a row whose DATA equals the path exactly and takes the first row's _ID;
        // try-with-resources closes the cursor, and a failing query, such as one without storage
        // permission, gives null.
        try (Cursor cursor = context.getContentResolver().query(table, new String[]{MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.DATA + "=?", new String[]{path}, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return ContentUris.withAppendedId(table, cursor.getLong(0));
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    /**
     * The name with every case-insensitive match of query in bold.
     */
    public static CharSequence highlightMatch(String query, String name) {
        SpannableString text = new SpannableString(name);
        String lowerName = name.toLowerCase(Locale.getDefault());
        String lowerQuery = query.toLowerCase(Locale.getDefault());
        // Example: query "ab" and name "xAbab" match at 1 and 3, bolding [1,3) and [3,5). The
        // search resumes after each match, so matches never overlap, and an empty query ends the
        // loop at once because indexOf("") would never advance.
        for (int i = lowerName.indexOf(lowerQuery); i >= 0 && !lowerQuery.isEmpty(); i = lowerName.indexOf(lowerQuery, i + lowerQuery.length())) {
            text.setSpan(new StyleSpan(Typeface.BOLD), i, i + lowerQuery.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return text;
    }

    /**
     * Opens the file in another app, through the chooser when chooser is true.
     */
    public static void openFileWithApp(File file, Activity activity, boolean chooser) {
        Intent intent = FileOpener.buildViewIntent(activity, file.getAbsolutePath());
        // Without the chooser the system may go straight to a default app; the chooser is titled
        // with the file name.
        activity.startActivity(chooser ? Intent.createChooser(intent, file.getName()) : intent);
    }

    public static void shareFilePaths(Context context, ArrayList<String> paths) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (String path : paths) {
            uris.add(FileOpener.getContentUri(context, path));
        }
        Intent intent;
        // One Uri uses ACTION_SEND; any other count, an empty list included, uses
        // ACTION_SEND_MULTIPLE.
        if (uris.size() == 1) {
            intent = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris.get(0));
        } else {
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        intent.setType("*/*").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Starting an activity from a non-Activity context needs a new task.
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * True when the picked document tree can be written.
     */
    public static boolean canAccessTreeUri(Context context, Uri treeUri) {
        // A null DocumentFile counts as not writable.
        DocumentFile tree = DocumentFile.fromTreeUri(context, treeUri);
        return tree != null && tree.canWrite();
    }

    /**
     * Fits the bitmap into height x width, keeping its aspect ratio.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int height, int width) {
        // Example: 400x200 into height 100 and width 100 gives scale min(0.25, 0.5) = 0.25, so
        // 100x50. Math.max keeps each side at least 1 pixel, which createScaledBitmap requires.
        float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }

    /**
     * Folder of a cloud's downloaded cache files.
     */
    public static String getCachePath(Context context, String cloudName) {
        // Sits under the app's cache folder, which the system may clear.
        return new File(context.getCacheDir(), cloudName).getAbsolutePath();
    }

    /**
     * Files of the system image (apps and sounds that come with the phone).
     */
    public static boolean isSystemPath(Context context, String path) {
        // A prefix test against the system partition root.
        return path != null && path.startsWith(android.os.Environment.getRootDirectory().getPath());
    }

    /**
     * A hidden folder or one holding ".nomedia" (or below one). Folders already decided are
     * remembered: cleanPaths as not ignored, ignoredPaths as ignored.
     */
    public static boolean isInIgnoredFolder(File dir, ArrayList<String> cleanPaths, ArrayList<String> ignoredPaths) {
        // Walks from dir up through its parents. It stops as soon as a folder is known ignored
        // (true), is known clean (the rest above was already checked) or is hidden or holds
        // ".nomedia".
        for (File folder = dir; folder != null; folder = folder.getParentFile()) {
            String path = folder.getAbsolutePath();
            if (ignoredPaths.contains(path)) return true;
            // A clean entry is only stored after its whole chain was checked, so every folder
            // above it is clean too.
            if (cleanPaths.contains(path)) break;
            if (folder.getName().startsWith(".") || new File(folder, ".nomedia").exists()) {
                // Only dir itself is remembered, not the folder that matched. Example: /a/.b/c
                // stores /a/.b/c as ignored.
                ignoredPaths.add(dir.getAbsolutePath());
                return true;
            }
        }
        cleanPaths.add(dir.getAbsolutePath());
        return false;
    }

    public static boolean isValidFileName(String name) {
        // Rejects null, blank names and any of \ / : * ? " < > |. Example: "a:b" is invalid,
        // ".hidden" is valid.
        return name != null && !name.trim().isEmpty() && !name.matches(".*[\\\\/:*?\"<>|].*");
    }

    private static final Set<String> AUDIO_EXTENSIONS = new HashSet<>(Arrays.asList(
            "mp3", "wav", "ogg", "oga", "m4a", "aac", "flac", "wma", "amr", "mid", "midi", "opus"));
    private static final Set<String> VIDEO_EXTENSIONS = new HashSet<>(Arrays.asList(
            "mp4", "mkv", "avi", "3gp", "mov", "wmv", "flv", "webm", "m4v", "mpg", "mpeg", "ts"));
    private static final Set<String> IMAGE_EXTENSIONS = new HashSet<>(Arrays.asList(
            "jpg", "jpeg", "png", "gif", "bmp", "webp"));

    /**
     * Null gives "". A dot in a folder name does not count: "/a.b/file" gives "". "photo.JPG"
     * gives "jpg" and "name." gives "".
     */
    private static String extensionOf(String path) {
        if (path == null) return "";
        int dot = path.lastIndexOf('.');
        return dot < 0 || dot < path.lastIndexOf('/') ? "" : path.substring(dot + 1).toLowerCase(Locale.US);
    }

    public static boolean isAudio(String path) {
        return AUDIO_EXTENSIONS.contains(extensionOf(path));
    }

    public static boolean isAudioFile(String path) {
        return isAudio(path);
    }

    public static boolean isVideoFile(String path) {
        return VIDEO_EXTENSIONS.contains(extensionOf(path));
    }

    public static boolean isImageFile(String path) {
        return IMAGE_EXTENSIONS.contains(extensionOf(path));
    }

    /**
     * Opens item position of a folder's list in the app's viewer for its kind: audio and video in
     * the player, images in the image viewer, each paging through the list's files of that kind.
     */
    public static void openFileInList(Context context, String type, List<FileInfo> files, int position, boolean openWith) {
        FileInfo chosen = files.get(position);
        // Audio and video share one list, so the player can move between them; anything else pages
        // through images only.
        boolean media = isAudioFile(chosen.path) || isVideoFile(chosen.path);
        List<FileInfo> list = new ArrayList<>();
        int index = 0;
        for (FileInfo file : files) {
            boolean same = media ? isAudioFile(file.path) || isVideoFile(file.path) : isImageFile(file.path);
            // The chosen file's position in the filtered list is taken before it is added.
            if (file == chosen) index = list.size();
            if (same) list.add(file);
        }
        // openWith skips the app's viewers and ends in openFile, which shows the system chooser.
        if (!openWith && media) {
            FileListHolder.set(type, list);
            YTPlayerActivity.launch(context, index);
        } else if (!openWith && isImageFile(chosen.path)) {
            FileListHolder.set(type, list);
            startViewer(context, ImageViewerActivity.class, index);
        } else {
            // Reached with openWith false only for files that are neither media nor images, so
            // openFile does not call back here and the calls cannot loop.
            openFile(new File(chosen.path), context, openWith);
        }
    }

    /**
     * Opens one file: audio in the audio player, video in the player, images in the image viewer.
     */
    public static void openFile(File file, Context context, boolean openWith) {
        FileInfo info = new FileInfo(file.getAbsolutePath(), file.getName());
        if (!openWith && isAudioFile(info.path)) {
            // A one-item list under "file" with position 0, the same hand-over openFileInList
            // uses.
            FileListHolder.set("file", new ArrayList<>(Collections.singletonList(info)));
            startViewer(context, AudioPlayerActivity.class, 0);
        } else if (!openWith && (isVideoFile(info.path) || isImageFile(info.path))) {
            // Video goes from here to YTPlayerActivity and images to ImageViewerActivity, through
            // openFileInList's branches.
            openFileInList(context, "file", new ArrayList<>(Collections.singletonList(info)), 0, false);
        } else {
            Intent intent;
            // extensionOf lowercases, so "A.TXT" also opens in the app's editor, which gets the
            // path under "PATH_TEXT".
            if (!openWith && "txt".equals(extensionOf(info.path))) {
                intent = new Intent(context, TextEditorActivity.class)
                        .setAction("ACTION_EDIT_LOCAL_FILE").putExtra("PATH_TEXT", info.path);
            } else {
                intent = FileOpener.buildViewIntent(context, info.path);
                if (openWith) intent = Intent.createChooser(intent, info.getName());
            }
            // A chooser intent started from a non-Activity context also needs a new task.
            if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    public static void shareFile(Context context, String path) {
        shareFilePaths(context, new ArrayList<>(Collections.singletonList(path)));
    }

    private static void startViewer(Context context, Class<?> viewer, int position) {
        Intent intent = new Intent(context, viewer);
        // The viewer gets only this index; the list itself comes from FileListHolder.
        intent.putExtra("position", position);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static Uri getUri(String path, Context context) {
        return path == null ? null : Uri.fromFile(new File(path));
    }

    public static Uri getUri(Context context, String path) {
        return getUri(path, context);
    }

    /**
     * "mm:ss", or "h:mm:ss" from one hour on.
     */
    public static String formatDuration(long millis) {
        // Partial seconds are dropped. Example: 3725000 ms gives 3725 s and "1:02:05"; 65000 ms
        // gives "01:05".
        long seconds = millis / 1000;
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    public static String formatTime(int millis) {
        // The int widens to long.
        return formatDuration(millis);
    }

    /**
     * Position as a percentage of the duration, 0 while the duration is unknown.
     */
    public static int getProgress(long position, long duration) {
        // position * 100 is computed in long before the division. Example: 30000 of 120000 gives
        // 25.
        return duration <= 0 ? 0 : (int) (position * 100 / duration);
    }

    public static void showToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows the audio file's embedded picture, or defaultRes when it has none.
     */
    public static void loadAudioCover(Context context, String path, int defaultRes, ImageView imageView) {
        Bitmap cover = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // setDataSource throws a RuntimeException for an unreadable path, which ends in the
        // default image.
        try {
            retriever.setDataSource(path);
            byte[] picture = retriever.getEmbeddedPicture();
            if (picture != null) {
                // decodeByteArray gives null for data it cannot decode, which also ends in the
                // default image.
                cover = BitmapFactory.decodeByteArray(picture, 0, picture.length);
            }
        } catch (RuntimeException e) {
            cover = null;
        } finally {
            // release always runs, and an exception it throws is ignored so the image is still
            // set.
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
        if (cover != null) {
            imageView.setImageBitmap(cover);
        } else {
            imageView.setImageResource(defaultRes);
        }
    }

    /**
     * Shows the picture at path as the player background; an empty path clears it.
     */
    public static void setBackground(Context context, String path, int index, ImageView imageView) {
        if (TextUtils.isEmpty(path)) {
            imageView.setImageDrawable(null);
        } else {
            imageView.setImageURI(getUri(path, context));
        }
    }

    public static void refreshStorage(Activity activity) {
    }

    public static void onActivityResumed(Activity activity) {
    }

    /**
     * A private constructor, so the class cannot be instantiated.
     */
    private FileUtils() {
    }
}
