/*
 * Shows a list dialog offering to create a folder or a file inside the folder given by info, and
 * passes the choice on to FileActionHelper.
 */
package com.obralix.filemanager.activities.base.browser;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.obralix.filemanager.controller.FileActionHelper;
import com.obralix.filemanager.models.actionfile.FileInfo;
import com.obralix.filemanagerpro.v2.R;

public class CreateFileDialog {

    public static void showCreateDialog(final Context context, final FileInfo info, final FileActionHelper helper) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.title_create_file_folder)
                .setItems(R.array.list_create, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Indexes follow the order of R.array.list_create: 0 opens the folder
                        // dialog and 1 the file dialog, both for info's path, and any other index
                        // does nothing.
                        switch (which) {
                            case 0:
                                helper.showCreateFolderDialog(context, info.getPath());
                                break;
                            case 1:
                                helper.showCreateFileDialog(context, info.getPath());
                                break;
                        }
                    }
                })
                .show();
    }
}
