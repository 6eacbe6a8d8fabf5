// Stands in for the maker's exit dialog (com.obralix.lib.ExitDialogHelper): asks whether to exit and
// reports the answer through static flags, which MainActivity polls.
package com.obralix.lib;

import android.app.Activity;
import android.app.AlertDialog;

import com.obralix.filemanagerpro.v2.R;

public class ExitDialogHelper {
    private static boolean closed;
    private static boolean exitSelected;

    public static boolean show(Activity activity, int mode, String supportEmail, String appName) {
        new AlertDialog.Builder(activity)
                .setTitle(appName)
                .setMessage(R.string.msg_exit_app)
                .setPositiveButton(R.string.msg_yes, (dialog, which) -> exitSelected = true)
                .setNegativeButton(R.string.msg_no, null)
                .setOnDismissListener(dialog -> closed = true)
                .show();
        return true;
    }

    public static boolean isClosed() {
        return closed;
    }

    public static boolean isExitSelected() {
        return exitSelected;
    }

    public static void setClosed(boolean value) {
        closed = value;
    }

    public static void setExitSelected(boolean value) {
        exitSelected = value;
    }
}
