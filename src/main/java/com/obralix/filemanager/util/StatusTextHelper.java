/*
 * Turns cloud type keys and copy or move result counts into user-facing text from string
 * resources. Notification titles and result messages read their wording from here.
 */
package com.obralix.filemanager.util;

import android.content.Context;

import com.obralix.filemanagerpro.v2.R;

public class StatusTextHelper {

    /**
     * Maps one of four type keys, in any letter case, to its display string; any other key returns
     * "". type must not be null, since equalsIgnoreCase is called on it.
     */
    public static String getCloudTypeName(Context context, String type) {
        String cloudTypeName = "";
        if (type.equalsIgnoreCase("DROPBOX")) {
            cloudTypeName = context.getString(R.string.txt_dropbox);
        } else if (type.equalsIgnoreCase("GOOGLE_DRIVE")) {
            cloudTypeName = context.getString(R.string.txt_google_drive);
        } else if (type.equalsIgnoreCase("ONE_DRIVE")) {
            cloudTypeName = context.getString(R.string.txt_onedrive);
        } else if (type.equalsIgnoreCase("BOX")) {
            cloudTypeName = context.getString(R.string.txt_box);
        }
        return cloudTypeName;
    }

    /**
     * Builds the copy summary. For 2 copied and 1 failed it gives the success label, " 2 ", the
     * plural label, a newline, then the failed label, " 1 " and the singular label. The failure
     * line appears only when at least one file succeeded.
     */
    public static String getCopyResultMessage(Context context, int countSuccess, int countFail) {
        StringBuilder message = new StringBuilder();
        if (countSuccess > 0) {
            message.append(context.getString(R.string.txt_copy_success)).append(" ")
                    .append(countSuccess).append(" ")
                    .append(countSuccess > 1 ? context.getString(R.string.lbl_files) : context.getString(R.string.lbl_file));
            if (countFail > 0) {
                message.append("\n").append(context.getString(R.string.message_copy_failed)).append(" ")
                        .append(countFail).append(" ")
                        .append(countFail > 1 ? context.getString(R.string.lbl_files) : context.getString(R.string.lbl_file));
            }
        } else {
            // With no successes, only the generic failure text is returned and countFail is not
            // shown.
            message.append(context.getString(R.string.message_copy_failed));
        }
        return message.toString();
    }

    /**
     * Same layout as getCopyResultMessage, using the move success and move failure labels.
     */
    public static String getMoveResultMessage(Context context, int countSuccess, int countFail) {
        StringBuilder message = new StringBuilder();
        if (countSuccess > 0) {
            message.append(context.getString(R.string.txt_move_success)).append(" ")
                    .append(countSuccess).append(" ")
                    .append(countSuccess > 1 ? context.getString(R.string.lbl_files) : context.getString(R.string.lbl_file));
            if (countFail > 0) {
                message.append("\n").append(context.getString(R.string.message_move_failed)).append(" ")
                        .append(countFail).append(" ")
                        .append(countFail > 1 ? context.getString(R.string.lbl_files) : context.getString(R.string.lbl_file));
            }
        } else {
            message.append(context.getString(R.string.message_move_failed));
        }
        return message.toString();
    }
}
