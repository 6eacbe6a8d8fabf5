/*
 * Copies or moves a list of files or folders on the IntentService worker thread, with a progress
 * notification and a toast summary at the end. onHandleIntent reads the FILE_COPY payload and sums
 * the sizes of the items. It then hands off to processFiles, which routes each item through
 * transferFile and, after a successful move, updateFileMark. A broadcast receiver can set the
 * shared cancelled flag and stop the running FileDeleter. onDestroy then reports back to the
 * caller's ResultReceiver, reading that flag.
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
import android.util.Log;

import com.utils.Logger;
import com.utils.ToastUtils;
import com.obralix.filemanager.cache.CacheHolder;
import com.obralix.filemanager.controller.file.FileDeleter;
import com.obralix.filemanager.filemanager.BaseApplication;
import com.obralix.filemanager.models.actionfile.FileCopyMove;
import com.obralix.filemanager.models.actionfile.FileInfo;
import com.obralix.filemanager.observer.ObserverService;
import com.obralix.filemanager.services.ServiceNotifier;
import com.obralix.filemanager.util.FileResult;
import com.obralix.filemanager.util.NotificationHelper;
import com.obralix.filemanagerpro.v2.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CopyFileService extends IntentService implements FileDeleter.ProgressListener {
	/**
	 * Created for each request in onHandleIntent. The cancel receiver checks it for null because a
	 * cancel can arrive before any work has started.
	 */
	private FileDeleter copyController;
	private FileCopyMove fileCopyMove;
	private ResultReceiver resultReceiver;
	private Context context;
	private Handler handler;
	/**
	 * Volatile because the cancel receiver sets it on the main thread while the worker thread
	 * runs; the copy loop and sendResult read it.
	 */
	public volatile boolean cancelled = false;
	/**
	 * Byte totals for the whole request, which processFiles turns into the percentage passed to
	 * ServiceNotifier.
	 */
	private long totalSize;
	private long copiedSize;

	public CopyFileService() {
		super("CopyFileService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		context = this;
		// onCreate runs on the main thread, so runnables that showResult posts from the worker
		// thread run on the main thread.
		handler = new Handler();
		try {
			// A registration failure is ignored, and the service then has no cancel hook.
			// onDestroy undoes this with unregisterReceiver.
			context.registerReceiver(cancelReceiver, new IntentFilter("com.obralix.filemanagerpro.v2.RECEIVER_CANCEL_COPY_FILES"));
		} catch (Exception e) {
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || intent.getExtras() == null) {
			stopSelf();
			return;
		}

		Bundle bundles = intent.getExtras();
		fileCopyMove = (FileCopyMove) bundles.getSerializable("FILE_COPY");
		resultReceiver = bundles.getParcelable("com.obralix.filemanagerpro.v2.RECEIVER");
		if (fileCopyMove == null) return;

		// Notification 888888 starts at 0%. updateProgress redraws the same id, and
		// cancelNotification removes it in onDestroy.
		NotificationHelper.showCopyProgressNotification(context, 888888, fileCopyMove.from, fileCopyMove.to, 0, fileCopyMove.isMoveFiles, fileCopyMove.isRestoring);
		copyController = new FileDeleter();
		copyController.setProgressListener(this);

		// Starting at 1 keeps the percentage in processFiles from dividing by zero when the list
		// is empty or every item has size 0. For example, items of 60 and 39 bytes give a
		// totalSize of 100.
		totalSize = 1;
		copiedSize = 0;

		for (FileInfo file : fileCopyMove.listFiles) {
			totalSize += FileDeleter.calculateSize(file.getPath());
		}
		processFiles();
	}

	/**
	 * Picks the FileDeleter call by fileType. Favorite and folder items always use the file-level
	 * calls, even for directories. Recycle-bin items are always moved, to targetDir rather than to.
	 * Other types choose the folder or file call by what is on disk.
	 */
	public FileResult transferFile(File file, String targetDir) {
		FileResult result = null;
		if ((fileCopyMove.fileType).equalsIgnoreCase("favorite") || (fileCopyMove.fileType).equalsIgnoreCase("folder")) {
			// transfer file from favorites or a folder
			if (fileCopyMove.isMoveFiles) {
				result = copyController.moveFile(context, file, fileCopyMove.to);
			} else {
				result = copyController.copyFile(context, file, fileCopyMove.to);
			}
		} else if ((fileCopyMove.fileType).equalsIgnoreCase("recycler_bin")) {
			// if file in recycler bin
			result = copyController.moveFile(context, file, targetDir);
		} else {
			// isDirectory reads the disk at call time, so a path that no longer exists takes the
			// file branch.
			if (file.isDirectory()) {
				if (fileCopyMove.isMoveFiles) {
					result = copyController.moveFolder(context, file.getAbsolutePath(), fileCopyMove.to, fileCopyMove.fileType);
				} else {
					result = copyController.copyFolder(context, file.getAbsolutePath(), fileCopyMove.to, fileCopyMove.fileType);
				}
			} else {
				if (fileCopyMove.isMoveFiles) {
					result = copyController.moveFile(context, file, fileCopyMove.to);
				} else {
					Log.d("jdoe", "copy");
					result = copyController.copyFile(context, file, fileCopyMove.to);
				}
			}
		}
		return result;
	}

	/**
	 * Only moves of tracked paths carry their mark id over. The target is taken to be toDir + "/" +
	 * source name.
	 */
	private void updateFileMark(File sourceFile, String toDir) {
		String targetPath = toDir + "/" + sourceFile.getName();
		File targetFile = new File(targetPath);
		// infoFile is built on every call but used only when the source path is bookmarked and the
		// operation is a move. A copy leaves the mark on the source.
		FileInfo infoFile = FileDeleter.buildFileInfo(targetFile, context);
		List<FileInfo> records = new ArrayList<>();
		if (BaseApplication.getInstance().getManager().isBookMarked(sourceFile.getAbsolutePath())) {
			if (fileCopyMove.isMoveFiles) {
				infoFile.idFileMark = BaseApplication.getInstance().getManager().getBookMarkId(sourceFile.getAbsolutePath());
				BaseApplication.getInstance().getManager().updateBookMark(infoFile);
				if ((fileCopyMove.fileType).equalsIgnoreCase("recycler_bin")) {
					records.add(infoFile);
					BaseApplication.getInstance().getManager().addRecycleRecords(records);
				}
			}
		}
	}

	public void processFiles() {
		FileResult result;

		// A restore uses its own notification code ahead of the move flag, even if isMoveFiles is
		// also set.
		if (fileCopyMove.isRestoring) {
			ServiceNotifier.startNotification(context, 5);
		} else {
			ServiceNotifier.startNotification(context, fileCopyMove.isMoveFiles ? 1 : 0);
		}

		int successCount = 0;
		int errorCount = 0;
		// The loop checks cancelled before each item, so a cancel stops it between items. The item
		// in progress is only reached through copyController.cancel() in the receiver.
		for (int i = 0; i < fileCopyMove.listFiles.size() && !cancelled; i++) {
			String dir = fileCopyMove.listFiles.get(i).getPath();
			File sourceFile = new File(dir);
			// Progress is sent before the item's size is added, so it shows the share done before
			// this item. With items of 60 and 39 bytes (totalSize 100), the updates read 0 and
			// then 60.
			ServiceNotifier.updateNotification(context, copiedSize * 100 / totalSize, dir);
			copiedSize += FileDeleter.calculateSize(dir);
			if ((fileCopyMove.fileType).equalsIgnoreCase("recycler_bin")) {
				// Each recycle-bin item has its own destination at the same index, so
				// listPathTarget needs at least as many entries as listFiles.
				result = transferFile(sourceFile, fileCopyMove.listPathTarget.get(i));
			} else {
				result = transferFile(sourceFile, fileCopyMove.to);
			}
			if (result.isSuccess()) {
				updateFileMark(sourceFile, (fileCopyMove.fileType).equalsIgnoreCase("recycler_bin") ? fileCopyMove.listPathTarget.get(i) : fileCopyMove.to);
				successCount++;
			} else errorCount++;
		}

		ServiceNotifier.dismissNotification(context);

		// For example, a move with 3 successes and 1 failure gives the move-success text, 3 and
		// the plural label, a newline, then the move-failure text, 1 and the singular label. With
		// no successes, including an empty list or a cancel before the first item, only the
		// failure text is shown and no refresh is sent.
		if (successCount > 0) {
			StringBuilder sb = new StringBuilder();
			if (fileCopyMove.isMoveFiles) {
				sb.append(getString(R.string.message_move_success));
			} else {
				sb.append(getString(R.string.txt_copy_success));
			}
			sb.append(" ").append(successCount);
			sb.append(" ").append((successCount > 1) ? getString(R.string.lbl_files) : getString(R.string.lbl_file));
			if (errorCount > 0) {
				sb.append("\n");
				if (fileCopyMove.isMoveFiles) {
					sb.append(getString(R.string.message_move_failed));
				} else {
					sb.append(getString(R.string.message_copy_failed));
				}
				sb.append(" ").append(errorCount);
				sb.append(" ").append((errorCount > 1) ? getString(R.string.lbl_files) : getString(R.string.lbl_file));
			}
			result = new FileResult(true, sb.toString().trim());
		} else {
			result = new FileResult(false, fileCopyMove.isMoveFiles ? getString(R.string.message_move_failed) : getString(R.string.message_copy_failed));
		}

		// The whole requested list goes to addRecycleRecords, whatever each item's outcome.
		if ((fileCopyMove.fileType).equalsIgnoreCase("recycler_bin")) {
			// update data in recycler bin
			BaseApplication.getInstance().getManager().addRecycleRecords(fileCopyMove.listFiles);
		}

		showResult(result);
	}

	/**
	 * Called on the worker thread. The toast is posted to the main-thread handler, while the cache
	 * release and the REFRESH_DATA_FRAGMENT broadcast run here, and only on success.
	 */
	public void showResult(final FileResult result) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				ToastUtils.showToast(context, result.getMessage());
			}
		});

		if (result.isSuccess()) {
			CacheHolder.releaseAll();
			context.sendBroadcast(new Intent("REFRESH_DATA_FRAGMENT"));
		}
	}

	/**
	 * Sets the flag that the loop reads, stops the current transfer and stops the service.
	 * onDestroy then reports the cancel through sendResult.
	 */
	BroadcastReceiver cancelReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Logger.debug("Cancel copy: " + fileCopyMove.from);
			cancelled = true;
			if (copyController != null) copyController.cancel();
			CopyFileService.this.stopSelf();
		}
	};

	private void sendResult() {
		// Result code 0 means the run finished, and 1 with CANCEL set to true means the cancel
		// receiver fired. The payload goes back under FILE_COPY in both cases.
		int resultCode = 0;
		if (resultReceiver != null) {
			Bundle b = new Bundle();
			if (cancelled) {
				resultCode = 1;
				b.putBoolean("CANCEL", true);
			}
			b.putSerializable("FILE_COPY", fileCopyMove);
			resultReceiver.send(resultCode, b);
		}
	}

	public void cancelNotification() {
		try {
			NotificationManagerCompat nm = NotificationManagerCompat.from(this);
			nm.cancel(888888);
		} catch (Exception e) {
			Logger.error(e);
		}
	}

	@Override
	public void updateProgress(int percent) {
		NotificationHelper.showCopyProgressNotification(context, 888888, fileCopyMove.from, fileCopyMove.to, percent, fileCopyMove.isMoveFiles, fileCopyMove.isRestoring);
	}

	@Override
	public void onDestroy() {
		try {
			context.unregisterReceiver(cancelReceiver);
		} catch (Exception e) {
		}
		cancelNotification();
		sendResult();
		ObserverService.sendRemoveUntrackPath(context);
		super.onDestroy();
	}
}
