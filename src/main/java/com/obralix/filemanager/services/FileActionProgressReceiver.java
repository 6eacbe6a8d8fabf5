/*
 * Listens for the three progress broadcasts of ServiceNotifier and mirrors them in a single
 * MaterialDialog tied to the given Activity. A show broadcast picks the title and message from an
 * int "type". An update sets the bar and appends the current path to the message. A dismiss closes
 * the dialog and clears the texts. register and unregister must be paired over the Activity's
 * lifetime, and unregister also closes any open dialog.
 */
package com.obralix.filemanager.services;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.obralix.filemanagerpro.v2.R;

/**
 * Shows a progress dialog for file action broadcasts
 */
public class FileActionProgressReceiver extends BroadcastReceiver {
    private MaterialDialog progressDialog;

    private Activity activity;

    public FileActionProgressReceiver(Activity activity) {
        this.activity = activity;
    }

    public void register(){
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ServiceNotifier.ACTION_SHOW_PROGRESS);
        intentFilter.addAction(ServiceNotifier.ACTION_UPDATE_PROGRESS);
        intentFilter.addAction(ServiceNotifier.ACTION_DISMISS_PROGRESS);
        activity.registerReceiver(this, intentFilter);
    }

    public void unregister(){
        dismissProgressDialog();
        activity.unregisterReceiver(this);
    }

    /**
     * Kept between broadcasts, so every progress update can rebuild the content from the message
     * chosen at show time.
     */
    String actionTitle = "";
    String actionMessage = "";
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if(ServiceNotifier.ACTION_SHOW_PROGRESS.equals(action)){
            // The value is -1 when the extra is missing. It matches no case, so the dialog shows
            // whatever title and message are left from earlier, which are empty after a dismiss.
            int type = intent.getIntExtra("type", -1);
            showProgressDialog(type);
        } else if(ServiceNotifier.ACTION_DISMISS_PROGRESS.equals(action)){
            dismissProgressDialog();
        } else if(ServiceNotifier.ACTION_UPDATE_PROGRESS.equals(action)){
            // Read as a long and cast to int in updateProgress. The bar's maximum is 100, so the
            // value acts as a percentage.
            long percent = intent.getLongExtra(ServiceNotifier.EXTRA_PROGRESS, 0);
            String path = intent.getStringExtra(ServiceNotifier.EXTRA_PATH);
            updateProgress(percent, path);
        }
    }

    private void showProgressDialog(int type){
        // Only one dialog exists at a time: a new show replaces one still on screen.
        if(progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }
        switch (type) {
            case 0:
                actionTitle = activity.getString(R.string.lbl_copy);
                actionMessage = activity.getString(R.string.txt_copying);
                break;
            case 1:
                actionTitle = activity.getString(R.string.lbl_move);
                actionMessage = activity.getString(R.string.message_moving);
                break;
            case 2:
                actionTitle = activity.getString(R.string.popup_delete);
                actionMessage = activity.getString(R.string.message_file_deleting);
                break;
            case 3: {
                actionTitle = activity.getString(R.string.lbl_compress);
                actionMessage = activity.getString(R.string.lbl_compressing);
            }
            break;
            case 4: {
                actionTitle = activity.getString(R.string.btn_extract_file);
                actionMessage = activity.getString(R.string.msg_etracting);
            }
            break;
            case 5: {
                actionTitle = activity.getString(R.string.lbl_restore);
                actionMessage = activity.getString(R.string.txt_restoring);
            }
        }
        // No dialog is built while the Activity is finishing.
        if (!activity.isFinishing()) {
            progressDialog = new MaterialDialog.Builder(activity)
                    .title(actionTitle)
                    .content(actionMessage)
                    .progress(false, 100, true)
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {

                        }
                    })
                    .positiveText(R.string.button_background)
                    .show();
        }
    }

    public void updateProgress(long percent, String path) {
        if (progressDialog != null && !progressDialog.isCancelled()) {
            progressDialog.setProgress((int) percent);
            // Example: with type 0 and path "/sdcard/a.txt", the content becomes the copying
            // message, a colon, and that path.
            progressDialog.setContent(actionMessage + ":" + path);
        }
    }

    public void dismissProgressDialog() {
        // Does nothing when there is no dialog or it was cancelled. Otherwise it dismisses the
        // dialog and resets both texts, so the next show starts clean.
        if (progressDialog != null && !progressDialog.isCancelled()) {
            progressDialog.dismiss();
            progressDialog = null;
            actionTitle = "";
            actionMessage = "";
        }
    }
}
