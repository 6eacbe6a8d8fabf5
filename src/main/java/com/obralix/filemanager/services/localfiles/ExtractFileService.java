/*
 * Extracts one archive on the IntentService worker thread. onHandleIntent reads the FILE_EXTRACT
 * payload, shows notification 888889, and calls extractFile, which returns the outcome. It then
 * toasts the message on the main thread and, on success, clears the cache and broadcasts a
 * refresh. A broadcast receiver can cancel the running extract and stop the service. onDestroy
 * unregisters that receiver, reports back and removes the notification.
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
import com.obralix.filemanager.models.actionfile.FileExtract;
import com.obralix.filemanager.util.FileResult;
import com.obralix.filemanager.util.NotificationHelper;

public class ExtractFileService extends IntentService {
	private FileExtract fileExtract;
	private FileDeleter extractor;
	private ResultReceiver resultReceiver;
	private Context context = this;
	/**
	 * Built during construction on the main thread, so the posted toast runs there rather than on
	 * the worker thread.
	 */
	private Handler handler = new Handler();

	public ExtractFileService() {
		super("ExtractFileService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		try {
			registerReceiver(cancelReceiver, new IntentFilter("com.obralix.filemanagerpro.v2.RECEIVER_CANCEL_EXTRACT_FILES"));
		} catch (Exception e) {
		}
	}

	/**
	 * The notification's cancel button: stops the running extract and the service.
	 */
	BroadcastReceiver cancelReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (extractor != null) extractor.cancel();
			stopSelf();
		}
	};

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || intent.getExtras() == null) {
			stopSelf();
			return;
		}

		Bundle bundles = intent.getExtras();
		fileExtract = (FileExtract) bundles.getSerializable("FILE_EXTRACT");
		resultReceiver = bundles.getParcelable("com.obralix.filemanagerpro.v2.RECEIVER");

		// With no payload no work starts, but onDestroy still sends FILE_EXTRACT as null.
		if (fileExtract == null) return;

		extractor = new FileDeleter();
		// The final flag is true here, while ZipFileService passes false to the same helper.
		NotificationHelper.showZipProgressNotification(context, 888889, fileExtract.pathExtractSource, fileExtract.pathExtractTarget, 0, true);
		final FileResult result = extractor.extractFile(context, fileExtract.pathExtractSource, fileExtract.pathExtractTarget);

		handler.post(new Runnable() {
			@Override
			public void run() {
				ToastUtils.showToast(context, result.getMessage());
			}
		});
		if (result.isSuccess()) {
			CacheHolder.releaseAll();
			Intent i = new Intent("REFRESH_DATA_FRAGMENT");
			// Receivers get the target directory as a String under FILE_EXTRACT, not the payload
			// object that sendResult sends.
			i.putExtra("FILE_EXTRACT", fileExtract.pathExtractTarget);
			context.sendBroadcast(i);
		}
	}

	public void cancelNotification() {
		try {
			NotificationManagerCompat nm = NotificationManagerCompat.from(this);
			nm.cancel(888889);
		} catch (Exception e) {
			Logger.error(e);
		}
	}

	private void sendResult() {

		if (null != resultReceiver) {
			// The code is always 0, so a failed or cancelled extract shows only in the toast.
			int resultCode = 0;
			Bundle data = new Bundle();
			data.putSerializable("FILE_EXTRACT", fileExtract);
			resultReceiver.send(resultCode, data);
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
