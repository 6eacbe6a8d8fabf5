/*
 * Screen that loads a text file in the background, shows it read-only and lets the user switch to
 * editing and save. The intent action picks one of four modes: new or existing local file, or new
 * or existing cloud file. The cloud modes also set up a saver for Google Drive, Dropbox, OneDrive
 * or Box. A save always writes the text to the local path first. In cloud modes the provider task
 * then uploads that file, and its result hook calls handleCloudResult or handleCloudUpdateResult.
 * These handlers maintain the shared fields modified, action, path and cloudPathId, and they run
 * an optional onSaved callback that closes the screen when saving on exit.
 */
package com.obralix.filemanager.viewer.texteditor;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.utils.Logger;
import com.utility.Prefs;
import com.utils.ToastUtils;
import com.obralix.filemanager.AppConfig;
import com.obralix.filemanager.activities.base.BaseActivity;
import com.obralix.filemanager.ads.admob.AdManager;
import com.obralix.filemanager.controller.file.FileDeleter;
import com.obralix.filemanager.models.CloudActionMessageObject;
import com.obralix.filemanager.observer.ObserverService;
import com.obralix.filemanager.util.FileNameUtils;
import com.obralix.filemanager.util.FileOpener;
import com.obralix.filemanager.util.FileResult;
import com.obralix.filemanager.util.FileUtils;
import com.obralix.filemanager.util.TaskInfo;
import com.obralix.filemanager.cache.CacheHolder;
import com.obralix.filemanagerpro.v2.R;

import java.io.File;
import java.lang.ref.WeakReference;

