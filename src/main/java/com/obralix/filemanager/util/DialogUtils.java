package com.obralix.filemanager.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.obralix.filemanagerpro.v2.R;

public class DialogUtils {

    // A warning the user may accept (positive runs onPositive) or cancel
    public static void showWarning(Activity activity, int messageRes, DialogInterface.OnClickListener onPositive) {
        new AlertDialog.Builder(activity)
                .setMessage(messageRes)
                .setPositiveButton(R.string.ok, onPositive)
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    // No recovery e-mail was saved, so no code can be sent
    public static void showEmailRequired(Activity activity) {
        new AlertDialog.Builder(activity)
                .setMessage(R.string.msg_recovery_email_required)
                .setPositiveButton(R.string.ok, null)
                .show();
    }
}
