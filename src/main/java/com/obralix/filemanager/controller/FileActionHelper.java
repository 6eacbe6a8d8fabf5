/*
 * Turns the user's file actions into dialogs and then carries them out: properties views, a folder
 * picker for copy and move, delete and recycle-bin prompts, zip, extract, rename, new file and new
 * folder. Most action dialogs store the pending work in shared fields (pendingOperation,
 * selectedFiles and the path and name fields), and their positive buttons lead to
 * executePendingOperation, which dispatches on pendingOperation. Copy, move, zip, extract and
 * service deletes go as FileCopyMove, FileZip, FileExtract or FileDelete extras to
 * ActionWithFileService, started in the foreground. Folder creation, rename and direct deletes run
 * in place, and new files open TextEditorActivity. One instance holds one pending action at a
 * time, so opening another dialog overwrites the state the previous one set.
 */
package com.obralix.filemanager.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.utils.Logger;
import com.utility.Prefs;
import com.utils.ToastUtils;
import com.obralix.filemanager.adapter.FolderAdapter;
import com.obralix.filemanager.activities.main.MainActivity;
import com.obralix.filemanager.activities.main.ProgressView;
import com.obralix.filemanager.controller.storage.StorageHelper;
import com.obralix.filemanager.controller.file.FileDeleter;
import com.obralix.filemanager.util.FileNameUtils;
import com.obralix.filemanager.util.FileOpener;
import com.obralix.filemanager.util.FileOperation.Type;
import com.obralix.filemanager.util.FileResult;
import com.obralix.filemanager.util.FileUtils;
import com.obralix.filemanager.cache.CacheHolder;
import com.obralix.filemanager.filemanager.BaseApplication;
import com.obralix.filemanager.models.actionfile.FileCopyMove;
import com.obralix.filemanager.models.actionfile.FileDelete;
import com.obralix.filemanager.models.actionfile.FileExtract;
import com.obralix.filemanager.models.actionfile.FileInfo;
import com.obralix.filemanager.models.actionfile.FileZip;
import com.obralix.filemanager.services.ActionWithFileService;
import com.obralix.filemanager.viewer.audioandvideo.PlaybackManager;
import com.obralix.filemanager.viewer.texteditor.TextEditorActivity;
import com.obralix.filemanagerpro.v2.R;

import image.loader.core.BitmapLoader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Shows the dialogs for the user's actions on files and starts them,
 * eg: copy, move, delete, rename, create folder, create file, zip, extract
 */
public class FileActionHelper implements FolderAdapter.Listener {

    /**
     * Told through showEmptyView whenever a path passes StorageHelper.isPathLocked while
     * StorageHelper.isPermissionGranted is false; in that case the operation does not start.
     */
    private final ProgressView actionCallback;
    /**
     * Set by showCopyMoveDialog and showZipDialog. loadDirectory lists folders with it, and the
     * picker's add-folder button and createFolderInPicker use it instead of a passed context.
     */
    private Context context;
    /**
     * Target folder of the copy/move picker, changed by the storage rows, the back button,
     * onPathSelected and startCopyToTarget. startCopyService, startMoveService, buildCopyMove and
     * hasNameConflict read it; setOperationPath resets it to empty.
     */
    private String currentPath = "";
    /**
     * Filled by startDeleteService with the parent of the first selected item; it is the path put
     * into FileDelete.
     */
    private String deletePath = "";
    /**
     * Full path of the item being renamed, set through setOperationPath. applyRename and the
     * cancel branch of the extension prompt reset it to empty.
     */
    private String renamePath = "";
    /**
     * Folder the archive is written into, taken from showZipDialog's currentPath argument.
     */
    private String zipSourceDir = "";
    /**
     * Archive being extracted, set through setOperationPath with Type.EXTRACT. The extraction
     * target is built next to it.
     */
    private String extractSourcePath = "";
    /**
     * Full archive path, zipSourceDir + "/" + name + ".zip", built when the zip dialog is
     * confirmed.
     */
    private String zipTargetPath = "";
    /**
     * Parent folder for a new folder outside the copy picker. The CREATE_FOLDER branch of
     * executePendingOperation reads it.
     */
    private String createFolderParent = "";
    /**
     * Parent folder for a new text file. Unlike the other paths, setOperationPath does not reset
     * it; the CREATE_FILE branch empties it after launching the editor.
     */
    private String createFileParent = "";
    private List<String> selectedNames = new ArrayList<>();
    /**
     * Items of the current copy, move, delete or zip. Most dialogs copy the caller's items into
     * it, but showEmptyRecycleBinDialog assigns the caller's list itself. excludeSubfolders
     * removes items from this list in place, and FileZip and FileDelete are given this same list
     * object.
     */
    private List<FileInfo> selectedFiles = new ArrayList<>();
    /**
     * Which branch executePendingOperation runs. While it is null that method does nothing. Copy
     * and move both use Type.COPY, and moveMode tells them apart.
     */
    private Type pendingOperation = null;
    /**
     * Archive name typed in the zip dialog, trimmed, without the ".zip" suffix.
     */
    public String zipName = "";
    /**
     * Trimmed name typed in the rename dialog; applyRename joins it to the old item's parent
     * folder.
     */
    public String newName = "";
    /**
     * Name of the folder the archive is extracted into, next to the archive.
     */
    public String extractName = "";
    /**
     * Trimmed folder name read from the create-folder dialog at confirm time.
     */
    public String newFolderName = "";
    public String newFileName = "";
    /**
     * Under Type.COPY, true starts startMoveService and false starts startCopyService.
     */
    public boolean moveMode = false;
    /**
     * Set by showCopyMoveDialog and cleared when its dialog closes. While it is true, folders
     * created from the target picker keep the pending copy or move.
     */
    private boolean copyMode = false;
    /**
     * Passed on as fileType in FileCopyMove, FileZip and FileDelete. setOperationPath sets it to
     * null, and showZipDialog does not set it, so a FileZip carries whatever value was stored
     * last.
     */
    private String fileType;
    /**
     * Adapter of the picker list; it shares targetFiles, so loadDirectory refills that list and
     * then calls notifyDataSetChanged.
     */
    private FolderAdapter folderAdapter;
    private RecyclerView folderList;
    /**
     * Folders shown in the picker. The list object is kept and only cleared and refilled.
     */
    private List<FileInfo> targetFiles = new ArrayList<>();
    /**
     * Under Type.DELETE, true goes through startDeleteService and false deletes at once with
     * FileDeleter. In showRecycleBinDeleteDialog it follows the checkbox and the "RECYCLE_BIN"
     * preference.
     */
    private boolean recycleBinEnabled = false;
    /**
     * Text shown in showRecycleBinDeleteDialog while recycleBinEnabled is true. It is singular or
     * plural depending on the item count.
     */
    private String deleteMessage = "";
    /**
     * Text shown in showRecycleBinDeleteDialog while recycleBinEnabled is false.
     */
    private String recycleBinMessage = "";

