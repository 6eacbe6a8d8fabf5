/*
 * Builds one zip archive from a list of files on the IntentService worker thread. onHandleIntent
 * reads the FILE_ZIP payload and shows notification 888899. It collects the item paths and calls
 * zipFiles. On success it clears the cache and broadcasts a refresh, then posts the toast to the
 * main thread. A broadcast receiver can cancel the running zip and stop the service. onDestroy
 * unregisters it, reports the payload back and removes the notification.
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
import com.obralix.filemanager.models.actionfile.FileZip;
import com.obralix.filemanager.util.FileResult;
import com.obralix.filemanager.util.NotificationHelper;

import java.util.ArrayList;
import java.util.List;

public class ZipFileService extends IntentService {
	private FileZip fileZip;
	private FileDeleter zipper;
	private ResultReceiver resultReceiver;
	private Context context = this;
	/**
	 * Initialized while the system builds the service on the main thread, so the toast runnable
	 * runs there.
	 */
	private Handler handler = new Handler();

	public ZipFileService() {
		super("ZipFileService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		try {
			registerReceiver(cancelReceiver, new IntentFilter("com.obralix.filemanagerpro.v2.RECEIVER_CANCEL_ZIP_FILES"));
		} catch (Exception e) {
		}
	}

	/**
	 * The notification's cancel button: stops the running zip and the service.
	 */
	BroadcastReceiver cancelReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (zipper != null) zipper.cancel();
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
		// Created before the payload check, so a cancel arriving after this point always finds a
		// zipper to stop.
		zipper = new FileDeleter();
		fileZip = (FileZip) b.getSerializable("FILE_ZIP");
		resultReceiver = b.getParcelable("com.obralix.filemanagerpro.v2.RECEIVER");
		if (fileZip == null) return;

		NotificationHelper.showZipProgressNotification(context, 888899, fileZip.pathSource, fileZip.pathZip, 0, false);
		// Only the items' paths are passed on, and zipFiles writes them into the single archive at
		// pathZip.
		List<String> paths = new ArrayList<>();
		for (int i = 0; i < fileZip.listFiles.size(); i++) {
			paths.add(fileZip.listFiles.get(i).getPath());
		}
		final FileResult result = zipper.zipFiles(context, paths, fileZip.pathZip);

		// The cache is released before the refresh broadcast.
		if (result.isSuccess()) {
			CacheHolder.releaseAll();
			context.sendBroadcast(new Intent("REFRESH_DATA_FRAGMENT"));
		}

		// Here the toast is posted after the refresh broadcast, unlike the extract and delete
		// services.
		handler.post(new Runnable() {
			@Override
			public void run() {
				ToastUtils.showToast(context, result.getMessage());
			}
		});
	}

	private void sendResult() {
		if (resultReceiver != null) {
			// Always 0, whatever the zip's outcome or a cancel.
			int resultCode = 0;
			Bundle data = new Bundle();
			data.putSerializable("FILE_ZIP", fileZip);
			resultReceiver.send(resultCode, data);
		}
	}

	public void cancelNotification() {
		try {
			NotificationManagerCompat nm = NotificationManagerCompat.from(this);
			// Matches the id shown in onHandleIntent.
			nm.cancel(888899);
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
