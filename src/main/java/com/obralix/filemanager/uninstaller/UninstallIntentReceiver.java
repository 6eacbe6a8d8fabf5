/*
 * Listens for package broadcasts. On install it records the package name and app name. On removal
 * it offers to delete the data the removed app left behind. The cleanup dialog appears only when
 * the clean_associated_app_data preference and the AppSettings clean switch are on and
 * AppStateUtils.isAppRunning reports false. It lists the package's Android/data folders on
 * internal storage and the SD card, preselected, and any top-level internal folders whose names
 * match the package or app name, not preselected. Choosing Clean deletes the selected entries in a
 * background task. Closing the dialog calls stopObserverService, which stops uninstall observing
 * once the user has opted out through the checkbox.
 */
package com.obralix.filemanager.uninstaller;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.utils.Logger;
import com.utility.Prefs;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.obralix.filemanager.AppConfig;
import com.obralix.filemanager.adapter.FileInfoAdapter;
import com.obralix.filemanager.ads.AdConfig;
import com.obralix.filemanager.controller.file.FileDeleter;
import com.obralix.filemanager.filemanager.BaseApplication;
import com.obralix.filemanager.models.actionfile.FileInfo;
import com.obralix.filemanager.observer.ObserverService;
import com.obralix.filemanager.util.AppInfoUtils;
import com.obralix.filemanager.util.AppSettings;
import com.obralix.filemanager.util.AppStateUtils;
import com.obralix.filemanager.util.FileUtils;
import com.obralix.filemanager.util.FolderConstants;
import com.obralix.filemanager.language.LanguageHelper;
import com.obralix.filemanagerpro.v2.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class UninstallIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {

        // Broadcasts sent as part of an update carry EXTRA_REPLACING and are ignored.
        // PACKAGE_REPLACED itself gets through this check but matches neither branch below, so it
        // does nothing either.
        if (!intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED) && intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
            // update app!
            Logger.log("update app!");
            return;
        }
        String prefKey = "clean_associated_app_data";
        // The preference defaults to true below Android O (API 26) and to false from O on, so on
        // newer versions the feature stays off until the preference has been stored as true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O ?
                !Prefs.getBoolean(context, prefKey, true) : !Prefs.getBoolean(context, prefKey, false)) {
            return;
        }

        String action = intent.getAction();
        Logger.log("Action : " + action);
        if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
            String packageName = getPackageNameFromIntent(intent);
            String appName = AppInfoUtils.getAppName(context, packageName);
            Logger.log("app install : " + packageName + " - " + appName);
            BaseApplication.getInstance().getManager().saveAppData(packageName, appName);
        } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
            String packageName = getPackageNameFromIntent(intent);
            Logger.log("PackageName : " + packageName);
            String appName = AppInfoUtils.getAppName(packageName);
            if (packageName != null) {
                Logger.log("App Name : " + appName);
            }
            showCleanDialog(context, packageName, appName);
        }
    }

    private void showCleanDialog(final Context context, String pkgName, String appName) {
        if (!AppSettings.getInstance().isCleanEnabled(context)) {
            return;
        }

        if (AppStateUtils.isAppRunning(context)) {
            return;
        }

        // Every view, string and toast below uses this context so the dialog follows the language
        // chosen in the app rather than the system locale.
        final Context localizedContext = LanguageHelper.applyStoredLanguage(context);
        LayoutInflater inflater
                = LayoutInflater.from(localizedContext);
        View alertView = inflater.inflate(R.layout.layout_dialog_appdata_file, null);

        final Dialog dialog = new Dialog(localizedContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Button cleanButton = alertView.findViewById(R.id.button_clean);
        AdView adView = null;
        // The ad is built and starts loading before the file list is checked, so it may load even
        // when no dialog is shown.
        if (!AppConfig.adsDisabled) {
            String adId = AdConfig.getAdUnitIds("ads_medium_banner_newfile_dialog").get(0);
            adView = new AdView(localizedContext);
            adView.setAdSize(AdSize.LARGE_BANNER);
            adView.setAdUnitId(AppConfig.useTestAds ? localizedContext.getString(R.string.ad_banner_test) : adId);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int i) {
                    Logger.log("Error code : " + i);
                    super.onAdFailedToLoad(i);
                }

                @Override
                public void onAdLoaded() {
                    Logger.log("Success");
                    super.onAdLoaded();
                }
            });
            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            adView.loadAd(adRequest);
        }
        List<FileInfo> fileList = findAssociatedFiles(localizedContext, pkgName, appName);
        // With no leftover folders found, no dialog is shown.
        if (fileList.isEmpty()) {
            return;
        }

        final FileInfoAdapter adapter = new FileInfoAdapter(localizedContext, fileList, new FileInfoAdapter.OnSelectionChangeListener() {
            @Override
            public void onSelectionChanged(int selectedCount) {
                // The Clean button is disabled and greyed whenever nothing is selected, so Clean
                // never runs with an empty selection from the dialog.
                if (selectedCount == 0) {
                    cleanButton.setEnabled(false);
                    cleanButton.setTextColor(localizedContext.getResources().getColor(R.color.gray));
                } else {
                    cleanButton.setEnabled(true);
                    cleanButton.setTextColor(localizedContext.getResources().getColor(R.color.colorAccent));
                }
            }
        });

        // More than three entries get a fixed list height of 200 dp; for example, a density of 2.0
        // gives 400 px and the list scrolls. Shorter lists size to their content.
        boolean moreFiles = fileList.size() > 3;

        RecyclerView fileListView = alertView.findViewById(R.id.list_file);
        LinearLayoutManager layoutManager = new LinearLayoutManager(localizedContext);
        if (moreFiles) {
            layoutManager.setAutoMeasureEnabled(false);
            ViewGroup.LayoutParams layoutParams = fileListView.getLayoutParams();

            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager windowManager = (WindowManager) localizedContext.getSystemService(Context.WINDOW_SERVICE);
            windowManager.getDefaultDisplay().getMetrics(metrics);
            layoutParams.height = (int) (metrics.density * 200);
            fileListView.setLayoutParams(layoutParams);
        } else {
            layoutManager.setAutoMeasureEnabled(true);
        }

        fileListView.setLayoutManager(layoutManager);
        fileListView.setAdapter(adapter);

        if (!AppConfig.adsDisabled) {
            // The ad is added to the layout only while the network is connected, even though it
            // was created and requested earlier.
            if (FileUtils.isNetworkConnected(localizedContext)) {
                LinearLayout layoutAds = alertView.findViewById(R.id.layout_ads_container);
                layoutAds.addView(adView);
            }
        }
        TextView dialogTitle = alertView.findViewById(R.id.dialog_title);
        dialogTitle.setText(R.string.app_name);

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every button dismisses the dialog and calls stopObserverService first; only the
                // Clean button deletes anything.
                dialog.dismiss();
                stopObserverService(context);

                switch (v.getId()) {
                    case R.id.button_cancel:
                        break;
                    case R.id.button_clean:
                        deleteFiles(localizedContext, adapter.getSelectedFiles());
                        break;
                    case R.id.more_files:
                        break;
                }
            }
        };
        alertView.findViewById(R.id.more_files).setOnClickListener(onClickListener);
        alertView.findViewById(R.id.button_cancel).setOnClickListener(onClickListener);
        alertView.findViewById(R.id.button_clean).setOnClickListener(onClickListener);
        CheckBox dontShowAgainBox = alertView.findViewById(R.id.cb_dont_show_again);
        // Checking the box stores false under the same key that gates onReceive, so no further
        // cleanup dialogs appear; unchecking it stores true again.
        dontShowAgainBox.setOnCheckedChangeListener((compoundButton, isChecked) ->
                saveDontShowAgain(context, compoundButton, isChecked)
        );

        dialog.setContentView(alertView);
        // A receiver has no activity window, so the dialog needs an overlay window type:
        // TYPE_APPLICATION_OVERLAY from Android O and TYPE_SYSTEM_ALERT before it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        } else {
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }
        // Back and outside touches cannot close the dialog, so the key listener below handles back
        // presses.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            // Dismissal needs a second pair of back presses within 3 s of the first pair. Presses
            // 1 and 2 show the toast, and presses 3 and 4 close the dialog. After 3 s the count
            // returns to 0.
            int backPressCount = 0;
            boolean exitPending = false;

            @Override
            public boolean onKey(DialogInterface dialoginterface, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_BACK == keyCode) {
                    if (++backPressCount % 2 == 0) {
                        if (exitPending) {
                            dialoginterface.dismiss();
                            stopObserverService(context);
                        } else {
                            exitPending = true;
                            Toast.makeText(localizedContext, localizedContext.getString(R.string.message_back_again_to_exit), Toast.LENGTH_SHORT).show();
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    exitPending = false;
                                    backPressCount = 0;
                                }
                            }, 3000);
                        }
                    }
                }
                // Returning false leaves the key unconsumed, but because the dialog is not
                // cancelable, back alone still does not close it.
                return false;
            }
        });
        try {
            // Any exception from show() is swallowed, for example when the overlay window cannot
            // be added, so the broadcast does not crash the app.
            dialog.show();
        } catch (Exception e) {
        }
    }

    private static void saveDontShowAgain(Context appContext, CompoundButton buttonView, boolean isChecked) {
        // The stored value is the inverse of the checkbox: a checked "don't show again" means
        // cleanup is off.
        Prefs.putBoolean(appContext, "clean_associated_app_data", !isChecked);
    }

    /**
     * Sends the stop action when clean_associated_app_data is off, using the same version-dependent
     * default as above.
     */
    private void stopObserverService(Context context) {
        String prefKey = "clean_associated_app_data";
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O ?
                !Prefs.getBoolean(context, prefKey, true) : !Prefs.getBoolean(context, prefKey, false))
            ObserverService.sendServiceAction(context, "com.obralix.filemanager.stop_observe_uninstall");
    }


    private void deleteFiles(Context context, List<FileInfo> files) {
        Logger.log("Data size : " + files.size());
        // An empty selection starts no task, so no success toast is shown.
        if (files.size() == 0)
            return;
        new DeleteFilesTask(context).execute(files.toArray(new FileInfo[files.size()]));
    }

    /**
     * Holds the context until it is done: once the dialog is gone, nothing else keeps the
     * localized context alive.
     */
    private static class DeleteFilesTask extends AsyncTask<FileInfo, Void, Void> {
        private final Context context;

        DeleteFilesTask(Context context) {
            this.context = context;
        }

        @Override
        protected Void doInBackground(FileInfo... fileInfos) {
            // Each entry is deleted and its result logged on its own, so one failure does not stop
            // the rest; the toast reports success in either case.
            FileDeleter fileDeleter = new FileDeleter();
            for (FileInfo info : fileInfos) {
                Logger.log("delete : " + info.getPath());
                Logger.log("result : " + fileDeleter.deleteFile(context, new File(info.getPath())).isSuccess());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            Toast.makeText(context, context.getString(R.string.txt_delete_success), Toast.LENGTH_SHORT).show();
        }
    }

    private List<FileInfo> findAssociatedFiles(Context context, String packageName, String appName) {
        List<FileInfo> fileInfoList = new ArrayList<>();
        // The per-app data folder is <internal storage>/Android/data/<package>. It is preselected
        // because it belongs to the removed package alone.
        String appDataInternalPath = FileUtils.getInternalStoragePath() +
                "/" + "Android" +
                "/" + "data" +
                "/" + packageName;
        Logger.log("Internal Data Path : " + appDataInternalPath);
        File appDataFolder = new File(appDataInternalPath);
        if (appDataFolder.exists()) {
            FileInfo info = new FileInfo(appDataInternalPath, appDataFolder.getName());
            info.setSizeFile(FileDeleter.getFolderSize(appDataInternalPath));
            info.setSelectItem(true);
            info.isDirectory = true;
            fileInfoList.add(info);
        }
        // The SD card copy is checked only when a card is mounted and the app already has write
        // access to it.
        if (FileUtils.isSdCardMounted(context) && FileDeleter.hasSdCardAccess(context)) {
            String appDataSDcardPath = FileUtils.getSdCardPath(context) +
                    "/" + "Android" +
                    "/" + "data" +
                    "/" + packageName;
            Logger.log("SDCard Data Path : " + appDataSDcardPath);
            appDataFolder = new File(appDataSDcardPath);
            if (appDataFolder.exists()) {
                FileInfo info = new FileInfo(appDataSDcardPath, appDataFolder.getName());
                info.setSizeFile(FileDeleter.getFolderSize(appDataSDcardPath));
                info.setSelectItem(true);
                info.isDirectory = true;
                fileInfoList.add(info);
            }
        }

        List<FileInfo> folderList = new ArrayList<>();
        File rootFolder = new File(FileUtils.getInternalStoragePath());
        // listFiles returns null when the root cannot be read, in which case only the Android/data
        // entries are offered.
        if (rootFolder.listFiles() != null && rootFolder.listFiles().length > 0) {
            for (File file : rootFolder.listFiles()) {
                if (file.isDirectory()) {
                    FileInfo info = new FileInfo(file.getPath(), file.getName());
                    info.isDirectory = true;
                    folderList.add(info);
                }
            }
        }
        // Name matches are offered unselected, so the user must pick them. Folders in the excluded
        // set are never offered, and a match on the package name is tried before a match on the
        // app name.
        for (FileInfo info : folderList) {
            try {
                if (isExcludedFolder(info.getName()))
                    continue;
                if (isFolderMatch(info.getName(), packageName)) {
                    info.setSelectItem(false);
                    fileInfoList.add(info);
                } else if (isNameContained(info.getName(), appName)) {
                    info.setSelectItem(false);
                    fileInfoList.add(info);
                }
            } catch (Exception e) {
                // A failure while matching one folder is logged and the rest are still checked;
                // for example, a null app name makes the name check fail.
                Logger.logError("Error : " + Log.getStackTraceString(e));
            }

        }
        return fileInfoList;
    }

    private boolean isExcludedFolder(String folderName) {
        for (String name : FolderConstants.EXCLUDED_NAMES) {
            if (name.equals(folderName))
                return true;
        }
        return false;
    }

    private boolean isFolderMatch(String folderName, String name) {
        // The folder name, with spaces removed and lowercased, must appear inside the package
        // name. For example, "My App" becomes "myapp", which matches "com.example.myapp". Unlike
        // isNameContained, there is no minimum length here.
        return name.contains(folderName.replace(" ", "").toLowerCase());
    }

    private boolean isNameContained(String folderName, String containedName) {
        try {
            folderName = folderName.replace(" ", "").toLowerCase();
            containedName = containedName.replaceAll(" ", "").toLowerCase();
            // Requires at least two characters after spaces are removed. For example, folder "Go"
            // becomes "go", which is contained in "gomaps" from app name "Go Maps". A null name
            // throws inside the try, and the method returns false.
            return containedName.contains(folderName) && folderName.length() >= 2;
        } catch (Exception e) {
            return false;
        }
    }

    private String getPackageNameFromIntent(Intent intent) {
        Uri data = intent.getData();
        // Package broadcasts carry a URI such as package:com.example.app, whose scheme-specific
        // part is the package name. Without data the result is null.
        return data != null ? data.getSchemeSpecificPart() : null;
    }
}
