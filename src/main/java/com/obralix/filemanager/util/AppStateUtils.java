package com.obralix.filemanager.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;

import com.afollestad.materialdialogs.MaterialDialog;
import com.utility.Prefs;
import com.obralix.filemanagerpro.v2.R;

import java.util.List;

/**
 * State of the app lock and of the app process. While the app lock is on, the new-file tracker
 * stays off and a warning says so until the user hides it for the session.
 */
public class AppStateUtils {
    private static boolean warningHidden;

    public static boolean isLockEnabled(Context context) {
        return Prefs.get(context, "ENABLE_PASSWORD", false);
    }

    public static boolean shouldTurnOffTracker(Context context) {
        return isLockEnabled(context);
    }

    /**
     * True while the lock is on and its warning is not hidden. A fresh start shows the warning
     * again.
     */
    public static boolean isLocked(Context context, boolean firstStart) {
        if (firstStart) {
            warningHidden = false;
        }
        return isLockEnabled(context) && !warningHidden;
    }

    public static void showWarningDialog(Activity activity, MaterialDialog.SingleButtonCallback onDisable) {
        new MaterialDialog.Builder(activity)
                .content(R.string.msg_tracker_off_while_locked)
                .positiveText(R.string.lbl_hide_warning)
                .onPositive(onDisable)
                .negativeText(R.string.cancel)
                .show();
    }

    public static void disableWarning(Activity activity) {
        warningHidden = true;
    }

    /**
     * True while a screen of the app is in the foreground.
     */
    public static boolean isActive(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        if (processes == null) return false;
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.processName.equals(context.getPackageName())) {
                return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }

    public static boolean isAppRunning(Context context) {
        return isActive(context);
    }
}
