package com.obralix.filemanager.activities.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.obralix.filemanagerpro.v2.R;

/**
 * Screens outside the app: the problem report mail, the share sheet, the cleaner app and the
 * store. The callers set KEY_APP_IS_UNLOCKED before each hand-off.
 */
public class ActivityLauncher {
    private static final String SUPPORT_EMAIL = "support@mail.example";
    private static final String STORE_PAGE = "https://play.google.com/store/apps/";

    public static void launchReportProblem(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + SUPPORT_EMAIL));
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
        start(activity, Intent.createChooser(intent, activity.getString(R.string.app_name)));
    }

    public static void launchShareApp(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, STORE_PAGE + "details?id=com.example.filemanagerpro.v2");
        start(activity, Intent.createChooser(intent, activity.getString(R.string.app_name)));
    }

    /**
     * Opens the cleaner app when it is installed, otherwise its store page.
     */
    public static void launchCleaner(Context context, String cleaner) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(cleaner);
        if (intent == null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_PAGE + "details?id=" + cleaner));
        }
        start(context, intent);
    }

    /**
     * A store path such as "developer?id=...".
     */
    public static void launchMoreApp(Context context, String storePath) {
        start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_PAGE + storePath)));
    }

    private static void start(Context context, Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
        }
    }
}
