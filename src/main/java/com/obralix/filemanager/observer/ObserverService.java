/*
 * Watches storage folders for new files and collects them into an overlay dialog, and can also
 * listen for package installs and removals. Other code drives it only through intent actions: the
 * static helpers build and send the intents, and onStartCommand passes each action to a private
 * method on the main thread. startObserving launches DirectoryScanTask, which walks storage on a
 * background thread and hands back a map of per-folder observers to start. addPath and the public
 * notifyNewFile gather file paths into newFiles, and showDialogTask shows them five seconds after
 * the first one. The observing flags, the observers map and the dialog are shared service state,
 * and the stop actions reset them so a later start rebuilds everything.
 */
package com.obralix.filemanager.observer;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.obralix.filemanager.AppConfig;
import com.obralix.filemanager.adapter.NewFileAdapter;
import com.obralix.filemanager.activities.main.MainActivity;
import com.obralix.filemanager.ads.admob.AdManager;
import com.obralix.filemanager.controller.file.FileDeleter;
import com.obralix.filemanager.util.AppInfoUtils;
import com.obralix.filemanager.util.AppStateUtils;
import com.obralix.filemanager.util.BitmapUtils;
import com.obralix.filemanager.util.AppSettings;
import com.obralix.filemanager.util.FileUtils;
import com.obralix.filemanager.language.LanguageHelper;
import com.obralix.filemanager.filemanager.BaseApplication;
import com.obralix.filemanager.models.actionfile.FileInfo;
import com.obralix.filemanager.uninstaller.UninstallIntentReceiver;
import com.obralix.filemanagerpro.v2.R;
import com.utils.Logger;
import com.utility.Prefs;
import com.utils.ToastUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

// Service used for watch file change
public class ObserverService extends Service {
    // Variable to save flag status of watching modify file
    private boolean observing = false;
    // Variable to save flag status of watching uninstall app
    private boolean uninstallObserving = false;
    // Variable to save all new files was created
    private List<FileInfo> newFiles;
    // Variable to save all empty files was created
    private List<String> emptyFiles;
    // Map to save all observers of watch: key -> path, value -> FileObserver
    private HashMap<String, FileObserver> observers;
    // flag and handler to process showing dialog new files
    private boolean dialogScheduled = false;
    /**
     * Created in startObserving on the main thread, so it posts showDialogTask back to that
     * thread; newFiles, emptyFiles and this handler all exist only after a first start, so
     * notifyNewFile needs one before it runs.
     */
    private Handler handler;

    /**
     * Registered only on Android 8.0 and later, and set back to null on unregister so that
     * registerUninstallReceiver makes a fresh one.
     */
    private UninstallIntentReceiver uninstallReceiver;
    /**
     * At most one dialog is kept, because each new showing dismisses the previous one;
     * openFileFromDialog clears the batch only while this dialog is showing.
     */
    private Dialog newFilesDialog;
    /**
     * Static, so the ignore list outlives a single service instance within the process; entries
     * are compared by exact string equality, and only the remove_untrack_path action empties it.
     */
    private static List<String> ignoredPaths = new ArrayList<>();

    public ObserverService() {
    }

