/*
 * The dialog keeps a stack of folders from the root down to the folder shown. The root's id
 * depends on the destination provider. Each tap goes up or down one level and asks the matching
 * manager for the folders of the new top. Results are shown only if they belong to the current
 * top. OK passes the top folder and the items to the target fragment, with the request code
 * choosing copy or move.
 */
package com.obralix.filemanager.activities.cloud;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.obralix.filemanager.activities.cloud.onedrive.CloudFragment;
import com.obralix.filemanager.controller.cloud.BoxManager;
import com.obralix.filemanager.controller.cloud.DropboxManager;
import com.obralix.filemanager.controller.cloud.OneDriveManager;
import com.obralix.filemanager.controller.manager.GoogleDriveManager;
import com.obralix.filemanager.controller.models.FileCloudInfo;
import com.obralix.filemanager.models.actionfile.FileInfo;
import com.obralix.filemanagerpro.v2.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Picks the destination folder of a copy (request 1011) or move (1012) by browsing the folders of
 * the destination cloud, then hands the items and the folder to the target CloudFragment.
 */
public class CloudDestinationDialog extends DialogFragment implements CloudFileInfoCallback {
    private String destType;
    private List<FileInfo> items;
    /**
     * One of the four managers; loadFolders tells which one by its class.
     */
    private Object controller;

    /**
     * The top of the stack is the folder shown and the one OK uses. Only a stack holding more than
     * the root is ever popped, so the root always stays.
     */
    private Stack<FileCloudInfo> folderStack = new Stack<>();
    /**
     * The latest listing, in the same order as the rows, but shifted by one row when the ".." row
     * is shown.
     */
    private List<FileInfo> folders = new ArrayList<>();
    private ArrayAdapter<String> listAdapter;

    public static CloudDestinationDialog newInstance(String sourceType, String destType, List<FileInfo> items, Object controller) {
        CloudDestinationDialog dialog = new CloudDestinationDialog();
        dialog.destType = destType;
        dialog.items = items;
        dialog.controller = controller;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FileCloudInfo root = new FileCloudInfo();
        // Root ids differ by provider: "" for Dropbox, "0" for Box and "root" for any other type.
        root.id = "DROPBOX".equals(destType) ? "" : "BOX".equals(destType) ? "0" : "root";
        root.setName("/");
        folderStack.push(root);

        ListView listView = new ListView(getActivity());
        listAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row 0 below the root goes up a level.
                if (folderStack.size() > 1 && position == 0) {
                    folderStack.pop();
                } else {
                    // Below the root, rows are shifted by the ".." row. For example, rows "..",
                    // "A", "B" with position 2 push folders.get(1), which is "B". At the root, the
                    // position maps straight to the list.
                    folderStack.push((FileCloudInfo) folders.get(folderStack.size() > 1 ? position - 1 : position));
                }
                // Each tap starts a new listing; the old rows stay until the result arrives.
                loadFolders();
            }
        });

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(getTargetRequestCode() == 1012 ? R.string.lbl_move_to : R.string.lbl_copy_to)
                .setView(listView)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // The target must be a CloudFragment. For request codes other than 1011 or
                        // 1012, OK does nothing.
                        CloudFragment fragment = (CloudFragment) getTargetFragment();
                        if (getTargetRequestCode() == 1011) {
                            fragment.copyItems(items, folderStack.lastElement());
                        } else if (getTargetRequestCode() == 1012) {
                            fragment.moveItems(items, folderStack.lastElement());
                        }
                    }
                })
                .create();
        // Starts the root listing before the dialog is shown.
        loadFolders();
        return dialog;
    }

    /**
     * At most one branch matches the controller's class. Any other object leaves the list empty.
     */
    private void loadFolders() {
        if (controller instanceof GoogleDriveManager) {
            ((GoogleDriveManager) controller).fetchFileInfo(folderStack.lastElement().id, this);
        }
        if (controller instanceof OneDriveManager) {
            ((OneDriveManager) controller).fetchFileInfo(folderStack.lastElement().id, this);
        }
        if (controller instanceof DropboxManager) {
            ((DropboxManager) controller).fetchFileInfo(folderStack.lastElement().id, this);
        }
        if (controller instanceof BoxManager) {
            ((BoxManager) controller).fetchFileInfo(folderStack.lastElement().id, this);
        }
    }

    @Override
    public void onLoadStart(String folderId) {
    }

    @Override
    public void onFoldersLoaded(String parentId, List<FileInfo> result) {
        // Drops stale results. For example, if the user opens "A" and then returns to the root
        // before A's listing arrives, A's listing no longer matches the top and is ignored.
        if (!parentId.equals(folderStack.lastElement().id)) return;
        folders = result;
        listAdapter.clear();
        // The ".." row is added only below the root, which matches the shift used when a row is
        // tapped.
        if (folderStack.size() > 1) listAdapter.add("..");
        for (FileInfo folder : folders) listAdapter.add(folder.getName());
        // The dialog is null until it is shown, so the title is updated only once it exists.
        if (getDialog() != null) getDialog().setTitle(getString(getTargetRequestCode() == 1012 ? R.string.lbl_move_to
                : R.string.lbl_copy_to) + " " + folderStack.lastElement().getName());
    }

    @Override
    public void onLoadCancelled(String folderId, String reason) {
    }
}
