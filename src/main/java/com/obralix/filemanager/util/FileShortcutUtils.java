/*
 * Sets an audio file as the device's default ringtone. canSetRingtone checks or requests the
 * write-settings permission first, and setAsRingtone then needs a MediaStore Uri for the file. It
 * takes the Uri from FileUtils.getMediaUri, or inserts a new audio row flagged as a ringtone when
 * MediaStore has none, and passes that Uri to RingtoneManager.
 */
package com.obralix.filemanager.util;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;

import com.obralix.filemanager.controller.FileActionHelper;
import com.obralix.filemanagerpro.v2.R;
import com.utils.ToastUtils;

import java.io.File;

/**
 * Sets an audio file as the phone's ringtone. Needs the "modify system settings" permission,
 * asked for with request code 1023.
 */
public class FileShortcutUtils {

    /**
     * True when the ringtone can be set; otherwise opens the permission screen and returns false.
     */
    public static boolean canSetRingtone(Activity activity, String path) {
        // Before API 23 (M) the permission is granted at install, and the short-circuit keeps
        // Settings.System.canWrite, which exists only from M, from being called on older systems.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(activity)) {
            return true;
        }
        // The "package:" Uri opens this app's own page of the write-settings screen; the result
        // comes back to the activity's onActivityResult under request code 1023.
        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + activity.getPackageName()));
        activity.startActivityForResult(intent, 1023);
        return false;
    }

    public static void setAsRingtone(Activity activity, String path, FileActionHelper helper) {
        Uri uri = FileUtils.getMediaUri(activity, path);
        // getMediaUri returns null both for files not yet scanned and for paths whose extension is
        // not image, video or audio, so such files get a row of their own here.
        if (uri == null) {
            File file = new File(path);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, file.getName());
            values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
            // getContentUriForPath picks the external audio table for paths on external storage
            // and the internal one otherwise.
            uri = activity.getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(path), values);
        }
        // Writing this system setting is what needs the permission checked by canSetRingtone.
        RingtoneManager.setActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE, uri);
        ToastUtils.showToast(activity, activity.getString(R.string.msg_set_ringtone_success));
    }
}