    /**
     * On Android 8.0 and later the service enters the foreground at once with notification id 3,
     * as a service started through startForegroundService must; startIfEnabled then sends this
     * service its start actions according to the stored settings.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Logger.debug("onCreate");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(3, buildForegroundNotification());
        }
        startIfEnabled(this);
    }

    /**
     * Binding is not offered; all work arrives through onStartCommand.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * A null intent means the system recreated this sticky service after killing it, so the start
     * actions are resent from the settings instead of being dispatched. START_STICKY is returned
     * on every path so the system restarts the service again after a kill, and an unknown action
     * does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            Logger.info("Restart service!");
            ObserverService.startIfEnabled(this);

            return START_STICKY;
        }

        // dispatch to action
        String action = intent.getAction();
        Logger.info("Action : " + action);
        if ("com.obralix.filemanager.start_observe".equals(action)) {
            startObserving();
        } else if ("com.obralix.filemanager.start_observe_uninstaller".equals(action)) {
            startUninstallObserving();
        } else if ("com.obralix.filemanager.stop_observe".equals(action)) {
            stopWatchingAll();
        } else if ("com.obralix.filemanager.stop_observe_all".equals(action)) {
            stopObserveAll();
        } else if ("com.obralix.filemanager.stop_observe_uninstall".equals(action)) {
            unregisterUninstallReceiver();
        } else if ("com.obralix.filemanager.add_path".equals(action)) {
            // The event type defaults to FileObserver.CREATE when the sender gives none; it
            // decides how notifyNewFile treats a file that is still empty.
            addPath(intent.getStringExtra("path"), intent.getIntExtra("action_event", FileObserver.CREATE));
        } else if ("com.obralix.filemanager.remove_path".equals(action)) {
            removePath(intent.getStringExtra("path"));
        } else if ("com.obralix.filemanager.untrack_path".equals(action)) {
            ignorePath(intent.getStringExtra("path"));
        } else if ("com.obralix.filemanager.remove_untrack_path".equals(action)) {
            if (ignoredPaths != null) {
                ignoredPaths.clear();
            }
        }
        return START_STICKY;
    }

    // Stop observing path
    private void removePath(String path) {

        if (!observing) {
            startObserving();
            return;
        }

        if (path != null && observers != null) {
            if (observers.containsKey(path)) {
                observers.get(path).stopWatching();
                observers.remove(path);
            }

        }
    }

    // Add path to start observing
    private void addPath(String path, int action) {
        if (!observing) {
            startObserving();
            return;
        }

        if (!Prefs.getBoolean(this, "notify_new_file", Build.VERSION.SDK_INT < Build.VERSION_CODES.O)) {
            return;
        }

        if (path != null) {
            File file = new File(path);
            if (file.isDirectory()) {
                PathEventObserver observer = new PathEventObserver(this, path);
                observers.put(path, observer);
                observer.startWatching();
            } else if (!isIgnored(path) && FileDeleter.isSupportedFile(file)) {
                notifyNewFile(path, action);
            }
        }
    }

    // Ignore path to add to the dialog
    private void ignorePath(String path) {
        if (!isIgnored(path))
            ignoredPaths.add(path);
    }

    // Check if the path was ignored or not
    private boolean isIgnored(String path) {
        for (String ignoredPath : ignoredPaths) {
            if (ignoredPath.equals(path)) {
                return true;
            }
        }
        return false;
    }

    // Start observing file modification. Called from onStartCommand
    private void startObserving() {
        if (observing) {
            return;
        }
        if (!AppSettings.getInstance().isObserverEnabled(this)) return;
        observing = true;
        newFiles = new ArrayList<>();
        emptyFiles = new ArrayList<>();
        handler = new Handler();
        if (observers == null)
            observers = new HashMap<>();
        // Observers are created on a background thread and handed over and started in
        // onPostExecute.
        DirectoryScanTask task = new DirectoryScanTask(this, observers);
        task.execute();
    }

    // Start observing uninstall app. Called from onStartCommand
    private void startUninstallObserving() {
        registerUninstallReceiver();
        if (!uninstallObserving) {
            uninstallObserving = true;
            AppCacheTask task = new AppCacheTask(this);
            task.execute();
        }
    }

    /**
     * Nothing is registered below Android 8.0. A new receiver is made unless one already exists
     * while uninstall observing is on. The package broadcasts carry a package: data URI, so the
     * filter needs the package scheme in order to match. Registration errors are logged and
     * swallowed.
     */
    private void registerUninstallReceiver() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

        if (uninstallReceiver != null && uninstallObserving) return;

