/*
 * Deletes a list of paths on the IntentService worker thread, with progress shown through a
 * notification and ServiceNotifier, then toasts a summary. onHandleIntent keeps the FILE_DELETE
 * payload, the result receiver, the FileDeleter and the final FileResult in fields. onDestroy
 * reads those fields in sendResult to report back. The broadcast cancel receiver uses the same
 * deleter field to stop the delete in progress.
 */
package com.obralix.filemanager.services.localfiles;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.app.NotificationManagerCompat;

import com.utils.Logger;
import com.utils.ToastUtils;
import com.obralix.filemanager.cache.CacheHolder;
import com.obralix.filemanager.controller.file.FileDeleter;
import com.obralix.filemanager.filemanager.BaseApplication;
import com.obralix.filemanager.models.actionfile.FileDelete;
import com.obralix.filemanager.models.actionfile.FileInfo;
import com.obralix.filemanager.services.ServiceNotifier;
import com.obralix.filemanager.util.FileResult;
import com.obralix.filemanager.util.NotificationHelper;
import com.obralix.filemanagerpro.v2.R;

import java.io.File;
import java.io.Serializable;

public class DeleteFilesService extends IntentService {
	/**
	 * The system builds the service on the main thread, so these initializers bind handler to the
	 * main looper.
	 */
	private Context context = this;
	private FileDelete fileDelete;
	private ResultReceiver resultReceiver;
	private Handler handler = new Handler();
	private long totalSize, currentSize;
	private FileDeleter deleter;
	/**
	 * Assigned only at the end of onHandleIntent. It stays null if no payload arrived, and
	 * sendResult treats null as failure.
	 */
	private FileResult result;

	public DeleteFilesService() {
		super("DeleteFilesService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		try {
			registerReceiver(cancelReceiver, new IntentFilter("com.obralix.filemanagerpro.v2.RECEIVER_CANCEL_DELETE_FILES"));
		} catch (Exception e) {
		}
	}

	/**
	 * The notification's cancel button: stops the running delete and the service.
	 */
	BroadcastReceiver cancelReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (deleter != null) deleter.cancel();
			stopSelf();
		}
	};

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || intent.getExtras() == null) {
			stopSelf();
			return;
		}
		Bundle b = intent.getExtras();
		fileDelete = (FileDelete) b.getSerializable("FILE_DELETE");
		resultReceiver = b.getParcelable("com.obralix.filemanagerpro.v2.RECEIVER");

		if (fileDelete == null) return;
		NotificationHelper.showDeleteProgressNotification(context, 666999, fileDelete.path, 0);
		deleter = new FileDeleter();
		// Starting at 1 avoids a zero divisor. For example, items of 30 and 69 bytes give a total
		// of 100, and the updates read 0 and then 30.
		totalSize = 1;
		currentSize = 0;
		for (FileInfo file : fileDelete.listFileInfo) {
			totalSize += FileDeleter.calculateSize(file.getPath());
		}

		ServiceNotifier.startNotification(context, 2);

		// The loop checks no cancel state of its own and visits every listed path.
		int validCountDelete = 0;
		boolean isRecycle = false;
		for (int i = 0; i < fileDelete.listFileInfo.size(); i++) {
			String dir = fileDelete.listFileInfo.get(i).getPath();
			// Any path ending in RECYCLE_BIN switches the final message to the recycle-bin text,
			// which counts as success even if every delete failed.
			if (dir.endsWith(FileDeleter.RECYCLE_BIN)) isRecycle = true;
			ServiceNotifier.updateNotification(context, currentSize * 100 / totalSize, dir);
			currentSize += FileDeleter.calculateSize(dir);
			File file = new File(dir);
			// This local variable shadows the result field and is used only to count per-item
			// successes.
			FileResult result = deleter.deleteFile(context, file);
			if (result.isSuccess()) validCountDelete++;
		}
		ServiceNotifier.dismissNotification(context);

		// Otherwise the count picks the message: 0 gives failure, 1 the one-item text and 2 or
		// more the count text.
		if (isRecycle) result = new FileResult(true, getString(R.string.message_recycle_bin_done));
		else if (validCountDelete == 0) result = new FileResult(false, getString(R.string.message_delete_failed));
		else if (validCountDelete == 1) result = new FileResult(true, getString(R.string.message_delete_success_one_item));
		else result = new FileResult(true, getString(R.string.message_delete_success_with_count));

		handler.post(new Runnable() {
			@Override
			public void run() {
				ToastUtils.showToast(context, result.getMessage());
			}
		});

		if (result.isSuccess()) {
			CacheHolder.releaseAll();
			Intent i = new Intent("REFRESH_DATA_FRAGMENT");
			// The cast selects the Serializable overload of putExtra, so receivers get the
			// requested list under data.
			i.putExtra("data", (Serializable) fileDelete.listFileInfo);
			context.sendBroadcast(i);
		}
		// Runs after every completed request, whether it succeeded or failed.
		clearRecycleRecords();
	}

	private void clearRecycleRecords() {
		BaseApplication.getInstance().getManager().addRecycleRecords(fileDelete.listFileInfo);
	}

	private void sendResult() {
		if (resultReceiver != null) {
			int resultCode = 0;
			Bundle data = new Bundle();
			// Code 1 when no result was produced or it failed. INPUT_PATH is null if the payload
			// never arrived.
			if (null == result || !result.isSuccess()) resultCode = 1;
			data.putString("INPUT_PATH", fileDelete != null ? fileDelete.path : null);
			data.putSerializable("FILE_DELETE", fileDelete);
			resultReceiver.send(resultCode, data);
		}
	}

	public void cancelNotification() {
		try {
			NotificationManagerCompat nm = NotificationManagerCompat.from(this);
			nm.cancel(666999);
		} catch (Exception e) {
			Logger.error(e);
		}
	}

	@Override
	public void onDestroy() {
		try {
			unregisterReceiver(cancelReceiver);
		} catch (Exception e) {
		}
		sendResult();
		cancelNotification();
		super.onDestroy();
	}
}
