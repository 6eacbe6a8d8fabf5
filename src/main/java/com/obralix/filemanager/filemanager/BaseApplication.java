/*
 * Application subclass that sets up app-wide services when the process starts and keeps a static
 * handle to itself for code with no Context. onCreate stores the instance first. It then builds
 * the bookmark store, initializes Firebase, Crashlytics, Paper and Prefs, creates two notification
 * channels and computes the lock state. isLocked and initialized are shared public flags.
 * updateLockState passes true to AppStateUtils.isLocked only on the first call after initialized
 * is cleared, so resetInitialized must run before an update to get that first-time check again.
 */
package com.obralix.filemanager.filemanager;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.support.multidex.MultiDexApplication;
import android.support.v4.app.NotificationManagerCompat;

import com.crashlytics.android.Crashlytics;
import com.utils.Logger;
import com.utility.Prefs;
import com.google.firebase.FirebaseApp;
import com.obralix.filemanager.controller.CloudTransferQueue;
import com.obralix.filemanager.language.LanguageHelper;
import com.obralix.filemanager.models.api.MoreObject;
import com.obralix.filemanager.services.ServiceLockScreen;
import com.obralix.filemanager.storage.BookMarkManager;
import com.obralix.filemanager.util.AppStateUtils;
import com.obralix.filemanager.util.NotificationHelper;
import com.obralix.filemanagerpro.v2.R;

import io.fabric.sdk.android.Fabric;
import io.paperdb.Paper;

public class BaseApplication extends MultiDexApplication {
    private static BaseApplication instance;
    public BookMarkManager manager;

    public boolean isLocked = false;
    public boolean initialized = false;

    public MoreObject moreObject;

    public static BaseApplication getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else so getInstance and getAppContext work for the rest of onCreate;
        // before this line getAppContext would throw a NullPointerException.
        instance = this;

        Logger.log("");

        //init box Api
        com.box.androidsdk.content.BoxConfig.APPLICATION_CONTEXT = this;

        manager = new BookMarkManager(this);

        FirebaseApp.initializeApp(this);
        Fabric.with(this, new Crashlytics());

        Paper.init(this);


        // Android O and later restrict starting background services, so the lock-screen service is
        // started here only on older versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            startService(new Intent(getApplicationContext(), ServiceLockScreen.class));
        }
        Prefs.init(this, Prefs.Mode.MODE_DEFAULT);

        createNotificationChannels(this);
        // On this first call initialized is false, so the lock check runs with true.
        updateLockState();

        // When the app is not active but a cloud download is still queued, the notification with
        // id 2 is cancelled.
        if (!AppStateUtils.isActive(this) && CloudTransferQueue.getInstance().hasCurrentDownloadCloud()) {
            NotificationManagerCompat.from(this).cancel(2);
        }
    }

    private void createNotificationChannels(Context context) {
        NotificationHelper.createNotificationChannel(context, "Action_File",
                context.getString(R.string.lbl_notification_channel_action_file), context.getString(R.string.lbl_notification_channel_action_file_description));
        NotificationHelper.createNotificationChannel(context, "Observer",
                context.getString(R.string.lbl_notification_channel_observer), context.getString(R.string.lbl_notification_channel_observer_description));
    }

    public void resetInitialized() {
        initialized = false;
    }

    public void updateLockState() {
        if (!initialized) {
            isLocked = AppStateUtils.isLocked(this, true);
            initialized = true;
        } else isLocked = AppStateUtils.isLocked(this, false);

    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        manager.close();
    }

    /**
     * The field is public and can be cleared from outside, so a missing manager is recreated on
     * demand.
     */
    public BookMarkManager getManager() {
        if (manager == null) {
            manager = new BookMarkManager(this);
        }
        return manager;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The returned context is discarded; the effect here comes from Locale.setDefault and the
        // configuration changes made inside createLocalizedContext.
        LanguageHelper.applyStoredLanguage(this);
    }
}