        uninstallReceiver = new UninstallIntentReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        filter.addDataScheme("package");
        try {
            Logger.info("register Uninstaller");
            registerReceiver(uninstallReceiver, filter);
        } catch (Exception e) {
            Logger.debug("Error : " + Log.getStackTraceString(e));
        }
    }

    // Build notification when service is running
    private Notification buildForegroundNotification() {

        // stop observing intent
        Intent stopIntent = new Intent(this, ObserverService.class);
        stopIntent.setAction("com.obralix.filemanager.stop_observe_all");
        PendingIntent stopPendingIntent = PendingIntent.getService(this, 0, stopIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        // launch setting intent
        Intent settingIntent = new Intent(this, MainActivity.class);
        settingIntent.setAction("ACTION_SETTING");
        PendingIntent settingPendingIntent = PendingIntent.getActivity(this, 0, settingIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "Observer");
        builder
                .setSmallIcon(R.mipmap.ic_app)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.message_observer_description))
                .addAction(R.drawable.ic_action_remove, getString(R.string.button_stop), stopPendingIntent)
                .addAction(R.drawable.ic_settings_black_24dp, getString(R.string.button_config), settingPendingIntent);
        return builder.build();
    }

    // Add new file to new file list to display in the dialog
    public void notifyNewFile(String path, int action) {
        if (!Prefs.getBoolean(this, "notify_new_file", true))
            return;
        File file = new File(path);
        if (file.isFile() && FileDeleter.isSupportedFile(file) && !FileDeleter.isExcludedPath(file.getParent()) && !isIgnored(path)) {
            if (file.length() == 0) {
                if (FileObserver.CREATE == action) {
                    emptyFiles.add(path);
                }
                return;
            }

            // process empty file
            if (FileObserver.CLOSE_WRITE == action) {
                if (emptyFiles.contains(path)) {
                    emptyFiles.remove(path);
                } else {
                    return;
                }
            }

            Logger.info("new file : " + file.getAbsolutePath());
            // The first file of a batch starts the five-second wait and, in the free build, starts
            // loading the banner so it may be ready when the dialog opens. Files that arrive
            // before showDialogTask runs only join the list.
            if (!dialogScheduled) {
                if (!AppConfig.isPro)
                    AdManager.loadNewFileBanner(this);
                Logger.info("start stack new files");
                dialogScheduled = true;
                handler.postDelayed(showDialogTask, 5000L);
            }
            // A path already in the batch is not added again, and a new entry goes to the front so
            // the newest file is listed first.
            boolean found = false;
            for (FileInfo fileInfo : newFiles) {
                if (file.getPath().equals(fileInfo.getPath())) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                FileInfo fileInfo = new FileInfo(file.getPath(), file.getName());
                fileInfo.setModifyTime(file.lastModified());
                fileInfo.setSizeFile(file.length());
                newFiles.add(0, fileInfo);
            }
        }
    }

    // Stop observing if new files notifications were turned off
    private void stopObservingSilently() {
        if (!Prefs.getBoolean(this, "notify_new_file", Build.VERSION.SDK_INT < Build.VERSION_CODES.O)) {
            ObserverService.sendServiceAction(this, "com.obralix.filemanager.stop_observe");
        }
    }

    // task to show dialog new files, posted 5 seconds after the first new file
    private Runnable showDialogTask = new Runnable() {
        @SuppressLint("SetTextI18n")
        @Override
        public void run() {
            dialogScheduled = false;
            if (newFiles.isEmpty()) return;

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(ObserverService.this)) {
                Logger.info("show dialog new files.");
                final Context context = LanguageHelper.applyStoredLanguage(ObserverService.this);
                View view = LayoutInflater.from(context).inflate(R.layout.layout_dialog_new_file, null);
                // With three or more files the list gets a fixed height of 240 dp, converted with
                // the screen density (240 × 2.0 = 480 px on a density-2 screen), so the dialog
                // does not grow with the list; shorter lists size to their contents.
                boolean fixedListHeight = newFiles.size() >= 3;
                final NewFileAdapter adapter = new NewFileAdapter(ObserverService.this, newFiles);
                adapter.setOnItemClickListener((itemView, position) -> onItemClicked(itemView, position));
                RecyclerView listFile = view.findViewById(R.id.list_file);
                LinearLayoutManager layoutManager = new LinearLayoutManager(ObserverService.this);
                if (fixedListHeight) {
                    layoutManager.setAutoMeasureEnabled(false);
                    ViewGroup.LayoutParams layoutParams = listFile.getLayoutParams();
                    DisplayMetrics dm = new DisplayMetrics();
                    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                    wm.getDefaultDisplay().getMetrics(dm);
                    layoutParams.height = (int) (240 * dm.density);//set your desired height in dip.
                    listFile.setLayoutParams(layoutParams);
                } else {
                    layoutManager.setAutoMeasureEnabled(true);
                }

                listFile.setLayoutManager(layoutManager);
                listFile.setAdapter(adapter);
                // check banner ads
                if (!AppConfig.isPro && FileUtils.isNetworkConnected(ObserverService.this))
                    AdManager.showBanner(view.findViewById(R.id.layout_ads_container), AdManager.newFileBanner);

                ((TextView) view.findViewById(R.id.dialog_title)).setText(context.getString(R.string.title_new_files) + " (" + adapter.getItemCount() + ")");
                view.findViewById(R.id.more_files).setOnClickListener(clickListener);
                view.findViewById(R.id.button_cancel).setOnClickListener(clickListener);
                view.findViewById(R.id.button_viewall).setOnClickListener(clickListener);
                CheckBox showAgain = view.findViewById(R.id.cb_dont_show_again);
                showAgain.setOnCheckedChangeListener((buttonView, isChecked) -> onDontShowAgainChanged(buttonView, isChecked));
                // close existed dialog
                if (newFilesDialog != null && newFilesDialog.isShowing()) {
                    newFilesDialog.dismiss();
                }
                newFilesDialog = new Dialog(ObserverService.this);
                newFilesDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                newFilesDialog.setContentView(view);
                // A service has no activity window, so the dialog has to be a system overlay
                // window. The overlay type depends on the version because TYPE_SYSTEM_ALERT is not
                // allowed for apps from Android 8.0 on.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    newFilesDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                } else {
                    newFilesDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                }
                // Neither cancel nor an outside touch closes the dialog, so it closes only through
                // its buttons, a list item, or the double back press handled below.
                newFilesDialog.setCancelable(false);
                newFilesDialog.setCanceledOnTouchOutside(false);
                // Not close dialog when click back key
                newFilesDialog.setOnKeyListener(new Dialog.OnKeyListener() {

                    // The listener sees both the key-down and the key-up of each press, so an even
                    // count marks one whole press. The first press shows a hint and arms
                    // backPressed for three seconds, and a second press within that time dismisses
                    // the dialog. For example, down and up give a count of 2 and arm it; the next
                    // press reaches 4 and closes the dialog.
                    int backPressCount = 0;
                    private boolean backPressed = false;

                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (KeyEvent.KEYCODE_BACK == keyCode) {
                            backPressCount++;
                            if ((backPressCount % 2) == 0) {
                                if (backPressed) {
                                    dialog.dismiss();
                                    stopObservingSilently();
                                } else {
                                    backPressed = true;
                                    Toast.makeText(ObserverService.this, context.getString(R.string.message_back_again_to_exit), Toast.LENGTH_SHORT).show();
                                    new Handler().postDelayed(() -> resetBackPress(), 3000);
                                }
                            }
                        }
                        // Return false so the key event is not consumed
                        return false;
                    }

                    private void resetBackPress() {
                        backPressed = false;
                        backPressCount = 0;
                    }
                });
                try {
                    newFilesDialog.show();
                } catch (Exception e) {
                    // catch device broken grant permission SYSTEM_ALERT_WINDOW
                }
            }
        }

        // display selected file
        private void onItemClicked(View view, int position) {
            openFileFromDialog(view, position);
        }

        // Save whether new files should still be shown
        private void onDontShowAgainChanged(CompoundButton buttonView, boolean isChecked) {
            // A ticked box stores notify_new_file as false. notifyNewFile stops collecting at
            // once, and observation stops once the dialog closes through stopObservingSilently.
            Prefs.putBoolean(ObserverService.this, "notify_new_file", !isChecked);
        }

    };

    /**
     * Shared by the three dialog buttons; position -1 tells openFileFromDialog that no list item
     * was chosen.
     */
    private View.OnClickListener clickListener = v -> onDialogButtonClick(v);

    // Handle action when click on button in dialog
    private void onDialogButtonClick(View view) {
        openFileFromDialog(view, -1);
    }

    // open selected file
    private void openFileFromDialog(View view, int position) {
        FileInfo fileInfo = null;
        if (position >= 0) {
            fileInfo = newFiles.get(position);
        }
        if (newFilesDialog != null && newFilesDialog.isShowing()) {
            newFiles.clear();
            newFilesDialog.dismiss();
            stopObservingSilently();
        }
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        switch (view.getId()) {
            case R.id.more_files:
            case R.id.button_viewall:
                intent.setAction("ACTION_RECENT_FILE_BACKSTACK");
                startActivity(intent);
                break;
            case R.id.button_cancel:
                break;
            default:
                if (fileInfo != null) {
                    intent.setAction("ACTION_OPEN_FILE");
                    intent.putExtra("KEY_PATH_FILE", fileInfo.getPath());
                    startActivity(intent);
                }
        }
    }

    // Display notification new file
    public static void showNewFileNotification(final Context context, String path) {
        if (!Prefs.getBoolean(context, "notify_new_file", true))
            return;
        // Create an intent that will be fired when the user clicks the notification.
        File file = new File(path);

        if (!file.isFile() || !FileDeleter.isSupportedFile(file) || FileDeleter.isExcludedPath(file.getParent()))
            return;

        if (file.length() <= 0) return;

        Logger.debug("JohnDoe new File : " + path);

        int id = path.hashCode();
        // Intent to launch open file
        Intent openFileIntent = new Intent(context, MainActivity.class);
        openFileIntent.setAction("ACTION_NOTIFICATION");
        openFileIntent.putExtra("KEY_PATH_FILE", path);
        openFileIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Use an activity context to get the rights to start the activity.
        PendingIntent mainPendingIntent = PendingIntent.getActivity(context, id, openFileIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder = new Notification.Builder(context);
        builder.setSmallIcon(R.mipmap.ic_app);
        builder.setAutoCancel(true);
        builder.setContentIntent(mainPendingIntent);
        builder.setContentTitle(file.getName());
        builder.setContentText(FileUtils.getFileLength(path));
        builder.setWhen(System.currentTimeMillis());
        if (FileUtils.isImageFile(path)) {
            try {
                Bitmap bitmap = BitmapUtils.createThumbnail(file, 1024, 512);
                builder.setStyle(new Notification.BigPictureStyle().bigPicture(bitmap));
            } catch (Exception e) {
                Logger.error(e);
            }
        }
        Notification notification = builder.build();

        // Get an instance of the Notification manager
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Build the notification and issues it with notification manager.
        if (mNotificationManager != null) {
            try {
                mNotificationManager.notify(id, notification);
            } catch (Exception e) {
                Logger.error(e);
            }
        }

    }

    // Stop all monitoring tasks
    private void stopObserveAll() {
        Logger.debug("stopObserveAll");
        // Observers are stopped before the map is dropped, because dropping them from the map
        // would not end their watches. Both flags reset so later start actions rebuild everything.
        // A folder scan still running then finds the map is no longer the service's.
        observing = false;
        uninstallObserving = false;
        if (observers != null) {
            for (FileObserver observer : observers.values()) {
                observer.stopWatching();
            }
            observers = null;
        }
        // Removes the foreground notification started in onCreate; stopSelf then ends the service,
        // and onDestroy unregisters the uninstall receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true);
        }

        stopSelf();
    }

    // Stop watching all path
    private void stopWatchingAll() {
        observing = false;
        if (observers != null) {
            for (FileObserver observer : observers.values()) {
                observer.stopWatching();
            }
            observers = null;
        }
    }

    // Stop watching uninstall
    private void unregisterUninstallReceiver() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Logger.info("remove Receiver Uninstaller");
            if (uninstallReceiver != null) {
                try {
                    unregisterReceiver(uninstallReceiver);
                } catch (Exception e) {
                    Logger.debug("Error : " + Log.getStackTraceString(e));
                }
                uninstallReceiver = null;
            }
        }
    }

    @Override
    public void onDestroy() {
        Logger.info("Service down!");
        super.onDestroy();
        unregisterUninstallReceiver();
    }

    // Start service for the enabled features: new files observing and uninstall observing
    public static void startIfEnabled(Context context) {
        // Nothing is started while the service setting is off; the lock on stops a running service.
        if (!AppSettings.getInstance().isServiceEnabled(context)) return;
        if (AppStateUtils.isLockEnabled(context)) {
            if (ToastUtils.isServiceRunning(context, ObserverService.class))
                sendServiceAction(context, "com.obralix.filemanager.stop_observe_all");
            return;
        }
        // Each feature gets its own start action through startForegroundService. Both settings
        // default to on only below Android 8.0, so on newer versions a feature starts only after
        // it has been turned on.
        if (Prefs.getBoolean(context, "notify_new_file", Build.VERSION.SDK_INT < Build.VERSION_CODES.O)) {
            Logger.info("start service : com.obralix.filemanager.start_observe");
            Intent notificationService = new Intent(context, ObserverService.class);
            notificationService.setAction("com.obralix.filemanager.start_observe");
            ContextCompat.startForegroundService(context, notificationService);
        }
        if (Prefs.getBoolean(context, "clean_associated_app_data", Build.VERSION.SDK_INT < Build.VERSION_CODES.O)) {
            Logger.info("start service : com.obralix.filemanager.start_observe_uninstaller");
            Intent notificationService = new Intent(context, ObserverService.class);
            notificationService.setAction("com.obralix.filemanager.start_observe_uninstaller");
            ContextCompat.startForegroundService(context, notificationService);
        }
    }

    // Send action to the service
    // If new files dialog and clean app data are both disabled => stop all monitoring tasks
    public static void sendServiceAction(Context context, String action) {
        // For example, when notify_new_file and clean_associated_app_data are both false, any
        // action, even add_path, is sent as stop_observe_all, so the service ends instead of
        // sitting idle. The intent goes through plain startService.
        if (!Prefs.getBoolean(context, "notify_new_file", Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                && !Prefs.getBoolean(context, "clean_associated_app_data", Build.VERSION.SDK_INT < Build.VERSION_CODES.O)) {
            action = "com.obralix.filemanager.stop_observe_all";
        }
        Logger.info("Stop service : " + action);
        Intent notificationService = new Intent(context, ObserverService.class);
        notificationService.setAction(action);
        context.startService(notificationService);
    }

    // send action untrack path
    public static void sendUntrackPath(Context context, String untrackedPath) {
        Logger.debug(" untrackPath : " + untrackedPath);
        if (!AppSettings.getInstance().isServiceEnabled(context)) return;
        if (AppStateUtils.isLockEnabled(context)) {
            if (ToastUtils.isServiceRunning(context, ObserverService.class))
                sendServiceAction(context, "com.obralix.filemanager.stop_observe_all");
            return;
        }
        if (Prefs.getBoolean(context, "notify_new_file", Build.VERSION.SDK_INT < Build.VERSION_CODES.O)) {
            Intent notificationService = new Intent(context, ObserverService.class);
            notificationService.setAction("com.obralix.filemanager.untrack_path");
            notificationService.putExtra("path", untrackedPath);
            context.startService(notificationService);
        }
    }

    // send action reset untrack path
    public static void sendRemoveUntrackPath(Context context) {
        Logger.debug("");
        if (!AppSettings.getInstance().isServiceEnabled(context)) return;
        if (AppStateUtils.isLockEnabled(context)) {
            if (ToastUtils.isServiceRunning(context, ObserverService.class))
                sendServiceAction(context, "com.obralix.filemanager.stop_observe_all");
            return;
        }
        if (Prefs.getBoolean(context, "notify_new_file", Build.VERSION.SDK_INT < Build.VERSION_CODES.O)) {
            Intent notificationService = new Intent(context, ObserverService.class);
            notificationService.setAction("com.obralix.filemanager.remove_untrack_path");
            context.startService(notificationService);
        }
    }

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(LanguageHelper.applyStoredLanguage(context));
    }

    // Task to cache the names of system applications
    private static class AppCacheTask extends AsyncTask<Void, Void, Void> {
        private WeakReference<Context> contextRef;

        AppCacheTask(Context context) {
            this.contextRef = new WeakReference<>(context);
        }

        @Override
        protected Void doInBackground(Void... params) {
            final Context context = contextRef.get();
            if (context == null) {
                return null;
            }
            for (ApplicationInfo appInfo : context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA)) {
                if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                    BaseApplication.getInstance().getManager().saveAppData(appInfo.packageName, AppInfoUtils.getAppName(context, appInfo.packageName));
                }
            }
            return null;
        }
    }

    // Task to scan all directories in storage and create their observers
    private static class DirectoryScanTask extends AsyncTask<Void, Void, HashMap<String, FileObserver>> {
        private WeakReference<Context> contextRef;
        private WeakReference<HashMap<String, FileObserver>> mapRef;

        DirectoryScanTask(Context context, HashMap<String, FileObserver> map) {
            this.contextRef = new WeakReference<>(context);
            this.mapRef = new WeakReference<>(map);
        }

        @Override
        protected HashMap<String, FileObserver> doInBackground(Void... params) {
            final Context context = contextRef.get();
            if (context == null) {
                return null;
            }
            // The scan fills a map of its own; the service's map is touched only on the main thread.
            HashMap<String, FileObserver> observerHashMap = new HashMap<>();
            // A cleared map reference means nothing holds the map any more, so the walk is
            // skipped.
            if (mapRef.get() == null) {
                return null;
            }

            String sdcardPath = FileUtils.getSdCardPath(context);
            String internalPath = Environment.getExternalStorageDirectory().getAbsolutePath();

            Stack<String> dirs = new Stack<>();
            dirs.push(internalPath);
            if (sdcardPath != null)
                dirs.push(sdcardPath);
            List<String> ignore = new ArrayList<>();
            do {
                String currentPath = dirs.pop();

                if (currentPath.endsWith("Screenshot")) {
                    Logger.info("Track Screenshot Vivo6.0.1!");
                }

                // Param key : IMPORTANT. Use path to add observer
                observerHashMap.put(currentPath, new PathEventObserver(context, currentPath));

                File currentDir = new File(currentPath);
                // Process add all sub folder
                try {
                    if (currentDir.listFiles() != null) {
                        for (File item : currentDir.listFiles()) {
                            String path = item.getAbsolutePath();
                            // ignore hidden files and folders
                            if (path.contains("/."))
                                continue;
                            // A subfolder is pushed only if it is scannable, not skipped and not
                            // already in the local ignore list; otherwise it is recorded there.
                            if (item.isDirectory() && FileDeleter.isScannable(item)) {
                                if (!ignore.contains(path) && !FileUtils.isSkippedDirectory(item)) {
                                    dirs.push(path);
                                } else {
                                    ignore.add(path);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Logger.error(e);
                }
            } while (!dirs.isEmpty());


            return observerHashMap;
        }

        @Override
        protected void onPostExecute(HashMap<String, FileObserver> result) {
            startWatchingAll(result);
        }

        protected void startWatchingAll(HashMap<String, FileObserver> result) {
            // Observers are started here on the main thread. A null result, when the context or
            // map is gone, starts nothing, and so does a stop since the scan began, which dropped
            // the service's map. A folder added while the scan ran keeps the observer it has.
            super.onPostExecute(result);
            ObserverService service = (ObserverService) contextRef.get();
            if (result == null || service == null || service.observers == null || service.observers != mapRef.get()) return;
            // Paths the service map already holds are removed from the result first, so an
            // observer added by addPath during the scan is neither replaced nor started twice. For
            // example, with a result of {A, B} and a map holding {B}, only A is merged and
            // started.
            result.keySet().removeAll(service.observers.keySet());
            service.observers.putAll(result);
            for (FileObserver observer : result.values()) {
                observer.startWatching();
            }
        }
    }
}