public class TextEditorActivity extends BaseActivity {
    View rootView;
    EditText editText;
    MenuItem editMenuItem, saveMenuItem;
    ProgressBar loadingProgress;
    View warningLayout;
    View openWithButton;
    LoadFileTask loadTask;
    String path;
    /**
     * Cloud fields default to empty strings and are filled from the intent only in the two cloud
     * actions.
     */
    String cloudType = "", cloudFileName = "", cloudPathId = "", cloudParentPathId = "";
    GoogleDriveSaver driveSaver;
    DropboxSaver dropboxSaver;
    OneDriveSaver oneDriveSaver;
    BoxHelper boxHelper;
    String action;
    /**
     * Set only by LoadFileTask once the file is read. Until then it is false, so the menu hides
     * edit and save.
     */
    boolean editable = false;
    /**
     * Becomes true on any text change or when Edit is tapped. save clears it, and failed saves set
     * it back. With editable, it decides whether leaving asks to save.
     */
    boolean modified = false;
    LinearLayout bannerLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text_editor);

        rootView = findViewById(R.id.root_view);
        editText = (EditText) findViewById(R.id.text_editor_content);
        loadingProgress = (ProgressBar) findViewById(R.id.text_editor_loading);
        warningLayout = findViewById(R.id.layout_warning_file_too_large);
        openWithButton = findViewById(R.id.bt_open_with);
        // Created once here and executed at most once below, since an AsyncTask cannot run twice.
        loadTask = new LoadFileTask(this);

        Intent intent = getIntent();
        action = intent.getAction();
        // An intent without an action is treated as editing an existing local file.
        if (action == null) {
            action = "ACTION_EDIT_LOCAL_FILE";
        }

        switch (action) {
            case "ACTION_NEW_LOCAL_FILE":
            case "ACTION_EDIT_LOCAL_FILE":
                path = getIntent().getStringExtra("PATH_TEXT");
                break;

            case "ACTION_NEW_CLOUD_FILE":
                cloudType = intent.getStringExtra("CLOUD_TYPE");
                cloudFileName = intent.getStringExtra("CLOUD_FILE_NAME");
                cloudParentPathId = intent.getStringExtra("CLOUD_PARENT_PATH_ID");
                // For a new cloud file the path is the provider's cloud root plus the name. With a
                // root of R and name "a.txt", path is R/a.txt. The file is only created there by
                // the first save.
                path = FileUtils.getCloudRoot(this, cloudType) + "/" + cloudFileName;
                initCloudSaver();
                break;

            case "ACTION_EDIT_CLOUD_FILE":
                cloudType = intent.getStringExtra("CLOUD_TYPE");
                cloudPathId = intent.getStringExtra("CLOUD_PATH_ID");
                cloudParentPathId = intent.getStringExtra("CLOUD_PARENT_PATH_ID");
                cloudFileName = intent.getStringExtra("CLOUD_FILE_NAME");
                path = intent.getStringExtra("PATH_TEXT");
                // A path given in the intent takes precedence. Otherwise the cached copy's path is
                // derived from provider, file id and name.
                if (TextUtils.isEmpty(path)) {
                    path = FileUtils.getCloudFilePath(this, cloudType, cloudPathId, cloudFileName);
                }
                initCloudSaver();
                break;
        }

        String name = FileNameUtils.getFileName(path);

        setSupportActionBar((Toolbar) findViewById(R.id.tool_bar));
        ActionBar actionBar = getSupportActionBar();
        assert actionBar != null;
        actionBar.setTitle(name);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Without a path nothing is loaded, no open-with handler is set, and the editor stays in
        // its initial state.
        if (path != null) {
            openWithButton.setOnClickListener(v -> openWith(v));
            ObserverService.sendUntrackPath(this, path);
            loadTask.execute(path);
        }

        bannerLayout = (LinearLayout) findViewById(R.id.ll_banner_main);
        if (AppConfig.isAdsEnabled) {
            AdManager.loadBanner(bannerLayout, AdManager.smallBanner);
        } else {
            bannerLayout.setVisibility(View.GONE);
        }
    }

    private void openWith(View view) {
        File file = new File(path);
        FileUtils.openWith(file, this);
    }

    /**
     * Creates only the saver that matches cloudType, so the other three fields stay null.
     * saveToCloud switches on the same strings and therefore reaches the one that exists. An
     * unmatched type creates no saver.
     */
    public void initCloudSaver() {
        switch (cloudType) {
            case "GOOGLE_DRIVE":
                driveSaver = new GoogleDriveSaver(this);
                break;

            case "DROPBOX":
                dropboxSaver = new DropboxSaver(this);
                break;

            case "ONE_DRIVE":
                oneDriveSaver = new OneDriveSaver(this);
                break;

            case "BOX":
                boxHelper = new BoxHelper(this);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        Logger.debug("onBackPressed");
        Prefs.put(this, "KEY_APP_IS_UNLOCKED", true);
        // Asks to save only when the text was changed and the file is editable. Otherwise back
        // works as usual.
        if (modified && editable) {
            showSaveDialog(true);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * With saveOnExit, Cancel discards the edits and closes. OK closes only through save's onSaved
     * callback. That callback runs only after a successful write, or upload for cloud files, so a
     * failed one leaves the screen open.
     */
    private void showSaveDialog(final boolean saveOnExit) {
        Logger.debug("showAlertSaveFileInExit");
        new AlertDialog.Builder(TextEditorActivity.this)
                .setMessage(R.string.message_text_editor_save)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (saveOnExit) {
                            FileUtils.setEditMode(TextEditorActivity.this, false);
                            finish();
                        }
                    }
                })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        save(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        });
                    }
                })
                .show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_text_editor, menu);
        editMenuItem = menu.findItem(R.id.text_editor_edit);
        saveMenuItem = menu.findItem(R.id.text_editor_save);

        // Runs when the menu is first built and again after LoadFileTask calls
        // invalidateOptionsMenu. A file that cannot be edited gets no edit or save action. New
        // files open straight in edit mode with Save shown. Existing editable files start
        // read-only with Edit shown.
        if (!editable) {
            // File is not editable
            editMenuItem.setVisible(false);
            saveMenuItem.setVisible(false);
            disableEditor();

        } else if ("ACTION_NEW_LOCAL_FILE".equals(action) || "ACTION_NEW_CLOUD_FILE".equals(action)) {
            Logger.debug(action);
            editMenuItem.setVisible(false);
            saveMenuItem.setVisible(true);
            enableEditor();

        } else {
            Logger.debug(action);
            editMenuItem.setVisible(true);
            saveMenuItem.setVisible(false);
            disableEditor();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.text_editor_edit:
                // Tapping Edit marks the file as modified before any typing, so leaving afterwards
                // always asks to save.
                modified = true;
                enableEditor();
                editMenuItem.setVisible(false);
                saveMenuItem.setVisible(true);
                break;

            case R.id.text_editor_save:
                // Saving from the menu passes no callback, so the screen stays open afterwards.
                save(null);
                break;

            case android.R.id.home:
                if (modified && editable) {
                    showSaveDialog(true);
                } else {
                    // Mirrors the back path and also clears edit mode, because no save runs on
                    // this exit.
                    Prefs.put(this, "KEY_APP_IS_UNLOCKED", true);
                    FileUtils.setEditMode(TextEditorActivity.this, false);
                    finish();
                }
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    private void enableEditor() {
        Logger.debug("enableEditor");
        editText.setFocusableInTouchMode(true);
        editText.setLongClickable(true);
        editText.setFocusable(true);
        editText.requestFocus();
        // The watcher only flips modified, and it is added each time the editor is enabled.
        editText.addTextChangedListener(textWatcher);

        // Edit mode is turned off again by save, by the dialog's Cancel on exit, and by leaving
        // through Home without changes.
        FileUtils.setEditMode(TextEditorActivity.this, true);
    }


    private void disableEditor() {
        Logger.debug("disableEditor");
        editText.setFocusable(false);
        editText.setFocusableInTouchMode(false);
        editText.setLongClickable(false);
    }

    /**
     * Save text content to file
     */
    private void save(Runnable onSaved) {
        Logger.debug("save");
        // Without changes nothing is written and onSaved never runs.
        if (!modified) {
            return;
        }

        ObserverService.sendUntrackPath(this, path);
        // The observer untrack and cache release happen before the write that changes the file on
        // disk.
        CacheHolder.releaseAll();

        FileUtils.setEditMode(this, false);

        // The text is trimmed, so leading and trailing whitespace is not saved. The write happens
        // for cloud files too, because every upload task reads its content from path.
        FileResult result = FileDeleter.writeFile(this, path, editText.getText().toString().trim());
        // Cleared before the outcome is known. A failed local write sets it back, and cloud
        // callbacks do so only when they pass a failed result to the handlers.
        modified = false; // So to back pressed without modification

        // Save to local file
        if ("ACTION_NEW_LOCAL_FILE".equals(action) || "ACTION_EDIT_LOCAL_FILE".equals(action)) {
            ToastUtils.show(this, result.getMessage());
            // For local files onSaved runs only when the write succeeded, and before the file is
            // reopened.
            if (onSaved != null && result.isSuccess()) {
                onSaved.run();
            }

            // If saved successfully, open the local file again
            if (result.isSuccess()) {
                setResult(RESULT_OK);
                FileOpener.open(this, path);
            } else {
                modified = true;
            }
        } else {
            // In cloud modes the local write result is not shown. Feedback comes from the upload
            // task's own toast.
            saveToCloud(onSaved);
        }
    }

    private void saveToCloud(Runnable onSaved) {
        // Dispatches on both action and cloudType. A combination that matches no case uploads
        // nothing.
        if ("ACTION_NEW_CLOUD_FILE".equals(action)) {
            switch (cloudType) {
                case "GOOGLE_DRIVE":
                    createOnGoogleDrive(onSaved);
                    break;

                case "DROPBOX":
                    createOnDropbox(onSaved);
                    break;

                case "ONE_DRIVE":
                    createOnOneDrive(onSaved);
                    break;

                case "BOX":
                    createOnBox(onSaved);
                    break;
            }
        } else if ("ACTION_EDIT_CLOUD_FILE".equals(action)) {
            switch (cloudType) {
                case "GOOGLE_DRIVE":
                    updateOnGoogleDrive(onSaved);
                    break;

                case "DROPBOX":
                    updateOnDropbox(onSaved);
                    break;

                case "ONE_DRIVE":
                    updateOnOneDrive(onSaved);
                    break;

                case "BOX":
                    updateOnBox(onSaved);
                    break;
            }
        }
    }

    private void createOnGoogleDrive(final Runnable onDone) {
        // The anonymous subclass overrides the task's result hook. super shows the provider's own
        // feedback first, and the handler is called only on success.
        GoogleDriveSaver.DriveCreateTask task = new GoogleDriveSaver.DriveCreateTask(this, driveSaver.drive) {
            @Override
            protected void showResult(CloudActionMessageObject object) {
                super.showResult(object);
                if (object.isSuccess()) {
                    handleCloudResult(object, onDone);
                }
            }
        };
        task.execute(cloudFileName, cloudParentPathId, path);
    }

    private void updateOnGoogleDrive(final Runnable onDone) {
        GoogleDriveSaver.DriveUpdateTask task = new GoogleDriveSaver.DriveUpdateTask(this, driveSaver.drive) {
            @Override
            protected void showResult(CloudActionMessageObject object) {
                super.showResult(object);
                // Update results always reach the handler, which sets modified back to true on
                // failure.
                handleCloudUpdateResult(object, onDone);
            }
        };
        task.execute(cloudFileName, cloudPathId, path);
    }

    private void createOnDropbox(final Runnable onDone) {
        DropboxSaver.DropboxUploadTask task = new DropboxSaver.DropboxUploadTask(this, dropboxSaver.client) {
            @Override
            protected void showResult(CloudActionMessageObject object) {
                super.showResult(object);
                if (object.isSuccess()) {
                    handleCloudResult(object, onDone);
                }
            }
        };
        task.execute(cloudFileName, cloudParentPathId, path);
    }

    private void updateOnDropbox(final Runnable onDone) {
        // Dropbox has no separate update task here. The same upload task runs with the parent
        // folder id, exactly as for create.
        DropboxSaver.DropboxUploadTask task = new DropboxSaver.DropboxUploadTask(this, dropboxSaver.client) {
            @Override
            protected void showResult(CloudActionMessageObject object) {
                super.showResult(object);
                handleCloudUpdateResult(object, onDone);
            }
        };
        task.execute(cloudFileName, cloudParentPathId, path);
    }

    private void createOnOneDrive(final Runnable onDone) {
        // OneDrive tasks take their arguments in the constructor. The callback must be set before
        // upload() starts them.
        OneDriveSaver.OneDriveUploadTask task = new OneDriveSaver.OneDriveUploadTask(this, oneDriveSaver.client, cloudFileName, cloudParentPathId, path);
        task.setCallback(new OneDriveSaver.SaveCallback() {
            @Override
            public void onSuccess(CloudActionMessageObject message) {
                handleCloudResult(message, onDone);
            }
            @Override
            public void onFailure(CloudActionMessageObject message) {
                // Do nothing
            }
        });
        task.upload();
    }

    private void updateOnOneDrive(final Runnable onDone) {
        OneDriveSaver.OneDriveUpdateTask task = new OneDriveSaver.OneDriveUpdateTask(this, oneDriveSaver.client, cloudFileName, cloudPathId, path);
        task.setCallback(new OneDriveSaver.SaveCallback() {
            @Override
            public void onSuccess(CloudActionMessageObject message) {
                handleCloudUpdateResult(message, onDone);
            }
            @Override
            public void onFailure(CloudActionMessageObject message) {
                // Do nothing
            }
        });
        task.upload();
    }

    private void createOnBox(final Runnable onDone) {
        // Box follows the Drive pattern through BoxHelper's showUploadResult hook, using the
        // client built when the activity started.
        BoxHelper.BoxUploadTask task = new BoxHelper.BoxUploadTask(this, boxHelper.boxApi) {
            @Override
            protected void showUploadResult(CloudActionMessageObject object) {
                super.showUploadResult(object);
                if (object.isSuccess()) {
                    handleCloudResult(object, onDone);
                }
            }
        };
        task.execute(cloudFileName, cloudParentPathId, path);
    }

    private void updateOnBox(final Runnable onDone) {
        BoxHelper.BoxUpdateTask task = new BoxHelper.BoxUpdateTask(this, boxHelper.boxApi) {
            @Override
            protected void showUpdateResult(CloudActionMessageObject object) {
                super.showUpdateResult(object);
                handleCloudUpdateResult(object, onDone);
            }
        };
        // The Box update receives the file id in the second position, as BoxUpdateTask expects.
        task.execute(cloudFileName, cloudPathId, path);
    }

    // Handle cloud result after create
    private void handleCloudResult(CloudActionMessageObject result, Runnable onDone) {
        // After a successful create, the screen switches to editing the now-existing cloud file,
        // so later saves upload new versions of cloudPathId instead of creating duplicates. The
        // local copy moves from the root path to the id-based cache path, and path follows it. For
        // example, a new "a.txt" that gets id X moves from root/a.txt to the path derived from the
        // provider, X and "a.txt".
        if (!result.isSuccess()) {
            modified = true;
        } else {
            Logger.debug("File ID: " + result.getId());

            setResult(RESULT_OK);
            cloudPathId = result.getId();
            action = "ACTION_EDIT_CLOUD_FILE"; // Update action to be edit cloud file
            String movePath = FileUtils.getCloudFilePath(this, cloudType, cloudPathId, cloudFileName);

            // Move current file to the new path
            moveFile(new File(path), movePath);
            path = movePath;

            if (onDone != null) {
                onDone.run();
            }
        }
    }

    // After updating to cloud, set result OK on success
    private void handleCloudUpdateResult(CloudActionMessageObject result, Runnable onDone) {
        // On success the caller is told the content changed, and onDone runs, which closes the
        // screen when saving on exit.
        if (!result.isSuccess()) {
            modified = true;
        } else {
            setResult(RESULT_OK);
            if (onDone != null) {
                onDone.run();
            }
        }
    }


    /**
     * Returns File.renameTo's result, which is false when the rename does not happen. The result
     * is only logged here.
     */
    private boolean moveFile(File src, String destPath) {
        File dest = new File(destPath);
        Logger.debug("Must move\nfrom:" + src.getPath() + "\nto:" + dest.getPath());
        boolean result = src.renameTo(dest);
        Logger.debug("Result : " + result);
        return result;
    }

    /**
     * Only onTextChanged is used. Any edit, including setText, marks the content as modified once
     * the watcher is attached.
     */
    final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (!modified) {
                modified = true;
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Holds the activity through a WeakReference so a read in progress does not keep a closed
     * screen in memory. Each step checks that the activity still exists.
     */
    static class LoadFileTask extends AsyncTask<String, String, TaskInfo> {
        WeakReference<TextEditorActivity> activityRef;

        LoadFileTask(TextEditorActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            TextEditorActivity activity = activityRef.get();
            if (activity != null) {
                Logger.info("show loading view edittext");
                activity.loadingProgress.setVisibility(View.VISIBLE);
                activity.editText.setVisibility(View.GONE);
                activity.warningLayout.setVisibility(View.GONE);
            }
        }

        @Override
        protected TaskInfo doInBackground(String... args) {
            if (activityRef.get() != null) {
                // The file is read in the background. The returned TaskInfo carries the text and a
                // status count that showFile interprets.
                return FileDeleter.readFile(activityRef.get(), args[0]);
            }
            // If the activity is gone, a count of 3 is returned, which showFile handles as the
            // non-display branch.
            return TaskInfo.create("", 3, "");
        }

        @Override
        protected void onPostExecute(TaskInfo result) {
            showFile(result);
        }

        protected void showFile(TaskInfo result) {
            TextEditorActivity activity = activityRef.get();
            // Nothing is touched once the activity is gone or finishing, so a late result is
            // dropped.
            if (activity == null || activity.isFinishing()) return;
            activity.loadingProgress.setVisibility(View.GONE);
            activity.editText.setVisibility(View.VISIBLE);
            // A count of 3 shows the label as a toast and leaves the editor empty and not
            // editable. A count of 2 still shows the text but raises the warning layout and keeps
            // it read-only. Any other count makes the file editable.
            if (result.getCount() != 3) {
                Logger.info("fill text to edit text");
                // The text content travels in TaskInfo's path field.
                activity.editText.setText(result.getPath());
                if (result.getCount() == 2) {
                    activity.warningLayout.setVisibility(View.VISIBLE);
                    activity.editable = false;

                } else {
                    activity.warningLayout.setVisibility(View.GONE);
                    activity.editable = true;
                }

                // Rebuilds the menu so onCreateOptionsMenu runs again with the new editable value.
                activity.invalidateOptionsMenu();
            } else {
                if (activityRef.get() != null)
                    Toast.makeText(activityRef.get(), result.getLabel(), Toast.LENGTH_SHORT).show();
            }

        }
    }
}
