/*
 * Queries MediaStore's external audio table for file paths. It keeps files that exist, are
 * readable and not hidden, have a valid name and are not in an ignored folder, and groups them by
 * parent folder. Each scan resets all state, then returns one directory FileInfo per folder with
 * its child count, not the audio files themselves. While scanning it adds each kept file's size to
 * systemSize or otherSize, depending on FileUtils.isSystemPath. The getters report totals from the
 * latest scan, so call scan first.
 */
package com.obralix.filemanager.activities.main.audio;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.utils.Logger;
import com.obralix.filemanager.models.actionfile.FileInfo;
import com.obralix.filemanager.util.FileNameUtils;
import com.obralix.filemanager.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AudioFileScanner {

    private Context context;
    private List<FileInfo> audioFiles = new ArrayList<>();
    private Map<String, List<FileInfo>> folderMap = new HashMap<>();
    private long otherSize = 0, systemSize = 0;

    public AudioFileScanner(Context context) {
        this.context = context;
    }

    /**
     * Calling scan again replaces the map and list instead of appending, so results never
     * accumulate across calls.
     */
    public List<FileInfo> scan() {
        try {
            folderMap = new HashMap<>();
            audioFiles = new ArrayList<>();
            otherSize = 0;
            systemSize = 0;
            String[] proj = {MediaStore.Audio.Media.DATA};
            Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, proj, null, null, null);
            if (cursor != null) {
                ArrayList<String> ignoreNames = new ArrayList<>();
                ArrayList<String> ignorePaths = new ArrayList<>();
                while (cursor.moveToNext()) {
                    String path = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                    File file = new File(path);
                    boolean isSystemFile = FileUtils.isSystemPath(context, path);
                    if (file.exists() && file.canRead() && !file.isHidden() && !FileUtils.isInIgnoredFolder(file.getParentFile(), ignoreNames, ignorePaths)
                            && FileUtils.isValidFileName(file.getName())) {
                        FileInfo info = new FileInfo(file.getPath(), file.getName());
                        info.isDirectory = false;
                        info.sizeFile = file.length();
                        String folder = file.getParentFile().getAbsolutePath();
                        List<FileInfo> list;
                        if (!folderMap.containsKey(folder)) {
                            list = new ArrayList<>();
                            // The list is stored under getParent() but looked up by
                            // getParentFile().getAbsolutePath(). For an absolute path such as
                            // /a/b/c.mp3 both give /a/b, so all files of one folder share one
                            // list.
                            folderMap.put(file.getParent(), list);
                        } else {
                            list = folderMap.get(folder);
                        }
                        list.add(info);
                        // Only files that passed the filter above are counted: a 2 MB file on a
                        // system path adds 2 MB to systemSize and nothing to otherSize.
                        if (isSystemFile) {
                            systemSize += file.length();
                        } else {
                            otherSize += file.length();
                        }
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
            // A failure mid-scan is only logged, and the folders gathered before it are still
            // turned into entries below.
            Logger.error(e);
        }
        //Generate audio child folder;
        for (String key : folderMap.keySet()) {
            // Folder order follows HashMap key order, which is unspecified. A folder holding 3
            // kept files yields one directory entry with childFiles 3.
            FileInfo info = new FileInfo(key, FileNameUtils.getFileName(key));
            info.childFiles = folderMap.get(key).size();
            info.isDirectory = true;
            audioFiles.add(info);
        }
        return audioFiles;
    }

    public long getOtherSize() {
        return otherSize;
    }

    public long getSystemSize() {
        return systemSize;
    }
}