    /**
     * Shared by the create-file and create-folder dialogs. While either one is showing, neither
     * dialog opens again.
     */
    private MaterialDialog createDialog;
    private MaterialDialog zipDialog;
    private MaterialDialog renameDialog;
    private MaterialDialog extractConfirmDialog;
    private MaterialDialog extractDialog;
    private MaterialDialog copyDialog;
    private MaterialDialog deleteDialog;
    /**
     * Built on the first call only and then reused, so later calls refill its views without
     * inflating the layout again.
     */
    private Dialog filePropertiesDialog;
    /**
     * Built once and then reused, like filePropertiesDialog.
     */
    private Dialog recycleBinPropertiesDialog;

    //views
    private View backButton;
    /**
     * The views down to targetPathText are found again in the fresh layout each time
     * showCopyMoveDialog runs. loadDirectory and updateTargetVisibility return early while their
     * main views are still null.
     */
    private TextView dialogTitle;
    private ImageView addFolderButton;
    private View sdcardTargetView;
    private View internalTargetView;
    private View targetGroupView;
    private View copyInfoView;
    private TextView targetPathText;


    //region Recycle bin

    public FileActionHelper(@NonNull ProgressView callback) {
        // The callback is kept for the whole life of the helper and is only used for
        // showEmptyView.
        this.actionCallback = callback;
    }

    public void showRecycleBinProperties(FileInfo file, @NonNull Activity context) {
        // The dialog is built with the activity passed on the first call; later calls reuse it and
        // only refill its text.
        if (recycleBinPropertiesDialog == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            View dialogView = inflater.inflate(R.layout.dialog_propeties_recycle_bin, null);
            recycleBinPropertiesDialog = new MaterialDialog.Builder(context).title(R.string.lbl_file_properties)
                    .customView(dialogView, true).positiveText(R.string.ok).build();
        }
        TextView tvName = recycleBinPropertiesDialog.findViewById(R.id.tv_name_recycle_properties);
        TextView tvLocation = recycleBinPropertiesDialog.findViewById(R.id.tv_original_path_properties);
        TextView tvSize = recycleBinPropertiesDialog.findViewById(R.id.tv_filesize_recycle_properties);
        TextView tvDeleted = recycleBinPropertiesDialog.findViewById(R.id.tv_date_delete_properties);
        tvName.setText(file.getName());
        // Shows the item's original location, kept in pathOrigin, instead of its current path.
        tvLocation.setText(file.pathOrigin);
        // The size is measured fresh from the item's present path, and deleteTime is formatted
        // with the passed context.
        long sizeFile = StorageHelper.getSize(file.getPath());
        tvSize.setText(FileUtils.formatSize(sizeFile));
        tvDeleted.setText(FileUtils.formatDate(context, file.deleteTime));
        // WRAP_CONTENT on both sides makes the window fit its content instead of the dialog's
        // default width. The other dialogs here do the same before show.
        recycleBinPropertiesDialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        recycleBinPropertiesDialog.show();
    }

    //endregion

    //region File attributes

    public void showFileProperties(FileInfo file, String typeFragment, @NonNull Activity context) {
        // Fills the shared properties dialog with name, full path, type, size and modified time of
        // file. Folders are measured on the spot, which can take a while for large trees because
        // it runs on the calling thread.
        File mfile = new File(file.getPath());
        if (filePropertiesDialog == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            View dialogView = inflater.inflate(R.layout.dialog_propeties_file, null);
            filePropertiesDialog = new MaterialDialog.Builder(context).title(R.string.lbl_file_properties)
                    .customView(dialogView, true).positiveText(R.string.ok).build();
        }
        TextView tvName = filePropertiesDialog.findViewById(R.id.tv_name_properties);
        TextView tvLocation = filePropertiesDialog.findViewById(R.id.tv_location_properties);
        TextView tvType = filePropertiesDialog.findViewById(R.id.tv_type_properties);
        TextView tvSize = filePropertiesDialog.findViewById(R.id.tv_filesize_properties);
        TextView tvDate = filePropertiesDialog.findViewById(R.id.tv_date_properties);

        tvName.setText(file.getName());
        tvLocation.setText(file.getPath());
        tvType.setText(FileUtils.getFileType(file, context));

        if (mfile.isDirectory()) {
            // For the "folder" fragment the folder is measured through the File overload. Other
            // fragment types use the overload that also takes context and typeFragment.
            if (typeFragment.equals("folder")) {
                long sizeFolder = FileUtils.getFolderSize(mfile);
                tvSize.setText(FileUtils.formatSize(sizeFolder));
            } else {
                long sizeFile = FileUtils.getFolderSize(context, mfile.getPath(), typeFragment);
                tvSize.setText(FileUtils.formatSize(sizeFile));
            }
        } else {
            // Files get their size straight from FileUtils.getFileLength, which already returns
            // display text.
            tvSize.setText(FileUtils.getFileLength(file.getPath()));
        }
        // The modified time is formatted with the date pattern FileUtils.getDateFormat gives for
        // this context.
        String formatDate = FileUtils.getDateFormat(context);
        tvDate.setText(FileUtils.getModifiedTime(file.getPath(), formatDate));
        filePropertiesDialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        filePropertiesDialog.show();
    }

    //endregion

    //region Copy

    //lets the user pick the target folder before copying or moving
    public void showCopyMoveDialog(@NonNull final Context context, @NonNull List<FileInfo> files, boolean move, String type) {
        // Refuses to open a second picker while one is showing, so the shared view and state
        // fields are not rebound under an open dialog.
        if (copyDialog != null && copyDialog.isShowing()) {
            return;
        }
        if (context == null) {
            return;
        }
        if (move) {
            if (isOperationBlocked(context, files)) {
                return;
            }
        }
        // Copy and move both store Type.COPY; moveMode, set below, tells executePendingOperation
        // which service to start.
        pendingOperation = null;
        this.context = context;
        pendingOperation = Type.COPY;
        // The caller's items are copied into the helper's own list, so changes the caller makes
        // later do not reach the pending operation.
        selectedFiles.clear();
        selectedFiles.addAll(files);
        this.moveMode = move;
        this.fileType = type;
        // While this stays true, the picker's add-folder button keeps Type.COPY pending instead of
        // switching to CREATE_FOLDER. The dismiss listener below clears it.
        copyMode = true;

        View view = LayoutInflater.from(context).inflate(R.layout.dialog_copy_file, null);

        backButton = view.findViewById(R.id.iv_back_copy);
        dialogTitle = view.findViewById(R.id.tv_title_dialog);
        addFolderButton = view.findViewById(R.id.iv_add_folder);
        sdcardTargetView = view.findViewById(R.id.ll_target_sdcard);
        internalTargetView = view.findViewById(R.id.ll_target_internal);
        targetGroupView = view.findViewById(R.id.view_group_target);
        copyInfoView = view.findViewById(R.id.fr_target_copy_information);
        folderList = view.findViewById(R.id.rv_folder_list);
        targetPathText = view.findViewById(R.id.tv_target_copy);

        // Starts on the storage chooser (internal, and the SD card when present). At this point
        // copyDialog may still be an earlier picker, so the new dialog's positive button is
        // disabled again after it is built.
        updateTargetVisibility(context);

        // The adapter gets this helper as its listener, so taps on folder rows come back through
        // onPathSelected.
        folderAdapter = new FolderAdapter(context, targetFiles, this);
        folderList.setLayoutManager(new LinearLayoutManager(context));
        folderList.setItemAnimator(new DefaultItemAnimator());
        folderList.setAdapter(folderAdapter);

        internalTargetView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Picking internal storage makes its root the target and lists it, which also
                // enables the positive button.
                currentPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                loadDirectory(currentPath);
            }
        });
        sdcardTargetView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same as the internal row but starting at the path StorageHelper.getSdCardPath
                // gives.
                currentPath = StorageHelper.getSdCardPath(context);
                loadDirectory(currentPath);
            }
        });
        addFolderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the helper's context and the folder now shown. Because copyMode is true,
                // the new folder is made through createFolderInPicker and the copy stays pending.
                showCreateFolderDialog(FileActionHelper.this.context, currentPath);
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At either storage root, back goes to the storage chooser instead of climbing
                // above the root. currentPath keeps the root and the positive button is disabled
                // again.
                if (currentPath.equals(Environment.getExternalStorageDirectory().getAbsolutePath()) || currentPath.equals(StorageHelper.getSdCardPath(context))) {
                    updateTargetVisibility(context);
                    return;
                }
                // Otherwise it goes one level up, e.g. root/DCIM/Camera to root/DCIM. If the
                // folder no longer exists, or currentPath is still empty in a fresh helper, the
                // picker closes while it is showing.
                File current = new File(currentPath);
                if (!current.exists() && copyDialog != null && copyDialog.isShowing()) {
                    copyDialog.dismiss();
                } else {
                    currentPath = current.getParent();
                    loadDirectory(currentPath);
                }

            }
        });
        if (move) {
            dialogTitle.setText(context.getString(R.string.lbl_move_to));
        } else {
            dialogTitle.setText(context.getString(R.string.lbl_copy_to));
        }
        copyDialog = new MaterialDialog.Builder(context)
                .customView(view, true)
                .negativeText(context.getString(R.string.cancel))
                .positiveText(move ? context.getString(R.string.lbl_move) : context.getString(R.string.lbl_copy))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // Runs with the context that opened the picker. By then currentPath holds
                        // the folder the user stopped on.
                        executePendingOperation(context);
                    }
                })
                .dismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Clears copyMode however the picker closes, so later create-folder
                        // dialogs outside the picker use CREATE_FOLDER again.
                        copyMode = false;
                    }
                })
                .build();

        copyDialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Disabled until loadDirectory runs for a folder, so a copy or move cannot be confirmed
        // from the storage chooser.
        copyDialog.getActionButton(DialogAction.POSITIVE).setEnabled(false);
        copyDialog.show();
    }

    @Override
    public void onPathSelected(String path) {
        // Called back through FolderAdapter.Listener. The chosen folder becomes the target and its
        // contents replace the list.
        currentPath = path;
        loadDirectory(path);
    }

    /**
     * Shows path in the picker: it enables confirm, refills targetFiles from FileUtils.listFiles,
     * refreshes the adapter and switches from the storage chooser to the folder list.
     */
    private void loadDirectory(String path) {
        if (copyDialog != null) {
            copyDialog.getActionButton(DialogAction.POSITIVE).setEnabled(true);
        }
        targetFiles.clear();
        targetFiles.addAll(FileUtils.listFiles(context, path));
        if (folderAdapter != null) {
            folderAdapter.notifyDataSetChanged();
        }
        // If the picker views were never bound, or path is null, only the list data is refreshed.
        if (folderList == null || targetGroupView == null || copyInfoView == null || targetPathText == null || path == null) {
            return;
        }
        targetGroupView.setVisibility(View.GONE);
        addFolderButton.setVisibility(View.VISIBLE);
        folderList.setVisibility(View.VISIBLE);
        copyInfoView.setVisibility(View.VISIBLE);
        if (context != null) {
            // The label shortens the root: an isPathLocked path has the SD card root replaced with
            // "sdcard", any other path the internal root with "storage". For example root +
            // "/Download" is shown as "storage/Download". String.replace changes every occurrence.
            if (StorageHelper.isPathLocked(context, path)) {
                targetPathText.setText(path.replace(StorageHelper.getSdCardPath(context), "sdcard"));
            } else {
                if (Environment.getExternalStorageDirectory() == null) {
                    return;
                }
                if (Environment.getExternalStorageDirectory().getAbsolutePath() == null) {
                    return;
                }
                targetPathText.setText(path.replace(Environment.getExternalStorageDirectory().getAbsolutePath(), "storage"));
            }
        } else {
            targetPathText.setText(path);
        }
        // Focuses the path label and scrolls the list back to the top for the newly shown folder.
        targetPathText.requestFocus();
        folderList.scrollTo(0, 0);
    }

    /**
     * Returns the picker to its storage chooser: confirm is disabled, the folder list, path label
     * and add-folder button are hidden, and the SD card row shows only when FileUtils.hasSdCard is
     * true.
     */
    private void updateTargetVisibility(@NonNull Context context) {
        if (context == null || backButton == null || targetGroupView == null || folderList == null || sdcardTargetView == null) {
            return;
        }

        if (copyDialog != null) {
            copyDialog.getActionButton(DialogAction.POSITIVE).setEnabled(false);
        }
        copyInfoView.setVisibility(View.GONE);
        addFolderButton.setVisibility(View.GONE);
        targetGroupView.setVisibility(View.VISIBLE);
        folderList.setVisibility(View.GONE);
        if (FileUtils.hasSdCard(context)) {
            sdcardTargetView.setVisibility(View.VISIBLE);
        } else {
            sdcardTargetView.setVisibility(View.GONE);
        }
    }

    //endregion

    //region Delete

    public void showDeleteDialog(@NonNull Context context, @NonNull List<FileInfo> fileInfoList) {
        // Plain delete confirmation. Confirming always sets recycleBinEnabled to true, so
        // executePendingOperation hands the items to startDeleteService.
        if (deleteDialog != null && deleteDialog.isShowing()) {
            return;
        }
        if (isOperationBlocked(context, fileInfoList)) {
            return;
        }
        pendingOperation = null;
        pendingOperation = Type.DELETE;
        selectedFiles.clear();
        selectedFiles.addAll(fileInfoList);

        // More than one item gets the plural confirmation text; one item, or an empty list, gets
        // the singular one.
        String message = fileInfoList.size() > 1 ? context.getString(R.string.txt_confirm_delete_mutil_file)
                : context.getString(R.string.txt_confirm_delete_file);

        deleteDialog = new MaterialDialog.Builder(context)
                .content(message)
                .negativeText(context.getString(R.string.cancel))
                .positiveText(context.getString(R.string.ok))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // The permission check runs at confirm time over selectedFiles. Without
                        // permission for an isPathLocked item, nothing is deleted.
                        if (hasAccessingItem(context, selectedFiles)) {
                            if (!StorageHelper.isPermissionGranted(context)) {
                                actionCallback.showEmptyView();
                                return;
                            }
                        }
                        recycleBinEnabled = true;
                        executePendingOperation(context);
                    }
                })
                .build();

        deleteDialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        deleteDialog.show();
    }

    /**
     * Delete prompt with a checkbox. When origin is "recycler_bin" (any case) there is no checkbox
     * and the service route is forced. Otherwise the checkbox starts from the "RECYCLE_BIN"
     * preference, and confirming stores the choice back into that preference.
     */
    public void showRecycleBinDeleteDialog(@NonNull Context context, @NonNull List<FileInfo> fileInfoList, String origin) {
        if (deleteDialog != null && deleteDialog.isShowing()) {
            return;
        }
        if (isOperationBlocked(context, fileInfoList)) {
            return;
        }
        // Read before the builder is set up, because the checkbox's initial state and the first
        // message depend on it.
        recycleBinEnabled = Prefs.getValue(context, "RECYCLE_BIN", false);
        // Created now and captured by the positive callback for the branch that deletes without
        // the service.
        final FileDeleter deleter = new FileDeleter(context);
        selectedFiles.clear();
        selectedFiles.addAll(fileInfoList);
        pendingOperation = null;
        pendingOperation = Type.DELETE;
        // origin becomes the fileType carried by FileDelete if the service route is taken.
        this.fileType = origin;
        if (fileInfoList.size() > 1) {
            deleteMessage = context.getString(R.string.txt_confirm_delete_mutil_file);
            recycleBinMessage = context.getString(R.string.txt_confirm_move_recycle_bin);
        } else {
            deleteMessage = context.getString(R.string.txt_confirm_delete_file);
            recycleBinMessage = context.getString(R.string.txt_confirm_move_at_file_recycle_bin);
        }
        MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
                .negativeText(context.getString(R.string.cancel))
                .positiveText(context.getString(R.string.ok))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        if (hasAccessingItem(context, fileInfoList)) {
                            if (!StorageHelper.isPermissionGranted(context)) {
                                actionCallback.showEmptyView();
                                return;
                            }
                        }
                        if (!origin.equalsIgnoreCase("recycler_bin")) {
                            Prefs.putValue(context, "RECYCLE_BIN", recycleBinEnabled);
                        }
                        // True routes through executePendingOperation (Type.DELETE, so
                        // startDeleteService) and then tells a MainActivity host
                        // onBackStateChanged(false). False deletes selectedFiles directly with
                        // FileDeleter.
                        if (recycleBinEnabled) {
                            executePendingOperation(context);
                            if (context instanceof MainActivity) {
                                ((MainActivity) context).onBackStateChanged(false);
                            }
                        } else {
                            deleter.deleteFiles(selectedFiles);
                        }
                    }
                });
        if (origin.equalsIgnoreCase("recycler_bin")) {
            // Forced to true before the content is chosen, so deleting from inside the recycle bin
            // always goes through the service.
            recycleBinEnabled = true;
            builder.content(fileInfoList.size() == 1 ?
                    context.getString(R.string.message_delete_1_recyclebin)
                    : context.getString(R.string.message_delete_n_recyclebin));
        } else {
            builder.checkBoxPrompt(context.getString(R.string.lbl_permanently_delete), recycleBinEnabled, new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checkButton) {
                    recycleBinEnabled = checkButton;
                    // Swaps the message live as the box is toggled. deleteDialog is assigned when
                    // the builder is built below, before the dialog is shown, so it is set by the
                    // time the listener can fire.
                    deleteDialog.setContent(recycleBinEnabled ? deleteMessage : recycleBinMessage);
                }
            });
            builder.content(recycleBinEnabled ? deleteMessage : recycleBinMessage);
        }
        deleteDialog = builder.build();
        // Sets the message again on the built dialog so it matches recycleBinEnabled as it stands
        // now.
        deleteDialog.setContent(recycleBinEnabled ? deleteMessage : recycleBinMessage);
        deleteDialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        deleteDialog.show();
    }

    public void showEmptyRecycleBinDialog(@NonNull Context context, @NonNull List<FileInfo> fileInfoList) {
        // Takes the caller's list object itself and forces the service route. There is no
        // isShowing guard, and the dialog is not kept in a field.
        selectedFiles = fileInfoList;
        pendingOperation = Type.DELETE;
        recycleBinEnabled = true;
        new MaterialDialog.Builder(context).
                negativeText(context.getString(R.string.cancel))
                .positiveText(context.getString(R.string.ok))
                .content(R.string.message_empty_recycle_bin)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        executePendingOperation(context);
                    }
                })
                .show();
    }

    //endregion

    //region Zip then execute action zip

    public void showZipDialog(@NonNull final Context context, @NonNull List<FileInfo> listFileInfo, @NonNull final String nameGoUp, @NonNull final String currentPath) {
        // Asks for an archive name and zips selectedFiles into the currentPath argument folder.
        // That argument shadows the field of the same name: it becomes zipSourceDir and the
        // currentPath field is left unchanged. The field is not cleared by setOperationPath
        // either, because this method never calls it.
        if (zipDialog != null && zipDialog.isShowing()) {
            return;
        }
        if (context == null) {
            return;
        }
        this.context = context;
        pendingOperation = null;
        zipSourceDir = "";
        selectedFiles.clear();
        selectedFiles.addAll(listFileInfo);
        this.zipSourceDir = currentPath;
        pendingOperation = Type.ZIP;

        zipDialog = new MaterialDialog.Builder(context)
                .content(R.string.lbl_input_zip)
                .inputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_CLASS_TEXT)
                .input(context.getString(R.string.lbl_new_file_zip), FileNameUtils.getBaseName(nameGoUp), new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {

                    }
                })
                .negativeText(context.getString(R.string.cancel))
                .positiveText(context.getString(R.string.lbl_compress))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // An empty or invalid name, or one with "/", only shows a toast. Otherwise
                        // the target is built, e.g. zipSourceDir "/x/Docs" and name "report" give
                        // "/x/Docs/report.zip". An existing file at that path also stops the zip.
                        zipName = dialog.getInputEditText().getText().toString().trim();
                        if (zipName.isEmpty()) {
                            ToastUtils.showToast(context,context.getString(R.string.message_name_can_not_empty));
                            return;
                        }
                        if (!FileNameUtils.isValidName(zipName) || zipName.contains("/")) {
                            ToastUtils.showToast(context,context.getString(R.string.message_extract_failed) + " " + zipName);
                            return;
                        }
                        zipTargetPath = zipSourceDir + "/" + zipName + ".zip";
                        if (hasAccessingItem(context, selectedFiles)) {
                            if (!StorageHelper.isPermissionGranted(context)) {
                                actionCallback.showEmptyView();
                                return;
                            }
                        }
                        File out = new File(zipTargetPath);
                        if (out.exists()) {
                            ToastUtils.showToast(context,context.getString(R.string.txt_file_exist));
                            return;
                        }
                        executePendingOperation(context);
                    }
                })
                .build();

        zipDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Selects the whole prefilled base name, e.g. all 6 characters of "photos", so
                // typing replaces it. An empty base name selects nothing.
                int index = FileNameUtils.getBaseName(nameGoUp).length();
                if (index > 0) {
                    zipDialog.getInputEditText().setSelection(0, index);
                }
            }
        });

        zipDialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        zipDialog.show();
    }

    /**
     * True, after a toast, when PlaybackManager's current file path contains path as text. For
     * example, renaming /a/Music is blocked while /a/Music/x.mp3 plays, and so is renaming /a/Mus,
     * because that text is also contained in the playing path.
     */
    private boolean isRenameBlocked(@NonNull Context context, String path) {
        FileInfo currentTrack = PlaybackManager.getCurrentFile();
        if (currentTrack != null && currentTrack.getPath().contains(path)) {
            ToastUtils.showToast(context, context.getString(R.string.message_can_not_rename_accessing_item));
            return true;
        }
        return false;
    }

    /**
     * Asks for a new name for the item at path, prefilled with its current name, and hands a
     * valid, changed name to executePendingOperation as Type.RENAME.
     */
    public void showRenameDialog(@NonNull final Context context, @NonNull final String path) {
        if (renameDialog != null && renameDialog.isShowing()) {
            return;
        }
        if (context == null) {
            return;
        }
        if (isRenameBlocked(context, path)) {
            return;
        }
        pendingOperation = null;
        pendingOperation = Type.RENAME;
        // Clears every other operation path and fileType, and stores path as renamePath before the
        // dialog opens.
        setOperationPath(path, Type.RENAME);
        final File file = new File(path);
        renameDialog = new MaterialDialog.Builder(context)
                .content(R.string.lbl_input_new_name)
                .inputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_CLASS_TEXT)
                .input(context.getString(R.string.lbl_new_file_name), file.getName(), new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {

                    }
                })
                .negativeText(context.getString(R.string.cancel))
                .positiveText(context.getString(R.string.lbl_change))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        newName = dialog.getInputEditText().getText().toString();
                        newName = newName.trim();
                        if (newName.isEmpty()) {
                            ToastUtils.showToast(context, context.getString(R.string.message_name_can_not_empty));
                            return;
                        }

                        // Names longer than 250 characters are refused. A name equal to the
                        // current one returns without doing anything.
                        if (newName.length() > 250) {
                            ToastUtils.showToast(context, context.getString(R.string.message_filename_too_long));
                            return;
                        }

                        if (newName.equals(file.getName())) {
                            return;
                        }

                        // For an isPathLocked path, permission must be granted before the rename
                        // runs.
                        if (StorageHelper.isPathLocked(context, path)) {
                            if (!StorageHelper.isPermissionGranted(context)) {
                                actionCallback.showEmptyView();
                                return;
                            }
                        }

                        executePendingOperation(context);
                    }
                })
                .build();
        renameDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // For files only, the selection stops before the last dot, e.g. "notes.txt"
                // selects "notes". A leading-dot name such as ".bashrc" (index 0) and folders
                // select nothing.
                if (file.isFile()) {
                    int index = file.getName().lastIndexOf(".");
                    if (index > 0) {
                        renameDialog.getInputEditText().setSelection(0, index);
                    }
                }
            }
        });

        renameDialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        renameDialog.show();
    }

    /**
     * Asks for a name and, if root/name.txt does not exist yet, opens the text editor on that
     * path. The file itself is not created here.
     */
    public void showCreateFileDialog(@NonNull final Context context, @NonNull final String path) {
        if (createDialog != null && createDialog.isShowing()) {
            return;
        }
        if (context == null) {
            return;
        }
        pendingOperation = null;
        pendingOperation = Type.CREATE_FILE;

        createDialog = new MaterialDialog.Builder(context)
                .content(R.string.lbl_create_new_file)
                .inputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_CLASS_TEXT)
                .input(context.getString(R.string.lbl_input_file_name), "", new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {

                    }
                })
                .negativeText(context.getString(R.string.cancel))
                .positiveText(context.getString(R.string.lbl_create))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        String fileName = "";
                        // Guards against a missing edit box by treating it as an empty name, which
                        // only shows the empty-name toast.
                        if (dialog.getInputEditText() == null) {
                            fileName = "";
                        } else {
                            fileName = dialog.getInputEditText().getText().toString().trim();
                        }
                        if (fileName.isEmpty()) {
                            ToastUtils.showToast(context, context.getString(R.string.message_name_can_not_empty));
                            return;
                        }
                        // The operation path is recorded only at confirm time, which fills
                        // createFileParent; setOperationPath also clears the other paths and
                        // fileType.
                        setOperationPath(path, Type.CREATE_FILE);
                        newFileName = fileName + ".txt";
                        File file = new File(path, newFileName);
                        if (file.exists()) {
                            ToastUtils.showToast(context, context.getString(R.string.txt_file_exist));
                        } else {
                            if (StorageHelper.isPathLocked(context, path)) {
                                if (!StorageHelper.isPermissionGranted(context)) {
                                    actionCallback.showEmptyView();
                                    return;
                                }
                            }
                            executePendingOperation(context);
                        }
                    }
                })
                .build();
        createDialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        createDialog.show();
    }

    /**
     * First step of extracting: a plain confirmation. Only its positive button opens
     * showExtractNameDialog with the same path.
     */
    public void showExtractDialog(@NonNull final Context context, @NonNull final String path) {
        if (extractConfirmDialog != null && extractConfirmDialog.isShowing()) {
            return;
        }
        if (context == null) {
            return;
        }

        extractConfirmDialog = new MaterialDialog.Builder(context)
                .content(context.getString(R.string.btn_extract_file))
                .negativeText(context.getString(R.string.cancel))
                .positiveText(context.getString(R.string.btn_extract_file))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        showExtractNameDialog(context, path);
                    }
                })
                .build();
        extractConfirmDialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        extractConfirmDialog.show();
    }

    /**
     * Asks for the name of the folder to extract into, prefilled with the archive's base name,
     * e.g. "photos" for "photos.zip". The folder is created next to the archive.
     */
    public void showExtractNameDialog(@NonNull final Context context, @NonNull final String path) {
        if (extractDialog != null && extractDialog.isShowing()) {
            return;
        }
        if (context == null) {
            return;
        }
        pendingOperation = null;
        pendingOperation = Type.EXTRACT;
        final File file = new File(path);
        // Records path as extractSourcePath and clears the other paths and fileType, before the
        // dialog shows.
        setOperationPath(path, Type.EXTRACT);

        extractDialog = new MaterialDialog.Builder(context)
                .content(R.string.input_file_extract)
                .inputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_CLASS_TEXT)
                .input(context.getString(R.string.lbl_new_file_extract), FileNameUtils.getBaseName(file.getName()), new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {

                    }
                })
                .negativeText(context.getString(R.string.cancel))
                .positiveText(context.getString(R.string.btn_extract_file))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        extractName = dialog.getInputEditText().getText().toString();
                        extractName = extractName.trim();
                        if (extractName.isEmpty()) {
                            ToastUtils.showToast(context, context.getString(R.string.message_name_can_not_empty));
                            return;
                        }
                        // Typing the archive's own full name, e.g. "photos.zip", returns without
                        // extracting.
                        if (extractName.equals(file.getName())) {
                            return;
                        }
                        if (StorageHelper.isPathLocked(context, path)) {
                            if (!StorageHelper.isPermissionGranted(context)) {
                                actionCallback.showEmptyView();
                                return;
                            }
                        }
                        executePendingOperation(context);
                    }
                })
                .build();
        extractDialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        extractDialog.show();
    }

    /**
     * Asks for a folder name. Inside the copy picker (copyMode) Type.COPY stays pending and the
     * folder is made through createFolderInPicker. Elsewhere Type.CREATE_FOLDER is set and the
     * folder is made by executePendingOperation under path.
     */
    public void showCreateFolderDialog(@NonNull final Context context, @NonNull final String path) {
        if (createDialog != null && createDialog.isShowing()) {
            return;
        }
        if (context == null) {
            return;
        }
        pendingOperation = null;
        if (copyMode) {
            pendingOperation = Type.COPY;
        } else {
            pendingOperation = Type.CREATE_FOLDER;
        }
        createDialog = new MaterialDialog.Builder(context)
                .content(R.string.lbl_create_new_folder)
                .inputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_CLASS_TEXT)
                .input(context.getString(R.string.lbl_input_folder_name), "", new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {

                    }
                })
                .negativeText(context.getString(R.string.cancel))
                .positiveText(context.getString(R.string.lbl_create))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        newFolderName = dialog.getInputEditText().getText().toString().trim();
                        if (newFolderName.isEmpty()) {
                            ToastUtils.showToast(context, context.getString(R.string.message_name_can_not_empty));
                            return;
                        }

                        // setOperationPath is skipped in the picker because it would clear
                        // currentPath and fileType, which the pending copy or move still needs.
                        if (!copyMode) setOperationPath(path, Type.CREATE_FOLDER);
                        if (StorageHelper.isPathLocked(context, path)) {
                            if (!StorageHelper.isPermissionGranted(context)) {
                                actionCallback.showEmptyView();
                                return;
                            }
                        }

                        // Inside the copy picker the folder is made through createFolderInPicker,
                        // which reloads the listing. pendingOperation is still COPY, so the later
                        // confirm copies into the picked folder.
                        if (copyMode) {
                            createFolderInPicker(FileActionHelper.this.context, path, newFolderName);
                        } else {
                            executePendingOperation(context);
                        }
                    }
                })
                .build();
        createDialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        createDialog.show();
    }

    /**
     * Makes the same StorageHelper.createFolder call, with parent and name, that the CREATE_FOLDER
     * branch makes. On success it drops all caches, broadcasts REFRESH_DATA_FRAGMENT and reloads
     * path in the target picker. On failure it only shows the message.
     */
    public void createFolderInPicker(@NonNull Context context, @NonNull String path, @NonNull String folderName) {
        // Reloads path, the folder the picker was showing, so the new folder appears in the list.
        // currentPath is not changed.
        FileResult result = StorageHelper.createFolder(context, path, folderName);
        StorageHelper.showMessage(context, result.getMessage());
        if (!result.isSuccess()) {
            return;
        }
        CacheHolder.releaseAll();
        context.sendBroadcast(new Intent("REFRESH_DATA_FRAGMENT"));
        loadDirectory(path);
    }

    /**
     * Runs whatever pendingOperation names, using the fields the dialogs filled. Each type is
     * tested in turn, but the field holds a single value, so only one branch runs.
     * pendingOperation is not reset afterwards, so a second call repeats the same operation with
     * the fields as they stand then.
     */
    public void executePendingOperation(@NonNull Context context) {
        if (pendingOperation == null) {
            return;
        }
        // The default cache is cleared before any branch runs, whatever the operation is.
        CacheHolder.getDefault().clear();
        if (pendingOperation.equals(Type.COPY)) {
            if (moveMode) {
                startMoveService(context);
            } else {
                startCopyService(context);
            }
        }

        if (pendingOperation.equals(Type.DELETE)) {
            if (recycleBinEnabled) {
                startDeleteService(context);
            } else {
                // recycleBinEnabled false: selectedFiles are removed at once with FileDeleter,
                // without the service.
                FileDeleter deleter = new FileDeleter(context);
                deleter.deleteFiles(selectedFiles);
            }

        }
        if (pendingOperation.equals(Type.CREATE_FOLDER)) {
            FileResult result = StorageHelper.createFolder(context, createFolderParent, newFolderName);
            StorageHelper.showMessage(context, result.getMessage());
            // A failed creation only shows its message; the caches and fragments are refreshed
            // only on success.
            if (!result.isSuccess()) {
                return;
            }

            CacheHolder.releaseAll();
            context.sendBroadcast(new Intent("REFRESH_DATA_FRAGMENT"));
        }

        if (pendingOperation.equals(Type.CREATE_FILE)) {
            // The "KEY_APP_IS_UNLOCKED" preference is set to true before the editor is launched.
            Prefs.putValue(context, "KEY_APP_IS_UNLOCKED", true);
            Intent editorIntent = new Intent(context, TextEditorActivity.class);
            editorIntent.setAction("ACTION_NEW_LOCAL_FILE");
            // Joins parent and name with exactly one slash, e.g. "/a/" or "/a" with "x.txt" both
            // give "/a/x.txt". An Activity context starts the editor for result with request code
            // 1008; any other context uses startActivity.
            editorIntent.putExtra("PATH_TEXT", createFileParent.endsWith("/")
                    ? (createFileParent + newFileName)
                    : (createFileParent + "/" + newFileName));
            if (context instanceof Activity) {
                ((Activity) context).startActivityForResult(editorIntent, 1008);
            } else {
                context.startActivity(editorIntent);
            }
            createFileParent = "";
        }

        if (pendingOperation.equals(Type.ZIP)) {
            startZipService(context);
        }

        if (pendingOperation.equals(Type.EXTRACT)) {
            startExtractService(context);
        }

        if (pendingOperation.equals(Type.RENAME)) {
            Logger.debug("action Rename");
            Logger.debug("mPathRename: " + renamePath);
            Logger.debug("newName: " + newName);
            final String oldExt = FileNameUtils.getExtension(renamePath);
            String newExt = FileNameUtils.getExtension(newName);

            // Asks first when a file's extension changes, e.g. "a.jpg" to "a.png". A change of
            // case only, such as "a.JPG" to "a.jpg", a folder, or a null old extension renames at
            // once.
            if (oldExt != null && !oldExt.equalsIgnoreCase(newExt) && !(new File(renamePath).isDirectory())) {
                new AlertDialog.Builder(context)
                        .setMessage(R.string.message_change_extension)
                        .setPositiveButton(R.string.ok, (dialog, which) -> onRenameConfirmed(context, dialog, which))
                        .setNegativeButton(R.string.cancel, (dialog, which) -> onRenameCancelled(dialog, which))
                        .show();
            } else {
                applyRename(context);
            }
        }
    }

    private void onRenameConfirmed(@NonNull Context context, DialogInterface dialog, int which) {
        applyRename(context);
    }

    /**
     * Emptying renamePath leaves nothing to rename afterwards.
     */
    private void onRenameCancelled(DialogInterface dialog, int which) {
        renamePath = "";
    }

    //Rename operation execute here
    private void applyRename(@NonNull Context context) {
        String newPath = "";
        String parentPath = new File(renamePath).getParent();
        FileResult result = StorageHelper.renameTo(context, newName, renamePath);
        StorageHelper.showMessage(context, result.getMessage());
        if (result.isSuccess()) {
            try {
                // The new path is the old parent plus the new name, e.g. /a/old.txt with "new.txt"
                // gives /a/new.txt.
                newPath = parentPath + "/" + newName;
                new File(newPath).lastModified();
                Date lastModDate = new Date(System.currentTimeMillis());
                new File(newPath).setLastModified(lastModDate.getTime());
                FileInfo fileItem = StorageHelper.createFileInfo(new File(newPath), context);
                //Carry the mark of the old path over to the renamed file
                if (BaseApplication.getInstance().getManager().isBookMarked(renamePath)) {
                    fileItem.idFileMark = BaseApplication.getInstance().getManager().getBookMarkId(renamePath);
                    BaseApplication.getInstance().getManager().updateBookMark(fileItem);
                }
            } catch (Exception e) {
                Logger.error(e);
            }

            // The cache release and the REFRESH_DATA_FRAGMENT broadcast wait 500 ms. new Handler()
            // binds to the calling thread's looper, which here is the thread that runs the dialog
            // callbacks.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    CacheHolder.releaseAll();
                    context.sendBroadcast(new Intent("REFRESH_DATA_FRAGMENT"));
                }
            }, 500);
        }
        renamePath = "";
    }

    /**
     * extractSourcePath is set by setOperationPath with Type.EXTRACT.
     */
    private void startExtractService(@NonNull Context context) {
        // The permission check is repeated here because executePendingOperation can also be
        // reached from other callers.
        if (StorageHelper.isPathLocked(context, extractSourcePath)) {
            if (!StorageHelper.isPermissionGranted(context)) {
                actionCallback.showEmptyView();
                return;
            }
        }
        FileExtract fileExtract = new FileExtract();
        fileExtract.pathExtractSource = extractSourcePath;
        // The target folder sits next to the archive, e.g. "/d/photos.zip" with extractName
        // "photos" gives "/d/photos".
        fileExtract.pathExtractTarget = new File(extractSourcePath).getParentFile().getAbsolutePath() + "/" + extractName;
        Intent extractIntent = new Intent(context, ActionWithFileService.class);
        extractIntent.putExtra("FILE_EXTRACT", fileExtract);
        ContextCompat.startForegroundService(context, extractIntent);
    }

    /**
     * Sends the archive request to the service. listFiles is selectedFiles itself, and pathSource
     * is the folder the archive is written into.
     */
    public void startZipService(@NonNull Context context) {
        if (hasAccessingItem(context, selectedFiles)) {
            if (!StorageHelper.isPermissionGranted(context)) {
                actionCallback.showEmptyView();
                return;
            }
        }

        final FileZip fileZip = new FileZip();
        fileZip.fileType = fileType;
        fileZip.pathZip = zipTargetPath;
        fileZip.listFiles = selectedFiles;
        fileZip.pathSource = zipSourceDir;

        Intent intentZip = new Intent(context, ActionWithFileService.class);
        intentZip.putExtra("FILE_ZIP", fileZip);
        ContextCompat.startForegroundService(context, intentZip);
    }

    //endregion

    //region Separator

    public void startCopyToTarget(@NonNull Context context, @NonNull List<FileInfo> fileItemList, @NonNull String path, String typeFragment) {
        // Copies fileItemList straight into path without the picker. It expects at least one item,
        // because the source folder is the parent of the first one. Unlike startCopyService, there
        // is no name-conflict check here.
        if (StorageHelper.isPathLocked(context, path)) {
            if (!StorageHelper.isPermissionGranted(context)) {
                actionCallback.showEmptyView();
                return;
            }
        }
        final FileCopyMove fileCopyMove = new FileCopyMove();
        fileCopyMove.fileType = typeFragment;
        fileCopyMove.from = new File(fileItemList.get(0).getPath()).getParent();
        fileCopyMove.to = path;
        fileCopyMove.isMoveFiles = false;
        // Recording path as currentPath makes later picker code and conflict checks refer to this
        // target.
        this.currentPath = path;
        // excludeSubfolders changes the caller's list in place before it is stored in the request.
        fileCopyMove.listFiles = excludeSubfolders(fileItemList, path);

        Intent intent = new Intent(context, ActionWithFileService.class);
        intent.putExtra("FILE_COPY", fileCopyMove);
        ContextCompat.startForegroundService(context, intent);
    }

    /**
     * Drops, in place, every item that is the target or one of its parent folders, so a folder is
     * never copied into itself or into one of its own subfolders. Example: copying /sdcard/a to
     * /sdcard/a/b drops /sdcard/a, while copying it to /sdcard/ab keeps it. It walks backwards
     * so a removal does not shift the items still to be checked. The caller's list is changed
     * and then returned.
     */
    private List<FileInfo> excludeSubfolders(List<FileInfo> files, String to) {
        for (int i = files.size() - 1; i >= 0; i--) {
            if ((to + "/").startsWith(files.get(i).getPath() + "/")) {
                files.remove(i);
            }
        }
        return files;
    }

    /**
     * Starts a copy of selectedFiles into currentPath after checking permission for the target and
     * refusing if any item's name already exists there.
     */
    public void startCopyService(@NonNull Context context) {
        if (StorageHelper.isPathLocked(context, currentPath)) {
            if (!StorageHelper.isPermissionGranted(context)) {
                actionCallback.showEmptyView();
                return;
            }
        }

        if (!checkNameConflict(context)) {
            return;
        }

        FileCopyMove fileCopyMove = buildCopyMove();
        fileCopyMove.isMoveFiles = false;

        Intent intent = new Intent(context, ActionWithFileService.class);
        intent.putExtra("FILE_COPY", fileCopyMove);
        ContextCompat.startForegroundService(context, intent);

    }

    /**
     * True if any item's path passes StorageHelper.isPathLocked. The loop checks every item even
     * after a match; an empty list gives false.
     */
    public boolean hasAccessingItem(@NonNull Context context, @NonNull List<FileInfo> listItems) {
        boolean hasAccessingFile = false;
        for (int i = 0; i < listItems.size(); i++) {
            if (StorageHelper.isPathLocked(context, listItems.get(i).getPath())) {
                hasAccessingFile = true;
            }
        }
        return hasAccessingFile;
    }

    public void startMoveService(@NonNull Context context) {
        // Either side needing permission is enough to require it.
        if (StorageHelper.isPathLocked(context, currentPath) || hasAccessingItem(context, selectedFiles)) {
            //Permission is needed for both the source and the destination.
            if (!StorageHelper.isPermissionGranted(context)) {
                actionCallback.showEmptyView();
                return;
            }
        }

        // A move into the folder the items already sit in finds every name there, so it stops with
        // the file-exists toast.
        if (!checkNameConflict(context)) {
            return;
        }

        FileCopyMove fileCopyMove = buildCopyMove();
        fileCopyMove.isMoveFiles = true;

        Intent intent = new Intent(context, ActionWithFileService.class);
        intent.putExtra("FILE_COPY", fileCopyMove);
        ContextCompat.startForegroundService(context, intent);

    }

    /**
     * listFiles refers to selectedFiles itself, without the items that contain currentPath.
     * Callers set isMoveFiles.
     */
    private FileCopyMove buildCopyMove() {
        FileCopyMove fileCopyMove = new FileCopyMove();
        // The source folder is taken from the first selected item before excludeSubfolders runs,
        // so it comes from that item even if it is later dropped. selectedFiles must not be empty.
        fileCopyMove.from = new File(selectedFiles.get(0).getPath()).getParent();
        fileCopyMove.to = currentPath;
        fileCopyMove.fileType = fileType;
        fileCopyMove.listFiles = excludeSubfolders(selectedFiles, currentPath);
        return fileCopyMove;
    }

    /**
     * True as soon as one selected name already exists in currentPath, e.g. copying a.txt into a
     * folder that holds a.txt. One conflict stops the whole batch.
     */
    private boolean hasNameConflict() {
        for (int i = 0; i < selectedFiles.size(); i++) {
            File targetFile = new File(currentPath, selectedFiles.get(i).getName());
            if (targetFile.exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shows the file-exists toast and returns false on any conflict; the caller then starts
     * nothing.
     */
    private boolean checkNameConflict(@NonNull Context context) {
        if (hasNameConflict()) {
            ToastUtils.showToast(context, context.getString(R.string.txt_file_exist));
            return false;
        }
        return true;
    }

    /**
     * Sends selectedFiles to the service for deletion. Only the parent of the first item is
     * recorded and checked for permission, and the request carries selectedFiles itself. The list
     * must not be empty.
     */
    public void startDeleteService(@NonNull Context context) {
        deletePath = new File(selectedFiles.get(0).getPath()).getParent();
        if (StorageHelper.isPathLocked(context, deletePath)) {
            if (!StorageHelper.isPermissionGranted(context)) {
                actionCallback.showEmptyView();
                return;
            }
        }
        FileDelete fileDelete = new FileDelete();
        fileDelete.fileType = fileType;
        fileDelete.path = deletePath;
        fileDelete.listFileInfo = selectedFiles;

        Intent intentDelete = new Intent(context, ActionWithFileService.class);
        intentDelete.putExtra("FILE_DELETE", fileDelete);
        ContextCompat.startForegroundService(context, intentDelete);
    }

    /**
     * Resets the operation paths and fileType, then stores parentPath in the one field type uses:
     * createFolderParent, createFileParent, renamePath, deletePath or extractSourcePath.
     * createFileParent is never reset here, and a null type only resets.
     */
    public void setOperationPath(String parentPath, @Nullable Type type) {
        createFolderParent = "";
        currentPath = "";
        deletePath = "";
        renamePath = "";
        extractSourcePath = "";
        fileType = null;

        if (type == null) {
            return;
        }

        if (type == Type.CREATE_FOLDER) {
            createFolderParent = parentPath;
        }

        if (type == Type.CREATE_FILE) {
            createFileParent = parentPath;
        }

        if (type == Type.RENAME) {
            renamePath = parentPath;
        }

        if (type == Type.DELETE) {
            deletePath = parentPath;
        }

        if (type == Type.EXTRACT) {
            extractSourcePath = parentPath;
        }
    }

//endregion

    public static boolean setAsWallpaper(final Activity activity, FileInfo fileInfo) {
        // Loads the picture, scales it to the screen size and sets it as wallpaper. It returns
        // true on success and false after logging any exception. It runs on the calling thread.
        File pictureFile = new File(fileInfo.getPath());
        WallpaperManager wm = WallpaperManager.getInstance(activity);

        try {
            DisplayMetrics dm = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            int screenHeight = dm.heightPixels;
            int screenWidth = dm.widthPixels;

            Bitmap bitmap = new BitmapLoader(activity).load(pictureFile);
            // FileUtils.scaleBitmap is given height before width, unlike suggestDesiredDimensions
            // below, which takes width first.
            Bitmap scaledBitmap = FileUtils.scaleBitmap(bitmap, screenHeight, screenWidth);

            // Steps of 1 on both axes and desired dimensions equal to the screen size set up a
            // wallpaper that fills one screen.
            wm.setWallpaperOffsetSteps(1f, 1f);
            wm.suggestDesiredDimensions(screenWidth, screenHeight);
            wm.setBitmap(scaledBitmap);
            return true;
        } catch (IOException e) {
            Logger.error(e);
            return false;
        } catch (Exception e) {
            Logger.error(e);
            return false;
        }
    }



    /**
     * Passes the path straight to FileOpener.openFile with the given context.
     */
    public void openFile(final Context context, String item) {
        FileOpener.openFile(context, item);
    }

    private boolean isOperationBlocked(@NonNull Context context, List<FileInfo> listFileInfo) {
        return false;
    }
}
